package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.FloorModel

class HeadUpDisplay : Table() {
	
	var skillSize = 0
	
	var bottomInfo: ScreenToolTipTable
	
	var bottomInfoOuterTable: Table
	private var logOuterTable: TintedTable
	private var bottomCenterTable: Table
	
	private var worldTurnLabelBig: Label
	private var worldTurnLabelSmall: Label
	private var corruptionCounterBig: Label
	private var corruptionCounterSmall: Label
	private var worldTurnLabel: Label
	private var corruptionCounterLabel: Label
	
	private var reinforcePresenter: ReinforcePresenter
	
	var resourceLabel: Label
	
	var bottomLeftTable: Table
	var bottomRightTable: Table
	
	var skillTable:Table
	val pieSkillInfoTable: TooltipTable
	
	var infoTable:Table
	var interactButton: UnitButton
	var applyCardButton: UnitButton
	
	var cancelButton: UnitButton
	var battleStartButton: UnitButton
	
	var upDrawable:TextureRegionDrawable
	var downDrawable:TextureRegionDrawable
	
	var hideBottomLeftHUDButton:Image
	var hideBottomCenterHUDButton:Image
	var hideBottomRightHUDButton:Image
	
	var logImage: TextureRegionDrawable
	
	var tileImage: TextureRegionDrawable
	
	var logToggleButton: Image
	var logWindowButton: Image
	
	var returnToTownButton: UnitButton
	var demolishBuildingButton: UnitButton
	var useCardButton: UnitButton
	var needEndTurnConfirm = false
	
	private var skillButtons: Array<SkillButton>

	private var skillButtonPad: Float
	private var innerSkillTable: TintedTable

	private var skillButtonWidth: Float
	private var skillButtonHeight: Float
	var fpsLabel: Label
	var dungeonTurnLabel: Label
	
	/**
	 * Both size variants are hidden first, so only the one chosen by the last updateWorldTurn
	 * stays on screen.
	 */
	fun showWorldTurnLabel ()
	{
		worldTurnLabelSmall.isVisible = false
		worldTurnLabelBig.isVisible = false
		worldTurnLabel.isVisible = true

		corruptionCounterSmall.isVisible = false
		corruptionCounterBig.isVisible = false
		// The corruption label is only ever made visible here, never hidden.
		if(Difficulty.has(EDifficultyElt.WorldTurnLimit) || (Difficulty.has(EDifficultyElt.InvasionStartWeek) && Global.mc.world?.invasionStarted == true))
			corruptionCounterLabel.isVisible = true
	}

	fun hideWorldTurnLabel ()
	{
		worldTurnLabelSmall.isVisible = false
		worldTurnLabelBig.isVisible = false
		corruptionCounterSmall.isVisible = false
		corruptionCounterBig.isVisible = false
	}

	/**
	 * This reassigns worldTurnLabel and corruptionCounterLabel to the big or small variant, so it
	 * must run before showWorldTurnLabel picks which one to show. A null setting falls to the
	 * small variant.
	 */
	fun updateWorldTurn()
	{
		var turn = Global.mc.worldTurn
		var corruption = Global.mc.world?.corruptionCounter
		when(Settings.setting?.hudType)
		{
			EHUDType.Mobile ->
			{
				worldTurnLabel = worldTurnLabelBig
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText("W" + turn + "/" + Global.demoWorldTurnLimit)
				else
					worldTurnLabel.setText("W" + turn)
				corruptionCounterLabel = corruptionCounterBig
				// A null counter leaves the label's previous text in place.
				if(corruption != null)
					corruptionCounterLabel.setText("D" + corruption)
			}
			EHUDType.Handheld ->
			{
				worldTurnLabel = worldTurnLabelBig
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText("W" + turn + "/" + Global.demoWorldTurnLimit)
				else
					worldTurnLabel.setText("W" + turn)
				corruptionCounterLabel = corruptionCounterBig
				if(corruption != null)
					corruptionCounterLabel.setText("D" + corruption)
			}
			else->
			{
				worldTurnLabel = worldTurnLabelSmall
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText(turn.toString() + "/5")
				else
					worldTurnLabel.setText(turn)
				corruptionCounterLabel = corruptionCounterSmall
				if(corruption != null)
					corruptionCounterLabel.setText(corruption)
			}
		}
		worldTurnLabel.toFront()
		corruptionCounterLabel.toFront()
	}
	
	fun update() {
		if (InputManager.inGame) {
			// Outside the game the presenter keeps its last room and visibility.
			reinforcePresenter.room = Global.mc.currentRoom
			reinforcePresenter.isVisible = reinforcePresenter.room?.reinforceElts != null
		}

		updateResources()

		updateWorldTurn()

		PartyPanel.update()
		
		val state = Global.gsm?.currentState
		val selectedModel = Global.mc.selectedModel
		
		// Skills are redrawn only while the ability choice is open for a selected model.
		if (skillTable.isVisible && state == ChooseAbilityState && selectedModel != null) {
			showSkills(selectedModel)
		}
	}

	fun setInfo(floor: FloorModel?) {
		// A null floor keeps the previous info.
		if (floor != null) {
			this.bottomInfo.setInfo(floor)
		}
	}

