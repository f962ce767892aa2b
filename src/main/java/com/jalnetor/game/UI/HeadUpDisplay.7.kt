package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.SettingsElts.EHUDType.Handheld
import com.jalnetor.game.SettingsElts.EHUDType.Mobile
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.Environment.EGameMode.Quest
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.Environment.EMetaState.Inspection
import com.jalnetor.game.model.Environment.EMetaState.Town
import com.jalnetor.game.view.Compass

class HeadUpDisplay: Table() {
	/**
	 * Handheld and Mobile use a shorter top info strip (45 instead of 60). Missing settings fall
	 * back to the larger value.
	 */
	var infoHeightL = Settings?.setting?.hudType?.takeIf {it == EHUDType.Handheld || it == EHUDType.Mobile}?.let{45f} ?: 60f
	var infoHeightR = Settings?.setting?.hudType?.takeIf {it == EHUDType.Handheld || it == EHUDType.Mobile}?.let{32f} ?: 40f
	
	lateinit var topRightHUD: Image
	lateinit var topRightMapHUD: Image
	
	lateinit var playerManaBar: VerticalManaBarPresenter
	
	lateinit var enemyManaBar: VerticalManaBarPresenter
	lateinit var enemyRagePresenter: RagePresenter
	
	lateinit var reinforcePresenter: ReinforcePresenter
	
	lateinit var compass: Compass
	
	lateinit var minimap: MiniMap
	
	lateinit var smallMapButton: UnitButton
	lateinit var giveUpBattleButton: UnitButton
	lateinit var settingsButton: UnitButton
	
	lateinit var rotateCCWButton: RotateCCWButton
	lateinit var rotateButton: RotateButton
	
	lateinit var mapButton: UnitImageButton
	
	lateinit var weatherPresenter: WeatherPresenter
	
	lateinit var fpsLabel: Label
	
	fun setCompassPosition(metaState: EMetaState) {
		if(Settings?.setting?.hudType == EHUDType.Mobile) {
			compass.updateSize(false)
			rotateButton.setVuScale(1f)
			rotateCCWButton.setVuScale(1f)
		} else {
			compass.updateSize(false)
			rotateButton.setVuScale(1f)
			rotateCCWButton.setVuScale(1f)
		}
		// Each rotate button covers half the compass. CCW sits on the left half and the other on
		// the right half, both placed after the compass is positioned.
		rotateButton.setSize(compass.width/2f, compass.height)
		rotateCCWButton.setSize(compass.width/2f, compass.height)
		
		// False whenever settings or the HUD type is null.
		val mobile = if(Settings != null && Settings?.setting != null && Settings?.setting?.hudType != null)
						Settings?.setting?.hudType === EHUDType.Handheld || Settings?.setting?.hudType === EHUDType.Mobile
					else false
		
		// The compass shows outside Town, and also in Town while the room is being examined.
		if(metaState != Town || Global.gsm?.currentState == ExamineRoomState) {
			compass.isVisible = true
			rotateButton.isVisible = true
			rotateCCWButton.isVisible = true
			val vp = Global.ui_stage.width
			val vpH = Global.ui_stage.height
			
			if(minimap.isVisible) {
				compass.x = minimap.x + 51.5f
				compass.y = minimap.y + 94.5f
				
				if(mobile) {
					topRightHUD.isVisible = false
					topRightMapHUD.isVisible = false
					compass.isVisible = true
					compass.setPosition((Global.ui_stage.width - compass.width) * .5f,
					                    Global.ui_stage.height - compass.height - infoHeightL)
					
					reinforcePresenter.setPosition(compass.x + 50f, compass.y + 16f)
				}
				else {
					topRightHUD.isVisible = false
					compass.isVisible = true
					topRightMapHUD.isVisible = true
				}
			} else {
				if(mobile) {
					topRightHUD.isVisible = false
					topRightMapHUD.isVisible = false
					compass.isVisible = true
					compass.setPosition((Global.ui_stage.width - compass.width) * .5f,
					                    Global.ui_stage.height - compass.height - infoHeightL)
					reinforcePresenter.setPosition(compass.x + 50f, compass.y + 16f)
				}
				else {
					topRightHUD.isVisible = true
					topRightMapHUD.isVisible = false
					compass.isVisible = false
				}
			}
			
			//position the compass by the btn
			if(! mobile && (topRightMapHUD.isVisible || topRightHUD.isVisible)) {
				compass.isVisible = true
				compass.setPosition(topRightHUD.x + topRightHUD.width - compass.width - 1f, topRightHUD.y + 57f)
				reinforcePresenter.setPosition(topRightHUD.x + 105f, topRightHUD.y + 65f)
			}
			
			//position the rotate buttons
			rotateButton.setPosition(compass.x + compass.width/2f + .5f, compass.y)
			rotateCCWButton.setPosition(compass.x + .5f, compass.y)
		} else {
			//when in town
			compass.isVisible = false
			rotateButton.isVisible = false
			rotateCCWButton.isVisible = false
			topRightHUD.isVisible = !mobile
			topRightMapHUD.isVisible = false
			smallMapButton.isVisible = false
			giveUpBattleButton.isVisible = false
		}
		// Touchability follows the visibility decided above. The Mobile hiding below comes after
		// it, so that hiding leaves touchable as it was.
		compass.touchable = if(compass.isVisible) Touchable.enabled else Touchable.disabled
		// Mobile always hides the compass and rotate buttons, whatever the meta state. Handheld
		// counts as mobile for layout above but keeps them shown.
		if(Settings?.setting?.hudType == Mobile) {
			compass.isVisible = false
			rotateButton.isVisible = false
			rotateCCWButton.isVisible = false
		}
	}
	
