/*
 * Lets the player pick a secondary tile for an ability whose primary target was already chosen in
 * ChooseTargetState. init takes that state's TargetData, marks the secondary area and sets up the
 * HUD. Cursor and camera moves call setTarget, which redraws a splash preview. A SELECT button-up
 * on a valid tile hands the TargetData to Global.cm and switches to PlayerActingState, while
 * cancel leaves for PrepareBattleState or ChooseAbilityState. The private fields are shared across
 * these callbacks, and exit clears the marks and restores the HUD that init changed.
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
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.FloorView

object ChooseSecondaryTargetState : GameState() {
	override var stateName: String = "Choose Secondary Target"

	/**
	 * Copied from ChooseTargetState in init; when it is null, init switches to ChooseAbilityState
	 * before marking anything.
	 */
	private var targetData: TargetData? = null
	private var facingState: Boolean = false
	private var showSpecificInfo: Boolean = false
	/**
	 * Only reset in init and otherwise reached through the accessors below.
	 */
	private var colliedModelNode: ModelNode? = null

	fun getColliedModelNode(): ModelNode? {
		return colliedModelNode
	}


	fun setColliedModelNode(colliedModelNode: ModelNode?) {
		this.colliedModelNode = colliedModelNode
	}

	fun getTargetData(): TargetData? {
		return targetData
	}

	fun setTargetData(targetData: TargetData?) {
		this.targetData = targetData
	}


	fun getFacingState(): Boolean {
		return facingState
	}

	fun setFacingState(facingState: Boolean) {
		this.facingState = facingState
	}

	fun getShowSpecificInfo(): Boolean {
		return showSpecificInfo
	}

	fun setShowSpecificInfo(showSpecificInfo: Boolean) {
		this.showSpecificInfo = showSpecificInfo
	}

	override fun init(gsm: GameStateMachine) {
		super.init(gsm)
		TooltipManager.releaseTooltip()
		Global.vc?.key = GameInput.NONE
		PathComputer.clearPathViews()
		colliedModelNode = null
		Global.hud?.pieMenu?.close()
		Global.hud?.addAbilityInfos()
		Global.hud?.undoButton?.isVisible = false
		Global.hud?.targetInfoTable?.isVisible = false
		// This is the object ChooseTargetState left behind, so primary target, caster and ability
		// are already set when this state starts.
		targetData = ChooseTargetState.targetData
		if (targetData == null) {
			gsm.currentState = ChooseAbilityState
			return
		}
		targetData?.markSecondaryArea()

		// Requires a non-null ability; the double bang throws if TargetData reached this state
		// without one.
		Global.hud?.setSkillInfo(targetData!!.ability!!)
		Global.hud?.quickSlotsTable?.isVisible = false

		// The cancel button shows for a Mobile or Tablet HUD, or on any non-desktop device; only a
		// desktop with another HUD type hides it.
		if (Settings.setting?.hudType?.equalsAmong(SettingsElts.EHUDType.Mobile, SettingsElts.EHUDType.Tablet) == true || Settings.deviceType != DEVICE_TYPE.DESKTOP) {
			Global.hud?.cancelButton?.isVisible = true
		} else Global.hud?.cancelButton?.isVisible = false
	}

	override fun exit() {
		PathComputer.clearPathViews()
		targetData?.clearMarks()
		Global.hud?.removeAbilityInfos()
		Global.hud?.clearSkills()
		Global.hud?.quickSlotsTable?.isVisible = true
		Global.hud?.cancelButton?.isVisible = false
	}

	/**
	 * Last tile the cursor entered; onButtonUp compares it with the current cursor tile to tell a
	 * first tap from a repeated one in pinch-pan mode.
	 */
	private var floorBefore: Model? = null

	fun getFloorBefore(): Model? {
		return floorBefore
	}

	fun setFloorBefore(floorBefore: Model?) {
		this.floorBefore = floorBefore
	}

	override fun onCursorOnTileChanged(before: Model?, after: Model?) {
		super.onCursorOnTileChanged(before, after)
		floorBefore = after
		after?.let { setTarget(it) }
	}

	/**
	 * Moving the camera can put a different tile under the cursor, so the tile change is replayed
	 * with the same model as both before and after to rebuild the preview.
	 */
	override fun onCameraMoved() {
		PathComputer.clearPathViews()
		val model: FloorModel? = Global.vc.floorOnCursor?.model
		if (model != null) {
			onCursorOnTileChanged(
				model,
				model
			)
		}
	}

	/**
	 * Always clears the previous preview first, then re-marks only if every check passes, so a
	 * failed check leaves no preview at all.
	 */
	fun setTarget(after: Model) {
		val selectedModel: UnitModel? = Global.mc?.selectedModel
		PathComputer.clearPathViews()
		targetData?.unMarkTargets()
		targetData?.primaryTargetCovered = false
		showSpecificInfo = false
		Global.hud?.targetInfoTable?.isVisible = showSpecificInfo

		if (selectedModel != null) {
			if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
				Gdx.app.debug("DEBUG", "Find node ")
			}
			// Check if this model is in areaList
			val node: ModelNode? = targetData?.secondaryList?.firstOrNull{ it.model?.coord == after.coord }
			val targetFloor: FloorModel? = node?.model?.floor()
			if (node != null && targetFloor != null && node.isTarget) {
				// Without a primary target nothing is marked and execution falls through to the
				// not-in-area log.
				if (targetData?.primaryTarget != null) {
					// getCursor collied Target
					val secondTarget: Model? = TargetComputer.getSecondTargetCollied(
						targetData!!.caster!!,
						targetData!!.ability,
						targetFloor,  // Ground Only
						true, null,
						targetData?.primaryTarget?.unit()
					)
					// tempTarget Position is the highlighted tile
					val tempTarget: Model? = secondTarget?.floor()
					// The collision check may stop on a nearer tile, for example when a unit
					// blocks the line; then the coordinates differ and no target is set.
					if (tempTarget?.coord == after.coord) {
						if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
							Gdx.app.debug("DEBUG", "Found in areaList")
						}
						targetData?.secondaryTarget = tempTarget
						targetData?.targetList = TargetComputer.computeSplash(
							targetData!!.caster as UnitModel,
							targetData!!.secondaryTarget!!,
							null,
							targetData!!.ability
						)
						targetData?.markTarget(secondary = true)
					}
					// Returns even when the coordinates did not match, so the not-in-area log only
					// covers nodes that fail the area checks.
					return
				}
			}
			if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
				Gdx.app.debug("DEBUG", "Not in areaList")
			}
		} else if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
			Gdx.app.debug("DEBUG", "Cannot find in area list")
		}
	}

	/**
	 * After a cycle the command manager is reset and control goes back to character selection.
	 */
	override fun onCycleDone() {
		super.onCycleDone()
		Global.cm?.reset()
		gsm.currentState = ChooseCharState
	}

	/**
	 * If the ability is rageable, spends rage, resets commands, plays a sound and calls
	 * setPlayerSkill, then reruns setTarget on the cursor tile to refresh the preview; otherwise
	 * only a message is shown.
	 */
	fun rage() {
		val ability: Ability? = targetData?.ability
		if (ability?.isRageable() == true) {
			ability.useRage()
			Global.cm?.reset()
			SoundManager.playSound("charge_magic.wav")
			ability.setPlayerSkill()
			if (Global.vc?.floorOnCursor?.model != null) setTarget(
				Global.vc?.floorOnCursor?.model as Model
			)
		} else MessageManager.showMessage("Cannot apply overdrive")
	}

	/**
	 * The ability gets the first chance at the input. Camera rotation and panning only work while
	 * no command is running; otherwise those inputs fall through and the method returns false.
	 */
	override fun onInputReceived(input: GameInput): Boolean {// Check if any gameplay key was pressed
		val playerChar: UnitModel? = Global.mc?.selectedModel
		var processed: Boolean =
			targetData?.ability?.onInputReceived(input) ?: false
		if (processed) return true

		when (input) {
			GameInput.ROTATEL -> if (Global.cm?.cmRunning == false) {
				Global.vc?.currentRoomView?.rotateScreen()
				return true
			}

			GameInput.ROTATER -> if (Global.cm?.cmRunning == false) {
				Global.vc?.currentRoomView?.rotateScreen(false)
				return true
			}

			GameInput.PAND, GameInput.PANU, GameInput.PANL, GameInput.PANR -> {
				if (Global.cm?.cmRunning == false) {
					Global.vc?.panDigital(input)
					return true
				}
			}
			else -> {}
		}

		if (input == GameInput.INFO) {
			// if CHARINFO display, see Perk info, otherwise enable Default Tooltip
			val hasPerkFrame: Boolean = Global.hud?.primaryTargetInfo?.let{ it.shiftPerkInfo() } ?: run { false }
			if (!hasPerkFrame) {
				TooltipManager.shiftPerkInfo()
				return true
			}
		} else if (input == GameInput.RAGE || input == GameInput.END) {
			// Rage and end inputs are ignored in this state
		} else if (input == GameInput.CANCEL_N_UNDO || input == GameInput.CANCEL || input == GameInput.CANCEL_OR_MENU) {
			Global.hud?.pieMenu?.close()
			Global.cm?.reset()
			SoundManager.playSound("deselect_char.wav")
			targetData?.onCancel()
			// targetData.onCancel runs before leaving; the PrePareBattle meta state goes back to
			// PrepareBattleState and every other state to ChooseAbilityState.
			if (Global.mc?.metaState == Environment.EMetaState.PrePareBattle) Global.gsm?.currentState = PrepareBattleState else Global.gsm?.currentState = ChooseAbilityState
			return true
		} else if (input == GameInput.SELECT) {
			val floorOnCursor: FloorView? = Global.vc?.floorOnCursor
		}
		return false
	}

	override fun onButtonUp(input: GameInput): Boolean {
		super.onButtonUp(input)
		var processed: Boolean = false
		// Click on current hover cell will select the area
		// If occ on hover cell, click on that will confirm
		val selectedModel: UnitModel? = Global.mc?.selectedModel
		// A null touchedPos falls back to coordinate 0,0 in the current room.
		val occ: FloorModel? = Global.mc?.currentRoom?.get(
			Global.mc?.touchedPos?.xx ?: 0,
			Global.mc?.touchedPos?.yy ?: 0
		)
		if (occ != null && selectedModel != null && input == GameInput.SELECT && Global.vc?.clickProcessed == false) {
			// If mode is pinchPan, only click to confirm if same tile, otherwise update the target only
			if (Settings.setting?.pinchZoomAndDragPan == true && Global.vc?.floorOnCursor?.model != floorBefore) {
				// show the targeted
				gsm.onCursorOnTileChanged(ChooseTargetState.floorBefore, Global.vc?.floorOnCursor?.model)
				return false
			}
			var target: Model? = occ
			val node: ModelNode? = targetData?.secondaryList?.firstOrNull{ it.model?.coord == target?.coord }
			val targetFloor: FloorModel? = node?.model?.floor()
			if (node != null && targetFloor != null && node.isTarget) {
				// getCursor collied Target
				val secondTarget: Model? = TargetComputer.getSecondTargetCollied(
					targetData!!.caster!!,
					targetData!!.ability,
					targetFloor,  // Ground Only
					false,
					targetData, null,
					targetData?.primaryTarget?.unit()
				)
				// tempTarget Position is the highlighted tile
				val tempTarget: Model? = secondTarget?.floor()
				if (tempTarget?.coord == target?.coord) {
					// The block is passed to confirmAction, and processed becomes true whether or
					// not the block runs.
					targetData?.confirmAction {
						target = targetFloor
						// If conditional checked, then apply skill
						if (TutorialManager.isRunning) {
							// While a tutorial runs, it can veto the ability based on caster,
							// primary floor and ability, which ends the block early.
							if (!TutorialManager.onApplyAbility(
									targetData?.caster,
										targetData?.primaryTarget?.floor(),
										targetData?.ability
								)
							)
								return@confirmAction
						}
						// While an in-game tip is running, the ability is not applied
						if (!InGameTipManager.isRunning) {
							targetData?.apply {
								secondaryTarget = target
								// Recomputes the splash from the confirmed tile with the same
								// caster and ability used for the preview.
								targetList = TargetComputer.computeSplash(
									caster as UnitModel,
									secondaryTarget!!, null, ability
								)
								clearMarks()
								// The command manager receives the filled TargetData before the
								// marks are gone and the state changes.
								Global.cm?.runTargetData(this)
								Global.hud?.pieMenu?.close()
								PlayerActingState.mainAbility = ability
								// A disposable item ability adds a derived REMOVE command for
								// Global.cm's tempSlot, which must be non-null here.
								if (ability!!.disposableItemAbility) {
									Global.cm?.addDerivedCommand(
										CItem(
											CItem.EItemCommand.REMOVE,
											null,
											Global.cm!!.tempSlot!!
										)
									)
								}
								// Qualified because inside apply the receiver is the TargetData,
								// not this state.
								this@ChooseSecondaryTargetState.gsm.currentState = PlayerActingState
							}
						}
					}
					processed = true
				}
			} else if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
				Gdx.app.debug("DEBUG", "Not in areaList")
			}
		}
		// False unless a confirmable tile was released, so callers can pass unhandled releases on.
		return processed
	}
}