	fun setBottomLeftVisibility()
	{
		// The toggle is offered only outside town and without a controller. In town the area is
		// always hidden; with a controller it is never hidden outside town.
		if(Global.mc.metaState != EMetaState.Town && !ViewController.useController)
			hideBottomLeftHUDButton.isVisible = true
		else
			hideBottomLeftHUDButton.isVisible = false
		var hide : Boolean
		if(Global.mc.metaState == EMetaState.Town)
			hide = true
		else if(!ViewController.useController)
			hide = Settings.setting?.hideBottomLeftHUD ?: false
		else
			hide = false

		if(hide)
		{
			bottomLeftTable.isVisible = false
			hideBottomLeftHUDButton.setDrawable(upDrawable)
			hideBottomLeftHUDButton.color.a = 0.5f
		}
		else
		{
			bottomLeftTable.isVisible = true
			hideBottomLeftHUDButton.setDrawable(downDrawable)
			hideBottomLeftHUDButton.color.a = 1f
		}
		// The slot row moves with the area, so it must be repositioned on every visibility change.
		setHideSlotsPosition(hide)
	}
	
	fun setBottomRightVisibility() {
		val hide : Boolean =
			if(!ViewController.useController)
				Settings.setting?.hideBottomRightHUD ?: false
			else
				false

		// The Mobile layout always hides the right area, whatever the setting.
		if(Settings.setting?.hudType == EHUDType.Mobile || hide) {
			bottomRightTable.isVisible = false
			hideBottomRightHUDButton.setDrawable(upDrawable)
			hideBottomRightHUDButton.color.a = 0.5f
			logToggleButton.isVisible = false
			logWindowButton.isVisible = false
		}
		else {
			bottomRightTable.isVisible = true
			hideBottomRightHUDButton.setDrawable(downDrawable)
			hideBottomRightHUDButton.color.a = 1f
			logToggleButton.isVisible = true
			logWindowButton.isVisible = true
		}
	}

	fun setLogOrTileInfo() {
		// The toggle shows the icon of the view it switches to. A null setting shows tile info.
		if (Settings.setting?.showLog == true) {
			logToggleButton.setDrawable(tileImage)
			bottomInfoOuterTable.isVisible = false
			logOuterTable.isVisible = true
		} else {
			logToggleButton.setDrawable(logImage)
			bottomInfoOuterTable.isVisible = true
			logOuterTable.isVisible = false
		}
	}

	fun setBottomCenterVisibility()
	{
		if(Global.mc.metaState != EMetaState.Town && !ViewController.useController)
			hideBottomCenterHUDButton.isVisible = true
		else
			hideBottomCenterHUDButton.isVisible = false
		val hide : Boolean = if(Global.mc.metaState == EMetaState.Town)
			true
		else
			if(!ViewController.useController)
				Settings.setting?.hideBottomCenterHUD ?: false
			else
				(Settings.setting?.hudType?.equalsAmong(EHUDType.Mobile, EHUDType.Handheld) == true)

		if(hide)
		{
			bottomCenterTable.isVisible = false
			hideBottomCenterHUDButton.setDrawable(upDrawable)
			hideBottomCenterHUDButton.color.a = 0.5f
		}
		else
		{
			bottomCenterTable.isVisible = true
			hideBottomCenterHUDButton.setDrawable(downDrawable)
			hideBottomCenterHUDButton.color.a = 1f
		}
	}

	fun setHideSlotsPosition(hide:Boolean)
	{
		val stageWidth = Global.ui_stage.width
		val stageHeight = Global.ui_stage.height

		// 12,13,14,15
		skillButtons[12].setSize(skillButtonWidth,skillButtonHeight)
		skillButtons[13].setSize(skillButtonWidth,skillButtonHeight)
		skillButtons[14].setSize(skillButtonWidth,skillButtonHeight)
		skillButtons[15].setSize(skillButtonWidth,skillButtonHeight)

		// Slots 12 to 15 sit in one row above the skill buttons only when the bottom-left area is
		// shown and has skills; otherwise they drop to y = 0. Six or fewer skills fill one row, so
		// one button height is enough; more than six use the whole skill table height. With a
		// button height of 64 and a pad of 4, y is 68.
		if(!hide && skillSize > 0 && innerSkillTable.isVisible) {
			var y = (if (skillSize <= 6)
				(skillButtons.getOrNull(0)?.height ?: 0f)
			else
				skillTable.height) + skillButtonPad

			// Each slot starts one width plus pad right of the previous one: with width 64 and pad
			// 4, x is 1, 69, 137 and 205. The skill button array must hold at least 16 entries.
			skillButtons[12].setPosition(1f, y)
			skillButtons[13].setPosition(skillButtons[12].x +  skillButtons[12].width + skillButtonPad, y)
			skillButtons[14].setPosition(skillButtons[13].x +  skillButtons[13].width + skillButtonPad, y)
			skillButtons[15].setPosition(skillButtons[14].x +  skillButtons[14].width + skillButtonPad, y)
		}
		else {
			skillButtons[12].setPosition(1f, 0f)
			skillButtons[13].setPosition(skillButtons[12].x +  skillButtons[12].width + skillButtonPad, 0f)
			skillButtons[14].setPosition(skillButtons[13].x +  skillButtons[13].width + skillButtonPad, 0f)
			skillButtons[15].setPosition(skillButtons[14].x +  skillButtons[14].width + skillButtonPad, 0f)
		}

		// just right of slot 5
		hideBottomLeftHUDButton.setPosition(skillButtons[5].x + skillButtons[5].width + 10f, 0f)
	}
}
