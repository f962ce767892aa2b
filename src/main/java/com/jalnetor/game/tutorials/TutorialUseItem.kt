/*
 * Runs a tutorial step that has the player use an item on their own party leader. run() selects
 * the leader, then sets the title, text and markers by input mode: controller, mobile with or
 * without the skill setting, or keyboard and mouse. Callbacks from the pie menu, the use-inventory
 * window, state changes and ability events then move the markers to the next control. They return
 * false for any other ability or target. setProperTarget decides in onActingDone whether the step
 * completes or a retry message is shown.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class TutorialUseItem : TutorialEntry() {
    override var name = "tut_use"

    var setProperItem = false
    /**
     * Set only in onApplyAbility when the caster targets its own tile, and read by onActingDone to
     * decide completion.
     */
    var setProperTarget = false
    var floor: FloorModel? = null

    /**
     * Clears the flags so a restarted step starts with no ability or target accepted.
     */
    override fun onInit(startFromThis: Boolean) {
        setProperItem = false
        setProperTarget = false
        floor = null
    }

    override suspend fun run() {
        val mc = Global.mc
        // Markers here and in later callbacks anchor on mc.selectedModel, so the leader is
        // selected before any marker is placed.
        mc.selectedModel = playerParty?.leader
        setTitle(I18NManager.getBundle("tut_use_title"))

        if (ViewController.useController) {
            setMarker(mc.selectedModel, 15f, TutorialMarker.EMarkerType.Circle, input = GameInput.OPEN_PIE_MENU)
            setText(
                I18NManager.getBundle(
                    "tut_use0_c",
                    Global.assets.getKeyName(GameInput.OPEN_PIE_MENU),
                    Global.assets.getKeyName(GameInput.ROTATEL),
                    Global.assets.getKeyName(GameInput.ROTATER)
                )
            )
            addText(I18NManager.getBundle("tut_use1_c"))
        } else {
            if (Global.isMobile()) {
                val setting = Settings.setting
                // With showSkills on, only the quick slot button is circled. Otherwise the pie
                // menu button, the quick slot button and the leader are all marked.
                if (setting != null && setting.showSkills) {
                    setText(I18NManager.getBundle("tut_use0_t'"))
                    setMarker(Global.hud?.quickSlotButton, type = TutorialMarker.EMarkerType.Circle)

                } else {
                    setText(I18NManager.getBundle("tut_use0_t"))
                    setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)
                    setMarker(Global.hud?.quickSlotButton, type = TutorialMarker.EMarkerType.Circle)
                    setMarker(mc.selectedModel!!)
                }
            } else {
                setText(I18NManager.getBundle("tut_use0"))
                showMarkerOnShortcut()
                setMarker(mc.selectedModel!!)
                addText(I18NManager.getBundle("tut_use1"))
            }
        }
    }

    override fun onInputReceived(input: GameInput): Boolean {
        return super.onInputReceived(input)
    }

    /**
     * Puts an up marker labelled "1" and a circle on the first quick slot. It does nothing when
     * there is no HUD or no first slot.
     */
    fun showMarkerOnShortcut() {
        Global.hud?.quickSlots?.getOrNull(0)?.let { slot ->
            setMarker(slot, TutorialManager.EMarkerPosition.Up, text = "1")
            setMarker(slot, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        // Markers are cleared first so only the quickslot_item button stays highlighted, and btn
        // may be null if no button matches.
        val btn = pieMenu.findSkillButton { it?.name == "quickslot_item" }
        clearMarkers()
        setMarker(actorOnUI = btn, type = TutorialMarker.EMarkerType.Circle)

        if (!ViewController.useController && Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_use0_1_t"))
        }
    }

    override fun onWindowOpen(window: BaseWindow): Boolean {
        // Marks the slot holding a healing_potion, or null if none does, together with the leader
        // as the intended target.
        if (window == Windows.useInventoryPresenter) {
            clearMarkers()
            val itemSlot =
                Windows.useInventoryPresenter.slotPresenters.find { it.slot?.itemModel?.name == "healing_potion" }
            setMarker(actorOnUI = itemSlot)
            setMarker(Global.mc.selectedModel!!)
        }
        return super.onWindowOpen(window)
    }

    override fun onWindowClosed(window: BaseWindow): Boolean {
        if (window == Windows.useInventoryPresenter) {
            // The touch hint appears only if the game is already in ChooseTargetState when the
            // window closes.
            if (Global.gsm?.currentState == ChooseTargetState) {
                if (!ViewController.useController && Global.isTouchOnlyHUD()) {
                    setText(I18NManager.getBundle("tut_use1_t"))
                }
            }
        }
        return super.onWindowClosed(window)
    }
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        // A null ability fails this check as well, because its name is null.
        if (ability?.info?.name != "use_item" && ability?.info?.name != "quickslot_item") {
            setText(I18NManager.getBundle("tut_use2"))
            return false
        }

        setProperItem = true
        // quickslot_item keeps the current markers, while use_item moves them to the leader.
        if (ability?.info?.name == "use_item") {
            clearMarkers()
            setMarker(Global.mc.selectedModel!!)
        }
        return true
    }

    override fun onStateChanged(state: GameState?): Boolean {
        // Going back to ChooseAbilityState resets the markers. Under a controller it restores the
        // leader circle with its pie-menu prompt, as in run().
        if (state == ChooseAbilityState) {
            clearMarkers()
            if (ViewController.useController) {
                setMarker(Global.mc.selectedModel, 15f, TutorialMarker.EMarkerType.Circle, input = GameInput.OPEN_PIE_MENU)
            }
        }
        return super.onStateChanged(state)
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {

        // Only the caster's own tile is accepted. If both coords are null they compare equal, so
        // the target is accepted then too.
        if (targetFloor?.coord == caster?.coord) {
            setProperTarget = true
            return true
        }
        setText(I18NManager.getBundle("tut_use3"))
        return false
    }

    override fun onActingDone() {
        // Without an accepted target, tut_use5 is shown and isCompleted stays false, so the step
        // stays open.
        if (setProperTarget){
            setText(I18NManager.getBundle("tut_use4"))
            clearMarkers()
            isCompleted = true
        }else{
            setText(I18NManager.getBundle("tut_use5"))
        }
    }

}
