/*
 * The state where the player aims an already chosen ability at a tile. init hides parts of the
 * HUD, shows the skill info, and calls update to mark the ability's area. Cursor moves and camera
 * moves both reach setTarget, which recomputes the primary target and the splash list and marks
 * them. A SELECT release in onButtonUp either queues a delayed CastingMagic perk and returns to
 * ChooseCharState, or, after confirmAction, moves on to ChooseSecondaryTargetState or
 * PlayerActingState. Cancel inputs go back to PrepareBattleState or ChooseAbilityState, and
 * targetData must be set before the state is entered.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CastingMagic
import com.jalnetor.game.perks.DelayedCaster
import com.jalnetor.game.perks.DesperationSurge

object ChooseTargetState : GameState() {
    override var stateName = "Choose Target"
    /**
     * Only ever written as false in the shown code, inside setTarget, where it also hides the
     * target info table.
     */
    var showSpecificInfo = false
    var facingState = false
    /**
     * Must be assigned before this state is entered. init dereferences it and its ability with !!,
     * so a null value or a null ability throws there.
     */
    var targetData: TargetData? = null

    /**
     * The last tile reported by onCursorOnTileChanged, reset to null in init. onButtonUp compares
     * it with the tile under the cursor to tell a fresh release apart from one on the tile that is
     * already targeted.
     */
    var floorBefore: Model? = null
    var colliedModelNode: ModelNode? = null

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        TooltipManager.releaseTooltip()
        Global.vc.key = GameInput.NONE
        PathComputer.clearPathViews()
        colliedModelNode = null
        Global.hud?.pieMenu?.close()
        Global.hud?.addAbilityInfos()

        Global.hud?.undoButton?.isVisible = false
        Global.hud?.targetInfoTable?.isVisible = false

        // update runs before setSkillInfo, so the area is marked and, where the cursor is tracked,
        // the tile under it is already targeted when the skill info appears.
        update()
        Global.hud?.quickSlotsTable?.isVisible = false
        Global.hud?.setSkillInfo(targetData!!.ability!!)

        // The cancel button is shown for Mobile or Tablet HUD types or on any non-desktop device.
        // A desktop device with any other HUD type hides it.
        if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) == true || Settings.deviceType != DEVICE_TYPE.DESKTOP) {
            Global.hud?.cancelButton?.isVisible = true
        } else {
            Global.hud?.cancelButton?.isVisible = false
        }

        // Cleared because this is a singleton object, so a tile left from an earlier visit cannot
        // match the cursor tile in onButtonUp.
        this.floorBefore = null
    }

    override fun update() {
        // Clearing before markArea redraws the area from scratch, so marks from an earlier call
        // don't linger.
        targetData?.clearMarks()
        targetData?.markArea()
        // With a controller or a HUD that is not touch-only, the tile under the cursor is targeted
        // at once. Otherwise targeting waits for onCursorOnTileChanged or a SELECT release.
        if (ViewController.useController || !Global.isTouchOnlyHUD()) {
            val floorOnCursor = Global.vc.floorOnCursor?.model
            if (floorOnCursor != null) {
                setTarget(floorOnCursor)
            }
        }
    }

    /**
     * Undoes what init changed: it restores the quick slots, hides the cancel button and drops the
     * ability infos, skills, marks and path views.
     */
    override fun exit() {
        super.exit()
        PathComputer.clearPathViews()
        targetData?.clearMarks()
        Global.hud?.removeAbilityInfos()
        Global.hud?.clearSkills()
        Global.hud?.quickSlotsTable?.isVisible = true
        Global.hud?.cancelButton?.isVisible = false
    }

    override fun onCursorOnTileChanged(before: Model?, after: Model?) {
        super.onCursorOnTileChanged(before, after)

        // Recorded before setTarget, so a later release on this same tile passes the floorBefore
        // check in onButtonUp.
        floorBefore = after

        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Choose Target State: onCursorOnTile Changed")
        setTarget(after)
    }

    /**
     * The current tile is sent as both before and after. This reruns setTarget and refreshes
     * floorBefore even though the cursor tile did not change.
     */
    override fun onCameraMoved() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Camera Moved")
        PathComputer.clearPathViews()

        val floorOnCursor = Global.vc.floorOnCursor?.model
        if (floorOnCursor != null) {
            onCursorOnTileChanged(floorOnCursor, floorOnCursor)
        }
    }

    /**
     * Each call first wipes the path views, the target marks and the target info. It then targets
     * after only if after matches a rangeList node flagged isTarget and getTargetCollied, computed
     * from that node's floor, lands on the same coordinate. For example, if getTargetCollied
     * returns a floor at another coordinate, nothing is marked and primaryTarget keeps its earlier
     * value.
     */
    fun setTarget(after: Model?) {
        val selectedModel = Global.mc.selectedModel
        PathComputer.clearPathViews()

        targetData?.unMarkTargets()
        targetData?.primaryTargetCovered = false

        showSpecificInfo = false
        Global.hud?.targetInfoTable?.isVisible = showSpecificInfo

        if (after != null) {
            if (selectedModel != null) {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Find node ")
                // Nodes are matched by coordinate, not by identity. firstOrNull yields null when
                // the tile is outside rangeList, which leads to the "Not in areaList" branch.
                val node = targetData?.rangeList?.firstOrNull { it.model?.coord == after.coord }
                val floor = node?.model?.floor()
                if (floor != null && node != null && node.isTarget) {
                    // The fourth argument is true here, while onButtonUp passes false when it
                    // confirms.
                    val colliedModel = TargetComputer.getTargetCollied(selectedModel, targetData!!.ability, floor, true, targetData)
                    val colliedFloor = colliedModel?.floor()
                    if (colliedFloor?.coord == after.coord) {
                        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Found in areaList")
                        targetData?.primaryTarget = colliedFloor
                        targetData?.let {
                            val caster = targetData!!.caster as UnitModel
                            val primaryTarget = targetData!!.primaryTarget!!
                            // The splash list is built around the primary target with a null third
                            // argument, then markTarget highlights it. The cast throws if the
                            // caster is not a UnitModel.
                            it.targetList = TargetComputer.computeSplash(caster, primaryTarget, null, targetData!!.ability)
                        }

                        targetData?.markTarget()
                    }
                } else {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Not in areaList")
                }
            } else {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Cannot find in area list")
            }
        }
    }

    override fun onCycleDone() {
        super.onCycleDone()
        // Once the command cycle finishes, the command manager is reset before control returns to
        // ChooseCharState.
        Global.cm.reset()
        gsm.currentState = ChooseCharState
    }

    /**
     * Only a rageable ability is charged. useRage and setPlayerSkill run, and the command manager
     * is reset. The cursor tile is then retargeted so the splash and marks reflect the charged
     * ability. Otherwise only a message is shown.
     */
    fun rage() {
        val ability = targetData?.ability
        val rageable = ability?.isRageable() ?: false
        if (rageable) {
            ability?.useRage()
            Global.cm.reset()
            SoundManager.playSound("charge_magic.wav")
            ability?.setPlayerSkill()
            val floorOnCursor = Global.vc.floorOnCursor?.model
            if (floorOnCursor != null) {
                setTarget(floorOnCursor)
            }
        } else {
            MessageManager.showMessage("Cannot apply overdrive")
        }
    }

    override fun onInputReceived(input: GameInput): Boolean {
        val selectedModel = Global.mc.selectedModel
        val ability = targetData?.ability
        // The ability gets the first chance at the input. If its onInputReceived returns true, the
        // input is consumed and nothing below runs.
        val preventDefault = ability?.onInputReceived(input) ?: false
        if (preventDefault) {
            return true
        } else {
            when (input) {
                GameInput.ROTATEL -> {
                    // Rotation and panning are handled only while no command run is in progress.
                    // During a run they fall through and end in return false.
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
                GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
                    if (!Global.cm.cmRunning) {
                        Global.vc.panDigital(input)
                        return true
                    }
                }
                else -> {
                }
            }

            if (input == GameInput.INFO) {
                // The tooltip shifts its perk info only when the target info did not
                val primaryTargetInfoEmpty = Global.hud?.primaryTargetInfo?.shiftPerkInfo() ?: false

                // If the target info already shifted, the input is not consumed and the method
                // ends by returning false.
                if (!primaryTargetInfoEmpty) {
                    TooltipManager.shiftPerkInfo()
                    return true
                }

            } else if (input == GameInput.RAGE || input == GameInput.END) {
            }

            else if (input == GameInput.CANCEL_N_UNDO  || input == GameInput.CANCEL || input == GameInput.CANCEL_OR_MENU) {
                // Closes the pie menu, resets the command manager and lets targetData undo its own
                // setup before leaving. During battle preparation it returns to
                // PrepareBattleState, otherwise to ChooseAbilityState.
                Global.hud?.pieMenu?.close()
                Global.cm.reset()
                SoundManager.playSound("deselect_char.wav")
                targetData?.onCancel()
                if (Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                    Global.gsm?.currentState = PrepareBattleState
                } else {
                    Global.gsm?.currentState = ChooseAbilityState
                }
                return true
            } else if (input == GameInput.SELECT)  {
                Global.vc.floorOnCursor
            }
        }
        return false
    }
    // cal target in here then change the state
    override fun onButtonUp(input: GameInput): Boolean {
        // Only a SELECT release acts, and only when a model is selected and the view controller
        // has not processed the click yet. Every other path returns false.
        super.onButtonUp(input)
        val selectedModel = Global.mc.selectedModel
        if (selectedModel != null) {
            if (input == GameInput.SELECT) {
                if (!Global.vc.clickProcessed) {
                    // With drag-pan enabled, a release over a tile other than floorBefore is
                    // treated as a cursor move. It retargets through the state machine and returns
                    // false without casting, so a second release on the same tile is needed to
                    // confirm.
                    if (Settings.setting?.pinchZoomAndDragPan == true && Global.vc.floorOnCursor?.model != floorBefore) {
                        // Update the floor
                        gsm.onCursorOnTileChanged(floorBefore, Global.vc.floorOnCursor?.model)
                        return false
                    }

                    // The touched position is looked up only when the cursor is over a floor. If
                    // no model is found there, the method returns false.
                    val currentRoom = if (Global.vc.floorOnCursor != null) Global.mc.currentRoom else null
                    val colliedModel = currentRoom?.get(Global.mc.touchedPos)
                    if (colliedModel != null) {
                        var floor: Model? = colliedModel

                        val node = targetData?.rangeList?.firstOrNull { it.model?.coord == floor!!.coord }
                        val targetFloor = node?.model?.floor()
                        if (targetFloor != null) {
                            // Displace abilities are refused against units that cannot be pushed,
                            // with a big message at the top. This check runs before any range or
                            // collision check and consumes the click.
                            if ((targetFloor.content as? UnitModel) != null) {
                                val abilityType = targetData?.ability?.info?.abilityType
                                if (abilityType.equalsAmong(EAbilityType.Displace) && (targetFloor.content as UnitModel).isRestricted(UnitModel.ERestrictType.CannotBePushed)) {
                                    MessageManager.showBigMessage(bundle("cannot_move_this_unit_msg"), 2f, MessageManager.EMessagePosition.Top)
                                    return true
                                }
                            }
                        }

                        if (targetFloor != null && node != null && node.isTarget) {
                            // Delayed casting: the ability is applied later through a CastingMagic perk
                            if (targetData?.raged == true && selectedModel.hasPerk {it is DelayedCaster}  && (selectedModel?.party?.rage ?: 0) < (targetData?.rageCost ?: 100)) {
                                // Unlike the immediate path, no confirmAction step is used here.
                                // The method returns true even when the collision check fails, so
                                // the click is consumed.
                                floor = TargetComputer.getTargetCollied(selectedModel, targetData!!.ability, targetFloor, false, targetData)?.floor()
                                if (floor?.coord == colliedModel?.coord) {
                                    // TUTORIAL
                                    if (TutorialManager.isRunning) {
                                        // A running tutorial can veto the cast by returning false
                                        // from onApplyAbility, and a running in-game tip blocks it
                                        // outright.
                                        if (TutorialManager.onApplyAbility(targetData?.caster,targetData?.primaryTarget?.floor()
                                                , targetData?.ability)) {

                                        } else {
                                            return true
                                        }
                                    } else if (InGameTipManager.isRunning) {
                                        return true
                                    }

                                    val ability = targetData?.ability

                                    targetData?.clearMarks()

                                    // The CastingMagic perk holds the ability and the chosen
                                    // node's model and is added to the caster through a command.
                                    Global.cm.runCommands(CAddPerk(selectedModel!!, null, CastingMagic(ability!!, node.model)))
                                    Global.hud?.pieMenu?.close()

                                    if (ability.disposableItemAbility) {
                                        // For disposable item abilities, the item in tempSlot is
                                        // removed as a derived command, so tempSlot must be
                                        // non-null here.
                                        Global.cm.addDerivedCommand(CItem(CItem.EItemCommand.REMOVE, null, Global.cm.tempSlot!!))
                                    }
                                    gsm.currentState = ChooseCharState
                                }
                                return true
                            } else {
                                // The immediate path runs the same collision check; only when it
                                // lands on the touched coordinate does the action go through
                                // confirmAction.
                                floor = TargetComputer.getTargetCollied(selectedModel, targetData!!.ability, targetFloor, false, targetData)?.floor()
                                if (floor?.coord == colliedModel?.coord) {
                                    // The remaining steps run inside the block given to
                                    // confirmAction. onButtonUp returns true whether or not the
                                    // block runs.
                                    targetData?.confirmAction {
                                        if (TutorialManager.isRunning) {
                                            if (TutorialManager.onApplyAbility(targetData?.caster,targetData?.primaryTarget?.floor()
                                                    , targetData?.ability)) {

                                            } else {
                                                return@confirmAction
                                            }
                                        }

                                        // While an in-game tip runs, the confirmed block does
                                        // nothing and the state stays as it is.
                                        if (InGameTipManager.isRunning) {
                                        } else {

                                            // Choose the secondary target if the ability needs one
                                            if (targetData?.ability?.info?.needSecondaryTarget == true && floor != null) {
                                                targetData?.let {
                                                    it.primaryTarget = floor
                                                    // floor becomes the primary target, and the
                                                    // secondary range is computed from it before the
                                                    // switch to ChooseSecondaryTargetState.
                                                    it.secondaryList = TargetComputer.computeSecondaryRange(selectedModel, floor!!, it.ability)
                                                }
                                                // Get secondary target
                                                gsm.currentState = ChooseSecondaryTargetState
                                            } else {
                                                targetData?.let { data ->
                                                    data.primaryTarget = floor
                                                    val caster = targetData?.caster as? UnitModel
                                                    // DesperationSurge removes the rage cost below one sixth of the caster's HP
                                                    if (caster != null && caster.hpRatio() < 0.1666666716337204 && caster.hasPerk { (it is DesperationSurge) }) {
                                                        // rageCost is zeroed before the splash list is
                                                        // computed and the data is run.
                                                        targetData?.rageCost = 0
                                                    }

                                                    targetData?.let {
                                                        val caster = targetData!!.caster as UnitModel
                                                        val primaryTarget = targetData!!.primaryTarget!!
                                                        // The splash list is recomputed from the final
                                                        // primary target rather than reused from setTarget,
                                                        // because primaryTarget and rageCost were just set.
                                                        it.targetList = TargetComputer.computeSplash(caster, primaryTarget, null, targetData!!.ability)
                                                    }

                                                    targetData?.clearMarks()
                                                    // Marks are cleared before the data goes to
                                                    // runTargetData. The cast of ability to Ability
                                                    // throws if it is another type.
                                                    Global.cm.runTargetData(data)
                                                    Global.hud?.pieMenu?.close()

                                                    PlayerActingState.mainAbility = data.ability as Ability
                                                    if (data.ability?.disposableItemAbility == true) {
                                                        Global.cm.addDerivedCommand(CItem(CItem.EItemCommand.REMOVE, null, Global.cm.tempSlot!!))
                                                    }
                                                    gsm.currentState = PlayerActingState
                                                }
                                            }
                                        }
                                    }
                                }

                                return true
                            }
                        } else {
                            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Not in areaList")
                        }
                    } else return false
                }
            }
        }
        return false
    }
}
