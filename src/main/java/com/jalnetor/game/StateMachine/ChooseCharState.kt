/*
 * Runs the game-state step in which the player picks which unit to act with. init either hands
 * control straight to PhaseEndState or ChooseAbilityState, or sets up the HUD and saves the
 * environment. While the state is active, onCursorOnTileChanged previews the hovered tile:
 * markers, arrows, move and basic-attack areas, icons and tooltips. onInputReceived and onButtonUp
 * turn keys and clicks into selection, camera, menu and pie-menu actions. The target-data objects
 * and floorBefore belong to ChooseAbilityState and are shared with it, so the marks drawn here
 * must be cleared in exit. Every path that picks a unit assigns Global.mc.selectedModel before
 * switching currentState to ChooseAbilityState.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.StateMachine.ChooseAbilityState.activateTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.attackTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.clearUnitMessages
import com.jalnetor.game.StateMachine.ChooseAbilityState.computeBasicAttackTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.computeWalkTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.drawAttackArrows
import com.jalnetor.game.StateMachine.ChooseAbilityState.drawAttackHitArrows
import com.jalnetor.game.StateMachine.ChooseAbilityState.enemyAttackTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.enemyWalkTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.floorBefore
import com.jalnetor.game.StateMachine.ChooseAbilityState.markZoc
import com.jalnetor.game.StateMachine.ChooseAbilityState.subAttackTargetData
import com.jalnetor.game.StateMachine.ChooseAbilityState.unMarkZoc
import com.jalnetor.game.StateMachine.ChooseAbilityState.walkTargetData
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.PathComputer.ArrowColor
import com.jalnetor.game.TargetComputer.PathComputer.EIconType
import com.jalnetor.game.TargetComputer.PathComputer.ShapeActor.EFlickerType
import com.jalnetor.game.UI.MarkedDrawer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CCenterCamera
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party.EPartyType
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.view.ActorView

/**
 * Singleton state, so any state kept between calls lives in Global, the HUD or the imported
 * ChooseAbilityState properties rather than in this object.
 */
object ChooseCharState : GameState() {
    override var stateName = "Choose Char"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        Global.mc.currentRoom?.parties?.forEach { party ->
        }
        // Falls back to a modifier of 1 when settings are not loaded.
        ViewController.ffModifier = Settings.setting?.FFModifier ?: 1f

        // A null player party counts as having no AP, so it gets the same image as a party that
        // has spent all its AP.
        if (Global.mc.playerParty?.hasAP() == true) {
            Global.hud?.setEndturnImage(false)
        } else {
            Global.hud?.setEndturnImage(true)
        }
        // setArea runs before showArea so that the area shown is the freshly set one.
        Global.mc.currentRoom?.setArea()

        Global.mc.currentRoom?.showArea()
        // Undo is offered only in Battle and only when at least one undoable step exists.
        Global.hud?.undoButton?.isVisible = Global.mc.metaState == EMetaState.Battle && Global.cm.undoCounter > 0
        // A finished player party goes to PhaseEndState and returns early, so the HUD setup, the
        // save and the hotkey labels below are skipped for that entry.
        if (Global.mc.currentParty?.isDone() == true && Global.mc.currentParty?.partyType == EPartyType.Player) {
                gsm.currentState = PhaseEndState
                return
            } else {
            val floor = Global.vc.floorOnCursor?.model
            if (!TutorialManager.isRunning) {
                InGameTipManager.runTips()
            }
            // Three cases. An existing selection goes straight to ChooseAbilityState. In
            // Inspection with no selection, the party's active unit is auto-selected. Otherwise,
            // meaning Battle with nothing selected, the end-turn button is shown. No return
            // follows a state assignment here, so the lines after this block still run.
            if (Global.mc.selectedModel != null) {
                gsm.currentState = ChooseAbilityState
            } else if (Global.mc.selectedModel == null && Global.mc.metaState == EMetaState.Inspection) {
                Global.mc.selectedModel = Global.mc.playerParty?.activeUnit
                Global.mc.selectedModel?.floor()
                // The auto-selected unit stays selected even when its state is neither ACTIVE nor
                // DONE; only the switch to ChooseAbilityState is skipped.
                if (Global.mc.selectedModel != null && Global.mc.selectedModel?.state?.equalsAmong(EUnitState.ACTIVE, EUnitState.DONE) == true) {
                    gsm.currentState = ChooseAbilityState
                }
            } else {
                Global.hud?.endTurnButton?.isVisible = true
            }
        }