	fun updatePartyPanelPosition(update: Boolean = true) {
		val mobile = Settings?.setting?.hudType?.equalsAmong(Handheld, Mobile) ?: false
		
		// Refresh first, because the position below depends on the panel's current height.
		if(update) PartyPanel.update()
		if(mobile) {
			// Mobile stacks the panel 10 units below the settings button, so that button must
			// already be placed.
			PartyPanel.setPosition(5f, settingsButton.y - PartyPanel.height - 10f)
		} else {
			PartyPanel.setPosition(10f,
			                       Global.ui_stage.height - PartyPanel.height - 90f)
		}
	}

	
	fun setUIPositionAccordingToMetaState(metaState: EMetaState){
		val mobile = Settings?.setting?.hudType?.equalsAmong(Handheld, Mobile) ?: false

		// The minimap shows only during Inspection.
		minimap.isVisible = metaState == Inspection
		if(metaState == Inspection){
			giveUpBattleButton.isVisible = false
			if(Settings.setting?.hudType == Mobile){
				smallMapButton.isVisible = true
				mapButton.isVisible = false
				giveUpBattleButton.isVisible = false
			}else if(Settings.setting?.hudType == Handheld){
				smallMapButton.isVisible = false
				mapButton.isVisible = true
				mapButton.toFront()
			}else{
				mapButton.isVisible = false
				smallMapButton.isVisible = true
				smallMapButton.toFront()
			}
		} else {
			if(Global.gameMode == Quest){
				smallMapButton.isVisible = false
				mapButton.isVisible = false
				if(Global.gsm?.currentState == ExamineRoomState)
					giveUpBattleButton.isVisible = false
				else
					giveUpBattleButton.isVisible = true
			}else if(Global.isMobile()) {
				smallMapButton.isVisible = false
				mapButton.isVisible = false
			}else{
				mapButton.isVisible = false
				smallMapButton.isVisible = true
			}
		}
		weatherPresenter.isVisible = metaState != Town
		// Compass placement reads minimap.isVisible, so it must run after the minimap visibility
		// is set above.
		setCompassPosition(metaState)

		val enemyParty = Global.mc.currentRoom?.primaryEnemyParty
		setEnemyResources(enemyParty)
		// A null enemy party counts as 0 max mana, so the bar stays hidden. It shows only in
		// PrePareBattle or Battle.
		enemyManaBar.isVisible = (enemyParty?.maxMana ?: 0) > 0 && metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle)
		enemyRagePresenter.isVisible = (enemyParty?.maxRage ?: 0) > 0 && metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle)
		
		setBottomCenterVisibility()
		setBottomLeftVisibility()
		setBottomRightVisibility()

		// The room must be assigned before the visibility check below reads it back.
		reinforcePresenter.room = Global.mc.currentRoom
		reinforcePresenter.isVisible = metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle) &&
				reinforcePresenter.room?.reinforceElts != null
		
		playerManaBar.isVisible = metaState != EMetaState.Town
		
		fpsLabel.isVisible = Global.debugEnableConsoleAndInfo
		fpsLabel.toFront()
		
		PartyPanel.update()
	}


}
