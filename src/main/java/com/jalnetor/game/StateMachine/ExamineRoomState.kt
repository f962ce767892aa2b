/*
 * Runs the room-examination phase before a battle, driving the HUD, the room model and the shared
 * ChooseAbilityState target data through the Global singletons. init must run first: it captures
 * the current room, clears any selection and the command stack, places the player party on the
 * start positions, marks those tiles, and repairs traps and installs trap setters. Cursor moves
 * then preview an enemy's move and attack areas and show action icons; key input drives the pie
 * menu, camera rotation, panning and cancel handling; releasing SELECT opens equipment, trap or
 * unit windows. exit undoes what init and the previews set up, including removing the trap setters
 * from the stored room.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.view.FloorView

object ExamineRoomState : GameState() {
    override var stateName = "Examine room"

    /**
     * Reset to null by each init.
     */
    var retreatFloor : FloorModel? = null

    /**
     * Captured from Global.mc.currentRoom in init and reused by cursor handling and exit, so the
     * spawn markers and trap setters that exit clears belong to the room that init set up.
     */
    var room: Room? = null
    @Transient var skipEffect = false

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        Global.vc.fadeInGameAction()
        Global.hud?.setUIPositionAccordingToMetaState(Environment.EMetaState.Town)
        Global.hud?.showState(bundle("examine"))
        Global.hud?.returnToTownButton?.isVisible = true


        // Clears the selection and the applied command stack and switches the current party to the
        // player's, so nothing left from the previous state carries into the examination.
        retreatFloor = null
        Global.mc.selectedModel = null
        Global.mc.setCurrentPartyToPlayerParty()
        Global.cm.appliedCommandStack.clear()
        room = Global.mc.currentRoom
        // Doors are closed before the start positions are computed. If there is no current room,
        // the defending door index falls back to 0, but room is then null as well, so the setup
        // calls below are skipped.
        room?.closeDoorsExceptFromDoor()
        val defendingDoor = Global.mc.currentRoom?.defendingDoorIndex ?: 0
        room?.setStartPositions(defendingDoor, Global.mc.playerParty)
        // The safe cast skips any start position whose view is not a FloorView.
        room?.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }
        // Traps are repaired before the trap setters are placed; exit removes those setters again.
        room?.repairTraps()
        room?.setTrapSetters()

        setHotKeyLabels()
    }

    override fun setHotKeyLabels() {
        Global.hud?.buttonInfos?.setHotKeyTips(
            GameInput.SELECT,
            GameInput.CANCEL,
            GameInput.CANCEL_OR_MENU,
            GameInput.ROTATEL,
            GameInput.ROTATER,
            GameInput.ZOOMOUT,
            GameInput.ZOOMIN
        )
    }

    /**
     * Runs every cycle: old path previews and unit messages are cleared, then the HUD shows the
     * selected unit's skills and its party's quick slots, or the player party's quick slots with
     * no skills when nothing is selected.
     */
    override fun update() {
        super.update()

        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()

        Global.mc.selectedModel?.also {
            Global.hud?.showSkills(it)
            Global.hud?.updateQuickSlots(it.party)
        }
            ?: run {
                Global.hud?.updateQuickSlots(Global.mc.playerParty)
                Global.hud?.clearSkills()

            }
    }

    override fun exit() {
        super.exit()

        Global.hud?.returnToTownButton?.isVisible = false

        Global.hud?.hideState()
        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()
        ChooseAbilityState.walkTargetData?.clearMarks()
        ChooseAbilityState.subAttackTargetData?.clearMarks()
        ChooseAbilityState.subAttackTargetData?.removeTargetInfos()
        ChooseAbilityState.attackTargetData?.clearMarks()
        ChooseAbilityState.attackTargetData?.removeTargetInfos()
        // A command sequence still playing is fast-forwarded so it completes before the state is
        // left.
        if (Global.cm.cmRunning) {
            Global.cm.fastFoward()
        }
        Global.vc.resetBrightness()

        // Turns off the spawn markers that init and cursor moves turned on, using the room stored
        // by init.
        room?.playerPositions?.forEach { (it.view as FloorView?)?.isSpawningPosition = false }

        Global.hud?.battleStartButton?.isVisible = false
        Global.hud?.useCardButton?.isVisible = false
        Global.hud?.pieMenu?.close()

        Global.hud?.clearSkills()

        // trapSetters is a map; each setter is removed from the room and then matchView is called
        // so its view follows the model change.
        room?.trapSetters?.forEach {
            it.value.removeFromRoom(room)
            it.value.matchView()
        }
    }

    override fun onWindowOpened(window: BaseWindow) {
        super.onWindowOpened(window)
    }

    override fun onCursorOnTileChanged(before: Model?, after : Model?) {

        // Cursor moves are ignored entirely while ChooseCharState.saving is set.
        if (ChooseCharState.saving) return
        super.onCursorOnTileChanged(before, after)

        // Every cursor move first wipes the previous move, attack and sub-attack previews, so only
        // the tile now under the cursor is shown.
        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()
        ChooseAbilityState.walkTargetData?.clearMarks()

        ChooseAbilityState.attackTargetData?.clearMarks()
        ChooseAbilityState.attackTargetData?.removeTargetInfos()
        ChooseAbilityState.subAttackTargetData?.clearMarks()
        ChooseAbilityState.subAttackTargetData?.removeTargetInfos()

        // The spawn markers are set again after the mark clearing above.
        room?.playerPositions?.forEach { (it.view as? FloorView)?.isSpawningPosition = true }

        TooltipManager.releaseTooltip()

        if (!Global.cm.cmRunning) {
            // A tooltip is set only when no command is running and the cursor is on a floor that
            // is not a player start position.
            if (after is FloorModel && !(room?.playerPositions?.contains(after) ?:  false)) {
                TooltipManager.setTooltip(after)
                after.content
            }
        }

        // Everything below needs the cursor to be over a floor.
        if (Global.vc.floorOnCursor == null) return

        val selectedModel = Global.mc.selectedModel
        val cursorFloor = after?.floor()
        val cursorUnit = cursorFloor?.content as? UnitModel
        if (cursorUnit != null) {
            // For an enemy of the current party, the walk area is always computed with the Battle
            // meta state, while the basic attack area uses the current meta state; each area is
            // marked only when its compute call returns true.
            if (Global.mc.currentParty?.isEnemy(cursorUnit) == true) {
                if (ChooseAbilityState.computeWalkTargetData(cursorUnit, Environment.EMetaState.Battle)) {
                    ChooseAbilityState.walkTargetData?.markMoveArea()
                }

                if (ChooseAbilityState.computeBasicAttackTargetData(cursorUnit, Global.mc.metaState)) {
                    ChooseAbilityState.subAttackTargetData?.markBasicAttackArea()
                    ChooseAbilityState.attackTargetData?.markBasicAttackArea()
                }
            }
        }

        // The first matching branch wins. A non-ally unit always gets red arrows and an Info icon,
        // even when a unit is selected. With unit A selected: hovering A shows Inven; hovering
        // another ally on a start tile shows Exchange on both units; hovering an empty start tile
        // shows Tes on A and Set on the tile. With nothing selected, an ally under the cursor gets
        // hit arrows only.
        if (cursorUnit != null && !cursorUnit.isCurrentPartyAlly()) {
            ChooseAbilityState.drawAttackArrows(cursorUnit, cursorFloor, PathComputer.ArrowColor.RED, PathComputer.ShapeActor.EFlickerType.Third)
            Global.vc.setActionIcon(cursorUnit, PathComputer.EIconType.Info)
        } else if (selectedModel != null && selectedModel == cursorUnit) {
            Global.vc.setActionIcon(selectedModel, PathComputer.EIconType.Inven)
            ChooseAbilityState.drawAttackHitArrows(selectedModel, cursorFloor)

        } else if (selectedModel == null && cursorUnit != null) {
            ChooseAbilityState.drawAttackHitArrows(cursorUnit, cursorFloor)
        } else if (selectedModel != null && cursorFloor != null &&
            (room?.playerPositions?.contains(cursorFloor) ?: false)
        ) {
            // cursor on a start position: swap with the unit there, or move onto the empty tile
            if (cursorUnit != null) {
                ChooseAbilityState.drawAttackHitArrows(selectedModel, cursorFloor)
                Global.vc.setActionIcon(selectedModel, PathComputer.EIconType.Exchange)
                Global.vc.setActionIcon(cursorUnit, PathComputer.EIconType.Exchange)
            } else {
                Global.vc.setActionIcon(selectedModel, PathComputer.EIconType.Tes)
                Global.vc.setActionIcon(cursorFloor, PathComputer.EIconType.Set)
                ChooseAbilityState.drawAttackHitArrows(selectedModel, cursorFloor)
            }
        }
    }

    /**
     * Camera moves drop the path previews and unit messages.
     */
    override fun onCameraMoved() {
        super.onCameraMoved()
        PathComputer.clearPathViews()
        ChooseAbilityState.clearUnitMessages()
    }

    override fun onInputReceived(input : GameInput) : Boolean {

        // The base handler's result is not used; the return value comes only from this method's
        // own branches.
        super.onInputReceived(input)

        val selectedModel = Global.mc.selectedModel

        val pieMenu = Global.hud?.pieMenu
        // While the pie menu is open, it takes every input. NEXT and PREV are swallowed. ROTATEL,
        // DL and DR cycle one way, and ROTATER, UR and UL the other. OPEN_PIE_MENU applies the
        // highlighted skill if it is available, or closes the menu when no skill is highlighted.
        // Any other input returns false before the rest of the method runs.
        if (pieMenu?.isOpened == true) {
            pieMenu.getSkillButton()
            val skillOnPieMenu = pieMenu.getSkill()
            when (input) {
                GameInput.NEXT, GameInput.PREV -> {
                    return true
                }
                GameInput.ROTATEL, GameInput.DL, GameInput.DR -> {
                    Global.hud?.pieMenu?.cycleSkill(selectedModel, true)
                    return true
                }
                GameInput.ROTATER, GameInput.UR, GameInput.UL -> {
                    Global.hud?.pieMenu?.cycleSkill(selectedModel, false)
                    return true
                }
                GameInput.OPEN_PIE_MENU -> {
                    if (skillOnPieMenu != null) {
                        if (skillOnPieMenu.isAvailable(selectedModel, false, false, false, false, false, true)) {
                            skillOnPieMenu.setPlayerSkill()
                        }
                    } else {
                        pieMenu.close()
                    }
                    return true
                }
                GameInput.CANCEL_N_UNDO, GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                    pieMenu.close()
                    return true
                }
                else -> {
                    return false
                }
            }
        }


        val onCursorModel = if (Global.vc.floorOnCursor != null) Global.mc.currentRoom?.get(Global.mc.touchedPos) else null
        val unitOnCursor = onCursorModel?.content as? UnitModel

        // The pie menu is opened for the selected model, which may be null.
        if (input == GameInput.OPEN_PIE_MENU) {
            pieMenu?.open(selectedModel)
            return true
        } else {

            when(input) {
                // END fast-forwards a running command sequence; otherwise it presses the
                // return-to-town button, which init made visible.
                GameInput.END -> {
                    if (Global.cm.cmRunning) {
                        Global.cm.fastFoward()
                    } else {
                        Global.hud?.returnToTownButton?.let { it.pressButton(false) }
                    }
                    return true
                }
                GameInput.UNDO -> {
                    Global.hud?.demolishBuildingButton?.let { it.pressButton() }
                    return true
                }
                // INFO, the card window and the pan toggle act but are not reported as handled,
                // so they reach the final return false.
                GameInput.INFO -> {
                    TooltipManager.shiftPerkInfo()
                }
                // While a command sequence runs, rotation and diagonal panning are ignored and
                // fall through to the final return false.
                GameInput.ROTATEL -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.currentRoomView?.rotateScreen()
                        return true
                    }
                }
                GameInput.ROTATER -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.currentRoomView?.rotateScreen(false)
                        return true
                    }
                }
                GameInput.UL, GameInput.UR, GameInput.DL, GameInput.DR -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.panDigital(input)
                        return true
                    }
                }
                GameInput.CARD -> {
                    Windows.cardUseWindow.party = Global.mc.playerParty
                    Windows.cardUseWindow.open()
                }
                GameInput.TOGGLE_PAN -> {
                    Global.vc.toggleMousePan()
                }
                // Cancel is resolved in priority order: leave demolish mode, then stop mouse
                // panning, then, with nothing selected, toggle the in-game menu. The menu toggle
                // happens only for CANCEL_OR_MENU and only when the UI does not have focus.
                // Otherwise the selected unit is deselected. Example: with a unit selected and no
                // demolish or pan active, CANCEL plays the deselect sound and restores the party's
                // quick slots.
                GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                    if (TownState.demolishBuliding) {
                        TownState.demolishBuliding = false
                    } else if (Global.vc.mousePanning) {
                        Global.vc.toggleMousePan()
                    } else if (Global.mc.selectedModel == null) {
                        if (!Global.vc.uiFocus && input == GameInput.CANCEL_OR_MENU) {
                            if (Windows.inGameMenuWindow.hasParent()) {
                                Windows.inGameMenuWindow.hideTable()
                            } else {
                                Windows.inGameMenuWindow.open()
                            }
                        }
                    } else {
                        SoundManager.playSound("deselect_char.wav")
                        Global.mc.selectedModel = null
                        Global.hud?.clearSkills()
                        Global.mc.currentParty?.also {
                            Global.hud?.setQuickSlots(it)
                        }

                    }
                    return true
                }

                else -> {
                }
            }
        }

        return false
    }

    override fun onButtonUp(input: GameInput) : Boolean {

        // Only a SELECT release is handled here. It is rejected when there is no floor under the
        // cursor or when the click was already processed elsewhere.
        if (input == GameInput.SELECT) {

            if (Global.vc.floorOnCursor == null) return false
            if (Global.vc.clickProcessed) return false

            Global.vc.hideActionIcon()

            if (Global.vc.floorOnCursor != null) {

                val selectedModel = Global.mc.selectedModel
                val cursorFloor = Global.mc.currentRoom?.get(Global.mc.touchedPos.xx, Global.mc.touchedPos.yy)

                val cursorUnit = cursorFloor?.content as? UnitModel
                val cursorDevice = cursorFloor?.deviceOnFloor
                // Looks up a trap setter by the clicked floor's coordinate; with no floor the key
                // is null.
                val setter = Global.mc.currentRoom?.trapSetters?.getOrNull(cursorFloor?.coord)
                val pieMenu = Global.hud?.pieMenu
                val skillOnPieMenu = pieMenu?.getSkill()
                // When several cases apply, the first one wins: open pie menu, then a click on the
                // already selected unit, then a trap setter on the tile, then a non-party
                // character. Pressing the selected unit again opens either the pie menu or the
                // equipment window, depending on Global.openPieMenuWhenSelectAgain.
                if (pieMenu?.isOpened == true) {
                    if (skillOnPieMenu != null) {
                        if (skillOnPieMenu.isAvailable(selectedModel, false, false, false, false, false, true)) {
                            skillOnPieMenu.setPlayerSkill()
                        }
                    } else {
                        pieMenu.close()
                    }

                    return true

                } else if (selectedModel == cursorUnit && cursorUnit != null) {
                    if (Global.openPieMenuWhenSelectAgain) {
                        pieMenu?.open(cursorUnit)
                    } else {
                        Windows.playerInformationWindow.unit = cursorUnit
                        Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                        Windows.playerInformationWindow.open()
                    }
                } else if (setter != null) {

                    // The tile's unit, or otherwise its device when that is a UnitModel, counts as
                    // a placed trap unless it is one of the setters. Placed traps open the trap
                    // info window; otherwise the setter's own type chooses the barricade or trap
                    // setter window.
                    val trap = cursorUnit ?: cursorDevice as? UnitModel
                    if (trap != null && (trap !is BarricadeSetter && trap !is TrapSetter)) {
                        Windows.trapInfoWindow.trap = trap
                        Windows.trapInfoWindow.floor = cursorFloor
                        Windows.trapInfoWindow.setter = setter
                        if (Windows.trapInfoWindow.trap != null) {
                            Windows.trapInfoWindow.open()
                        }
                    } else if (setter is BarricadeSetter) {
                        Windows.barricadeSetterWindow.barricadeSetter = setter
                        Windows.barricadeSetterWindow.floor = cursorFloor
                        Windows.barricadeSetterWindow.open()
                    } else if (setter is TrapSetter) {
                        Windows.trapSetterWindow.trapSetter = setter
                        Windows.trapSetterWindow.floor = cursorFloor
                        Windows.trapSetterWindow.open()
                    }

                } else if (cursorUnit != null && !cursorUnit.isCurrentPartyMember() && cursorUnit.unitType == EUnitType.CHAR) {
                    Windows.unitInfoWindow.unit = cursorUnit
                    PathComputer.clearPathViews()
                    Windows.unitInfoWindow.open()
                }

                // Any SELECT release over a floor reports handled, even when no branch above
                // opened anything.
                return true

            }
        }

        return false
    }

    override fun onCycleDone() {
        super.onCycleDone()

        // Each cycle reloads the fast-forward modifier from the settings, using 1 when no settings
        // are loaded.
        ViewController.ffModifier = Settings.setting?.FFModifier ?: 1f

    }

    fun resetActions() {
    }


}