        Global.hud?.inventoryButton?.isVisible = true
        // Clears initialTurn the first time this state is entered, so the flag is false on every
        // later entry.
        if (Global.mc.env.initialTurn) {
            Global.mc.env.initialTurn = false
        }

        // The environment is saved on every entry except in Tutorial and Skirmish modes.
        if (Global.gameMode !== EGameMode.Tutorial && Global.gameMode !== EGameMode.Skirmish) {
            SaveManager.saveEnv(Global.mc)
        }

        // A null dungeon makes the comparison false, which hides the return-to-town button.
        if (Global.mc.currentDungeon?.checkAndSetQuestModeDungeonClear() == true) {
            Global.hud?.returnToTownButton?.isVisible = true
        } else {
            Global.hud?.returnToTownButton?.isVisible = false
        }

        setHotKeyLabels()

        // The touch controls appear if either condition holds. For example, a desktop device with
        // a Tablet HUD still shows them, and so does any non-desktop device with a desktop HUD.
        if (Settings?.setting?.hudType.equalsAmong(EHUDType.Mobile, EHUDType.Tablet) || Settings.deviceType != DEVICE_TYPE.DESKTOP) {
            Global.hud?.cancelButton?.isVisible = true
            Global.hud?.pieMenuButton?.isVisible = true
            Global.hud?.nextCharButton?.isVisible = true
            Global.hud?.mobileRotateButton?.isVisible = true
            Global.hud?.flattenButton?.isVisible = true
        } else {
            Global.hud?.cancelButton?.isVisible = false
            Global.hud?.pieMenuButton?.isVisible = false
            Global.hud?.nextCharButton?.isVisible = false
            Global.hud?.mobileRotateButton?.isVisible = false
            Global.hud?.flattenButton?.isVisible = false
        }

    }

    /**
     * Removes every mark, target info and HUD button this state or its hover preview may have
     * shown. The target data is shared with ChooseAbilityState, so marks left here would stay
     * visible in the next state.
     */
    override fun exit() {
        super.exit()
        MarkedDrawer.clear()

        walkTargetData?.clearMarks()
        attackTargetData?.clearMarks()
        attackTargetData?.removeTargetInfos()
        subAttackTargetData?.clearMarks()
        subAttackTargetData?.removeTargetInfos()

        activateTargetData?.clearMarks()

        Global.hud?.endTurnButton?.isVisible = false
        Global.hud?.undoButton?.isVisible = false
        Global.hud?.inventoryButton?.isVisible = false
        Global.hud?.cancelButton?.isVisible = false
        Global.hud?.pieMenuButton?.isVisible = false
        Global.hud?.mobileRotateButton?.isVisible = false
        Global.hud?.flattenButton?.isVisible = false
        Global.hud?.nextCharButton?.isVisible = false
        Global.hud?.pieMenu?.close()
        Global.hud?.returnToTownButton?.isVisible = false
        // Quick slots are refreshed for the player party as the state is left.
        Global.hud?.updateQuickSlots(Global.mc.playerParty)

        Global.mc.currentRoom?.clearArea()
        clearUnitMessages()
    }

    override fun setHotKeyLabels() {
        // Hotkey tips shown while choosing a character: select, both cancel variants, rotation and
        // zoom.
        Global.hud?.buttonInfos?.setHotKeyTips(GameInput.SELECT, GameInput.CANCEL, GameInput.CANCEL_OR_MENU, GameInput.ROTATEL, GameInput.ROTATER, GameInput.ZOOMOUT, GameInput.ZOOMIN)
    }

    /**
     * Rebuilds the hover preview for the tile under the cursor. Old previews are cleared first,
     * then the preview for `after` is drawn according to the kind of content on it. A null `after`
     * only clears the preview.
     */
    override fun onCursorOnTileChanged(before: Model?, after: Model?) {
        // While the pie menu is open the preview is frozen, so hovering does not disturb the menu.
        if (Global.hud?.pieMenu?.isOpened == true)
            return

        // Activation marks are cleared before the saving check, so an explosive or device
        // highlight does not stay on screen during a save.
        activateTargetData?.clearMarks()
        if (saving) return

        super.onCursorOnTileChanged(before, after)
        Global.mc.currentRoom?.showArea()

        // Removes the previous tile's attack previews before anything is drawn for the new tile.
        attackTargetData?.removeTargetInfos()
        attackTargetData?.clearMarks()
        subAttackTargetData?.removeTargetInfos()
        subAttackTargetData?.clearMarks()
        clearUnitMessages()

        // The zone-of-control marking moves to the hovered unit; markZoc receives null when the
        // tile is empty or `after` is null.
        unMarkZoc()
        markZoc(after?.unit())
        PathComputer.clearPathViews()
        clearUnitMessages()
        TooltipManager.releaseTooltip()
        // Walk marks are cleared only in Battle; in other meta states they are left as they are.
        if (Global.mc.metaState === EMetaState.Battle) {
            walkTargetData?.clearMarks()
        }
        val selectedModel = Global.mc.selectedModel

        // floorAfter is null whenever `after` is a non-floor model, and then the device and floor
        // tooltip branches below are skipped.
        val floorAfter = after as? FloorModel
        val unit = after?.content
        val deviceOnFloor = (after as? FloorModel)?.deviceOnFloor
        MarkedDrawer.clear()

        // Characters get full previews only in Battle. Allies of the current party show their own
        // markers and hit arrows, plus marked targets when AI-controlled. Any other character
        // shows its marked target and red flickering arrows. After that, the move area and
        // basic-attack area are computed and marked.
        if (unit != null) {
            if (unit is UnitModel) {
                if (unit.unitType === EUnitType.CHAR) {
                    if (Global.mc.metaState === EMetaState.Battle) {
                        if (unit.isCurrentPartyAlly()) {
                            MarkedDrawer.setAndDrawMarkersOf(unit)

                            if (unit.controlled === EControlled.AI) {
                                MarkedDrawer.setAndDrawMarkedTargetOf(unit)
                            }
                            drawAttackHitArrows(unit, after)
                        } else {
                            MarkedDrawer.setAndDrawMarkedTargetOf(unit)
                            drawAttackArrows(unit, after, ArrowColor.RED, EFlickerType.Third)
                        }
                        if (computeWalkTargetData(unit, Global.mc.metaState)) {
                            walkTargetData?.markMoveArea()
                        }
                        // Both attack targets are nulled before computing, so only what
                        // computeBasicAttackTargetData sets is marked; a stale target from an
                        // earlier tile cannot be drawn again.
                        attackTargetData = null
                        subAttackTargetData = null
                        computeBasicAttackTargetData(unit, Global.mc.metaState)
                        subAttackTargetData?.markBasicAttackArea()
                        attackTargetData?.markBasicAttackArea()
                    }
                }
                // Icon choice. A current-party unit gets Select if it is selectable, otherwise
                // Immune. Another party's character gets Info. Another party's explosive obstacle
                // is marked as an activation target instead of getting an icon.
                if (unit.party == Global.mc.currentParty) {
                    if (unit.isSelectable()) {
                        Global.vc.setActionIcon(unit, EIconType.Select)
                    } else {
                        Global.vc.setActionIcon(unit, EIconType.Immune)
                    }
                } else if (unit.unitType === EUnitType.CHAR) {
                    Global.vc.setActionIcon(unit, EIconType.Info)
                } else if (unit.unitType === EUnitType.OBS_EXPLOSIVE) {
                    // activateTargetData must be non-null here or this throws. The caster is the
                    // first player party member, or null when the party is empty.
                    activateTargetData!!.caster = Global.mc.playerParty?.members?.getOrNull(0)
                    activateTargetData!!.targetList = mutableListOf(ModelNode(unit).apply { isTarget = true })
                    activateTargetData!!.primaryTarget = unit
                    activateTargetData!!.markTarget()
                }
            }
        } else if (floorAfter != null && deviceOnFloor != null) {
            activateTargetData!!.caster = Global.mc.playerParty?.members?.getOrNull(0)
            activateTargetData!!.targetList = mutableListOf(ModelNode(floorAfter).apply { isTarget = true })
            activateTargetData!!.primaryTarget = floorAfter
            activateTargetData!!.markTarget()
        }

        // The tooltip always follows the hovered floor, even when `after` is a unit, because
        // `after?.floor()` is used.
        TooltipManager.setTooltip(after?.floor())

        if (unit != null && unit is UnitModel) {
            // This runs after the party-based icon, so an indestructible obstacle ends with the
            // Immune icon whichever party owns it.
            if (unit.unitType === EUnitType.OBS_INDEST) {
                Global.vc.setActionIcon(unit, EIconType.Immune)
            }
        }

        // With a unit selected and no commands running, the tooltip is set again directly from
        // floorAfter.
        if (selectedModel != null && floorAfter != null && !Global.cm.cmRunning) {
            if (floorAfter != null) {
                TooltipManager.setTooltip(floorAfter)
                floorAfter.content
            }
        }
    }

    /**
     * Replays the hover handler with the same tile as both before and after, so the previews are
     * redrawn for the moved camera.
     */
    override fun onCameraMoved() {
        clearUnitMessages()
        PathComputer.clearPathViews()
        Global.vc.floorOnCursor?.model?.let { onCursorOnTileChanged(it, it) }

    }

    /**
     * Returns true when the input is consumed. Branches that fall out of the main `when` reach the
     * final `return false`, so the caller may still handle them.
     */
    override fun onInputReceived(input: GameInput): Boolean {
        if (saving) return false
        val pieMenu = Global.hud?.pieMenu
        // An open pie menu takes input first. DL, DR and ROTATER cycle with false; UL, UR and
        // ROTATEL cycle with true. Cancel inputs close the menu. OPEN_PIE_MENU applies the
        // highlighted skill, or closes the menu when none is highlighted. NEXT and PREV are
        // swallowed, and every other input returns false without reaching the main `when`.
        if (pieMenu?.isOpened == true) {
            pieMenu?.getSkillButton()
            val ability = pieMenu?.getSkill()
            when (input) {
                GameInput.DL, GameInput.DR, GameInput.ROTATER -> {
                    Global.hud?.pieMenu?.cycleSkill(null, false)
                    return true
                }
                GameInput.UL, GameInput.UR, GameInput.ROTATEL -> {
                    Global.hud?.pieMenu?.cycleSkill(null, true)
                    return true
                }
                GameInput.CANCEL_N_UNDO, GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                    Global.hud?.pieMenu?.close()
                    return true
                }
                GameInput.OPEN_PIE_MENU -> {
                    ability?.setPlayerSkill() ?: Global.hud?.pieMenu?.close()
                    return true
                }
                GameInput.NEXT, GameInput.PREV -> return true
                else -> return false
            }
        }
        when (input) {
            GameInput.COPYPASTE -> {
            }
            GameInput.FILTER -> {
            }
            GameInput.VIEWPOTENTIALS -> {
            }
            GameInput.VIEWDAMAGE -> {
            }
            GameInput.UNDO -> {
                Global.cm.undoAbility()
                return true
            }
            // In Battle, END acts as the end-turn button. Outside Battle it acts as the
            // return-to-town button, whether or not that button is visible.
            GameInput.END -> {
                if (Global.mc.metaState === EMetaState.Battle) {
                    Global.hud?.endTurnButton?.pressButton()
                } else {
                    Global.hud?.returnToTownButton?.pressButton()
                }
                return true
            }
            GameInput.OPEN_PIE_MENU -> {
                Global.hud?.pieMenu?.open(null)
                return true
            }

            GameInput.INFO -> {
                TooltipManager.shiftPerkInfo()
                return true
            }
            GameInput.INVENTORY -> {}
            GameInput.ssSCREENSHOT -> {}
            GameInput.STATS -> {
                // Falls back to the current party's active unit when nothing is selected.
                Windows.playerInformationWindow.unit = Global.mc.selectedModel ?: Global.mc.currentParty?.activeUnit
                Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                Windows.playerInformationWindow.open()
            }
            GameInput.FULLSCREEN -> {}
            GameInput.SETTINGS -> {}
            GameInput.MAPWINDOW -> {}
            GameInput.INCMAPSIZE -> {}
            GameInput.DECMAPSIZE -> {}
            GameInput.CHARS -> {}
            GameInput.MOVECAM1 -> {
                Global.cm.undoAbility()
                return true
            }
            // The pan and rotate keys return false while commands are running, so they are not
            // consumed during animations.
            GameInput.UR -> {
                if (Global.cm.cmRunning) return false
                Global.vc.panDigital(input)
                return true
            }
            GameInput.DL -> {
                if (Global.cm.cmRunning) return false
                Global.vc.panDigital(input)
                return true
            }
            GameInput.DR -> {
                if (Global.cm.cmRunning) return false
                Global.vc.panDigital(input)
                return true
            }
            GameInput.UL -> {
                if (Global.cm.cmRunning) return false
                Global.vc.panDigital(input)
                return true
            }
            GameInput.ROTATER -> {
                if (Global.cm.cmRunning) return false
                Global.vc.currentRoomView?.rotateScreen(false)
                return true
            }
            GameInput.ROTATEL -> {
                if (Global.cm.cmRunning) return false
                Global.vc.currentRoomView?.rotateScreen()
                return true
            }
            // Cancel is handled by priority. First it stops mouse panning. Otherwise, without UI
            // focus, CANCEL_OR_MENU toggles the in-game menu. Otherwise, on a Mobile or Tablet HUD
            // with a cursor tile, it drops the cursor and all previews. Plain CANCEL on a desktop
            // HUD with no panning does nothing here.
            GameInput.CANCEL, GameInput.CANCEL_OR_MENU -> {
                if (Global.vc.mousePanning) {
                    Global.vc.toggleMousePan()
                } else if(!Global.vc.uiFocus && input == GameInput.CANCEL_OR_MENU) {
                    if (Windows.inGameMenuWindow.hasParent()) {
                        Windows.inGameMenuWindow.hideTable()
                    } else {
                        Windows.inGameMenuWindow.open()
                    }
                } else if(Settings.setting?.hudType.equalsAmong(EHUDType.Mobile, EHUDType.Tablet) && Global.vc.floorOnCursor != null){
                    // The cursor is cleared first, then the hover handler runs with null so its
                    // own cleanup happens. The explicit clears after it also reach the enemy
                    // target data, which the hover handler does not touch.
                    Global.vc.setFloorOnCursor(null, false)
                    onCursorOnTileChanged(null, null)

                    PathComputer.clearPathViews()
                    clearUnitMessages()
                    walkTargetData?.clearMarks()
                    walkTargetData?.removeTargetInfos()
                    attackTargetData?.clearMarks()
                    attackTargetData?.removeTargetInfos()

                    enemyWalkTargetData?.clearMarks()
                    enemyWalkTargetData?.removeTargetInfos()
                    enemyAttackTargetData?.clearMarks()
                    enemyAttackTargetData?.removeTargetInfos()

                    activateTargetData?.clearMarks()
                }
            }
            GameInput.SELECT -> {
            }
            GameInput.JUMP -> {
            }
            GameInput.INSPECTION -> {
                return false
            }
            GameInput.BASICATTACK -> {
            }
            GameInput.TOGGLEPANEL -> {
            }
            GameInput.ZOOMIN -> {
            }
            GameInput.ZOOMOUT -> {
            }
            GameInput.NEXT, GameInput.NEXT_CHAR -> {
                // The third argument is true outside Inspection. A null result, such as no other
                // unit being available, leaves the selection unchanged and returns false.
                val unit = Global.mc.currentParty?.cycleToNextCharacter(null,
                        false, Global.mc.metaState !== EMetaState.Inspection)
                if (unit != null) {
                    SoundManager.playSound("select_char.wav")
                    Global.mc.selectedModel = unit
                    if (unit.view is ActorView) {
                        // The camera is centred only for units drawn as ActorView and only when
                        // the centerAlly setting is on.
                        if (Settings.setting?.centerAlly == true) {
                            Global.cm.runCommands(CCenterCamera(unit, 0.1f).apply { setMarker = false }) }
                    }
                    Global.gsm?.currentState = ChooseAbilityState
                    return true
                }
                return false
            }
            GameInput.PREV, GameInput.PREV_CHAR -> {
                // Same as NEXT but cycling in the reverse direction. Here selectedModel is
                // assigned after the camera command, still before the state switch.
                val unit = Global.mc.currentParty?.cycleToNextCharacter(null,
                        true, Global.mc.metaState !== EMetaState.Inspection)
                if (unit != null) {
                    SoundManager.playSound("select_char.wav")
                    if (unit.view is ActorView) {
                        if (Settings.setting?.centerAlly == true) {
                            Global.cm.runCommands(CCenterCamera(unit, 0.1f).apply { setMarker = false }) }
                    }
                    Global.mc.selectedModel = unit
                    Global.gsm?.currentState = ChooseAbilityState
                    return true
                }
                return false
            }
            GameInput.DUMMY -> {
            }

            GameInput.MOVE -> {
            }
            GameInput.TOGGLE_PAN -> {
                // Toggles panning but still returns false, so the input is not reported as
                // consumed.
                Global.vc.toggleMousePan()
                return false
            }
            GameInput.ZOOM -> {
            }
            GameInput.BOOTHDENY -> {
            }
            GameInput.BOOTHCOUNTER -> {
            }
            GameInput.SELL -> {
            }
            GameInput.OPKEY7 -> { return false}
            GameInput.OPKEY8 -> { return false}
            GameInput.SKILL1, GameInput.SKILL2, GameInput.SKILL3, GameInput.SKILL4, GameInput.SKILL5, GameInput.SKILL6, GameInput.SKILL7, GameInput.SKILL8 -> {
                (PartyPanel.panels?.getOrNull(input.toIndex())?.unit)?.let {
                    // An unselectable unit is rejected with the same negative sound, and the pie
                    // menu stays as it was.
                    if(!it.isSelectable())  {
                        SoundManager.playSound("negative_blip.wav")
                        return false
                    }
                    // Closes the pie menu before the selection changes, so it is not left open for
                    // the previous unit.
                    Global.hud?.pieMenu?.close()
                    Global.mc.selectedModel = it
                    if (it.view is ActorView) {
                        if (Settings.setting?.centerAlly == true) {
                            Global.cm.runCommands(CCenterCamera(it, 0.1f).apply { setMarker = false }) }
                    }
                    SoundManager.playSound("select_char.wav")
                    Global.gsm?.currentState = ChooseAbilityState
                    return true
                }
                SoundManager.playSound("negative_blip.wav")
                return false
            }

            GameInput.TUTORIALDIALOG -> {return false}
            else -> {
            }
        }
        return false
    }

    /**
     * Handles button releases. SELECT is processed only when the view controller has not already
     * used the click. Once it is processed, it always returns true, even when nothing was
     * selected.
     */
    override fun onButtonUp(input: GameInput): Boolean {
        var unit: UnitModel? = null


        if (input === GameInput.SELECT && !Global.vc.clickProcessed) {
            // With the pie menu open, a click confirms the highlighted skill, or closes the menu
            // when none is highlighted.
            if(Global.hud?.pieMenu?.isOpened == true) {
                val ability = Global.hud?.pieMenu?.getSkill()
                ability?.setPlayerSkill() ?: Global.hud?.pieMenu?.close()
                return true
            }
            if (Global.vc.floorOnCursor != null) {
                // The floor is looked up from touchedPos, not from floorOnCursor. floorOnCursor
                // only has to be non-null for the lookup to happen.
                val floorModel = Global.mc.getModel(Global.mc.touchedPos) as? FloorModel
                if (floorModel != null) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "Floor selected $floorModel")
                }
                if (floorModel != null) {
                    unit = floorModel.content as? UnitModel

                    // Only a selectable unit of the current party is picked. On a touch-only HUD,
                    // the hover handler first runs with a null target to clear the preview before
                    // the state changes.
                    if (unit != null && unit.party == Global.mc.currentParty && unit.isSelectable()) {
                        if (Global.isTouchOnlyHUD()) {
                            onCursorOnTileChanged(floorBefore, null)
                        }

                        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                            Gdx.app.debug("DEBUG", "Character selected $unit (${Global.mc.touchedPos.xx},${Global.mc.touchedPos.yy})")
                        Global.mc.selectedModel = unit
                        // The selection sound is skipped while the UI is hidden; the selection
                        // itself still happens.
                        if (!Global.hideUI)
                            SoundManager.playSound("select_char.wav")
                        gsm.currentState = ChooseAbilityState
                    } else {
                        // If the cursor tile differs from floorBefore, the click only updates the
                        // hover preview through the state machine. Only when the tile equals
                        // floorBefore and holds a character are all previews cleared and the unit
                        // info window opened for it.
                        if (floorBefore != Global.vc.floorOnCursor?.model) {
                            gsm.onCursorOnTileChanged(floorBefore, Global.vc.floorOnCursor?.model)
                        } else if (unit?.unitType === EUnitType.CHAR) {
                            Windows.unitInfoWindow.unit = unit
                            PathComputer.clearPathViews()
                            clearUnitMessages()

                            walkTargetData?.clearMarks()
                            walkTargetData?.removeTargetInfos()
                            attackTargetData?.clearMarks()
                            attackTargetData?.removeTargetInfos()

                            enemyWalkTargetData?.clearMarks()
                            enemyWalkTargetData?.removeTargetInfos()
                            enemyAttackTargetData?.clearMarks()
                            enemyAttackTargetData?.removeTargetInfos()

                            activateTargetData?.clearMarks()
                            Windows.unitInfoWindow.open()
                        }
                    }
                }
            }
            return true
        } else if (ViewController.useController && Global.openPieOnlyWhilePressing && input === GameInput.OPEN_PIE_MENU && Global.hud?.pieMenu?.isOpened == true) {
            val selectedUnit = Global.mc.selectedModel
            val ability = Global.hud?.pieMenu?.getSkill()
            if (selectedUnit != null && ability != null && ability.isAvailable(selectedUnit, false, false, false, false, false, true)) {
                ability.setPlayerSkill()
            }
            Global.hud?.pieMenu?.close()
            return true
        }
        return false
    }
}
