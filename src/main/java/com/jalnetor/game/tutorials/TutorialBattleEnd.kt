/*
 * Runs the post-battle tutorial step. It waits for the fight to end and for the window stack to
 * empty. If the Apprentice has or gains a skill point, it guides the player through spending it in
 * the new-skill window. It then marks a door and finishes once the end room is reached. The
 * coroutine run() drives this order, the callbacks update the flags and the "end_room" state that
 * it waits on, and onInit resets those shared fields before each run.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.OpenInventory
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorDevice
import kotlinx.coroutines.delay

class TutorialBattleEnd : TutorialEntry() {

    override var name: String = "tut_after"
    /**
     * "next_turn" is set in onInit, "level_up" in run(), and "end_room" only by onStateChanged.
     */
    override var states: Array<String> = arrayOf("next_turn", "level_up", "end_room")
    override var headEntry: Boolean = true

    /**
     * Sets up an already won battle with open doors when the tutorial starts from this entry.
     */
    override fun onBeginFromThis() {
        loadBattleStartData()
        MyCommandExecutor.removeThemAll()
        MyCommandExecutor.removeTraps()
        // These flags are set before the state switch on the next line, so they are already in
        // place when BattleEndState becomes current.
        BattleEndState.skipReward = true
        BattleEndState.playerWin = true
        Global.gsm?.currentState = BattleEndState
        Global.mc.currentRoom?.openDoors()
    }

    override fun onInit(startFromThis: Boolean) {
        // This clears the marked door, the flags and the state, so nothing from an earlier run
        // carries over.
        doorFloor = null
        rewardWindowOpened =false
        battleOver = false
        state = "next_turn"
    }

    /**
     * onStateChanged sets this once BattleEndState is entered. run() waits on it only if the meta
     * state is still Battle when the script starts.
     */
    var battleOver = false

    override fun onStateChanged(state: GameState?): Boolean {
        if (state == BattleEndState) {
            battleOver = true
        }
        // Entering a room of type END is the only path to "end_room", and that state releases the
        // last wait in run().
        if (state == RoomInitState) {
            if (Global.mc.currentRoom?.type == DungeonFloorGenerator.RoomInfo.ERoomType.END) {
                this.state = "end_room"
            }
        }

        // This returns true for every state change.
        return true
    }

    var doorFloor: FloorModel? = null
    /**
     * onWindowOpen sets this when the battle rewards window opens, and onInit clears it.
     */
    var rewardWindowOpened = false

    /**
     * Overrided for declarative script of tutorial procedure using coruotines.
     */
    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_after_title"))
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            waitUntil { battleOver }
        }
        waitUntil { Global.vc.windowStack.isEmpty() }
        setText(I18NManager.getBundle("tut_after0"))
        waitUntilContinue()
        Global.vc.closeAllWindows()
        // The script uses the party's Apprentice if one exists. Otherwise it spawns a new one at
        // room cell (1, 0).
        var apprentice = playerParty?.members?.find { it.className == "Apprentice" }
        if (apprentice == null) {
            apprentice = UnitGenerator.setAlly("Human/Apprentice/1/Female", room?.get(1, 0) )
        }
        val unit = apprentice
        if (unit != null) {
            // A level-up is forced when no points remain, so the lesson has a point to spend. If
            // the unit still has zero points after that, the whole skill lesson is skipped.
            if (unit.skillPoint <= 0) {
                unit.levelUp()
            }
            if (unit.skillPoint > 0){
                state = "level_up"
                val panel = PartyPanel.panels.find { it.unit ==  unit}
                setMarker(panel?.skillUpImage, type = TutorialMarker.EMarkerType.Circle)
                setMarker(Windows.playerInformationWindow.charChangeTable.newSkillButton)
                // With a controller or a touch-only HUD, the script first waits until the
                // information window or the new-skill window is open for this unit, then shows
                // follow-up text. With other input, only one prompt is shown.
                if (ViewController.useController) {
                    setTextBundle("tut_after0_1_c")
                    setMarker(unit, type = TutorialMarker.EMarkerType.Circle)
                    waitUntil { (Global.vc.lastWindow == Windows.playerInformationWindow && Windows.playerInformationWindow.unit == unit) ||
                            (Global.vc.lastWindow == Windows.newSkillWindow && Windows.newSkillWindow.unit == unit)}
                    setTextBundle("tut_after0_1_2_c")
                } else if (Global.isTouchOnlyHUD()){
                    setTextBundle("tut_after0_1_t")
                    setMarker(unit, type = TutorialMarker.EMarkerType.Circle, text = "1")
                    setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle, text = "2")
                    waitUntil { (Global.vc.lastWindow == Windows.playerInformationWindow && Windows.playerInformationWindow.unit == unit) ||
                            (Global.vc.lastWindow == Windows.newSkillWindow && Windows.newSkillWindow.unit == unit)}
                    setTextBundle("tut_after0_1_2_c")
                } else {
                    setTextBundle("tut_after0_1")
                }
                // Every input path meets here and waits until the new-skill window shows this same
                // unit.
                waitUntil {
                    Global.vc.lastWindow == Windows.newSkillWindow &&
                            Windows.newSkillWindow.unit == unit
                }
                playSuccessSound()
                setTextBundle("tut_after0_2")
                setMarker(Windows.newSkillWindow.levelPointLabel, type = TutorialMarker.EMarkerType.Circle)
                waitUntilContinue()
                clearMarkers()
                setTextBundle("tut_after0_3")
                setMarker(Windows.newSkillWindow.statLabel, TutorialManager.EMarkerPosition.Right, text = "1")
                setMarker(Windows.newSkillWindow.baseLabel, TutorialManager.EMarkerPosition.Right, text = "2")
                waitUntilContinue()
                clearMarkers()
                setTextBundle("tut_after0_4")
                setMarker(Windows.newSkillWindow.classLabel, TutorialManager.EMarkerPosition.Right, text = "3")
                waitUntilContinue()
                clearMarkers()
                setTextBundle("tut_after0_5")
                setMarker(Windows.newSkillWindow.levelUpRewardList.find { it.skillInfo?.name == "charge_mana" }, TutorialManager.EMarkerPosition.Right, text = "1")
                setMarker(Windows.newSkillWindow.learnButton, TutorialManager.EMarkerPosition.Right, text = "2")
                // The wait ends only once every skill point is spent, not just when charge_mana is
                // picked.
                waitUntil { unit.skillPoint <= 0}
                playSuccessSound()
                clearMarkers()
                Global.vc.closeAllWindows()
            }
        }
        delay(1000)
        setText(I18NManager.getBundle("tut_after1"))
        // This takes the first door floor that holds a DoorDevice. If there is none, the value
        // stays null and no marker is set.
        doorFloor = Global.mc.currentRoom?.doorFloors?.find {it?.deviceOnFloor is DoorDevice }
        doorFloor?.let {
            setMarker(it)
        }

        waitUntil { isState("end_room") }
        setText(I18NManager.getBundle("tut_after2"))
        clearMarkers()
        isCompleted = true
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        // This returns true only when a unit's own move ability targets the marked door floor. If
        // doorFloor is null, only a null target can match.
        if (targetFloor == doorFloor) {
            if ( ability == (caster as? UnitModel)?.moveAbility) {
                return true
            }
        }

        return false
    }

    /**
     * Marks the inventory skill button while leveling up.
     */
    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        // The inventory button is marked only in the "level_up" state, after the base handler has
        // run.
        if (isState("level_up") ) {
            val skills = pieMenu.findSkillButton { it is OpenInventory }
            setMarker(skills, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    override fun onUndo(): Boolean {
        // This returns false for every undo while this entry is active.
        return false
    }

    override fun onWindowOpen(window: BaseWindow): Boolean {
        if (window == Windows.battleRewardsWindow) {
            rewardWindowOpened = true
        }
        // This returns true for every window, including the rewards window that sets the flag.
        return true
    }
}
