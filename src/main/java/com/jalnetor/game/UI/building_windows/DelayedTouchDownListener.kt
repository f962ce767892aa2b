/*
 * Handles presses on the construct button. On touch down it checks the tutorial state, whether the
 * building was demolished this week, the soul cost and whether a floor and building are chosen. It
 * then builds at once when long press is turned off in settings, or otherwise starts a coroutine
 * that builds after the button has been held for `delayMillis` while filling the hotkey progress
 * bar. Releasing the button or leaving it clears `buttonPressed`, which cancels a hold in
 * progress. The hover sound plays once per enter and is re-armed on exit.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.tutorials.TutorialTown
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class DelayedTouchDownListener(val thisButton : Group, val delayMillis : Long, val window : ConstructBuildingWindow) : InputListener() {
	var soundPlayed = false
	var buttonPressed = false

	/**
	 * Plays the hover sound only once until `exit` resets the flag, so repeated enter events do
	 * not replay it.
	 */
	override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
		if (!soundPlayed) {
			soundPlayed = true
			SoundManager.playSound("button_click.wav")
		}
	}

	override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
		// Leaving the button cancels a running hold, because the coroutine polls `buttonPressed`.
		buttonPressed = false
		soundPlayed = false
	}

	override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
		buttonPressed = false
		super.touchUp(event, x, y, pointer, button)
	}

	/**
	 * Returns true on every path, which tells scene2d to deliver the matching `touchUp` to this
	 * listener.
	 */
	override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
		// In info mode, or while the button is disabled, the touch is consumed without any action.
		if (Global.infoMode) return true
		if (thisButton is Button && thisButton.isDisabled) return true

		//No long press
		if (Settings.setting?.longPress == false) {
			SoundManager.playSound("button_click2.wav")

			//Confirm building if possible
			if (!TutorialManager.isRunning || TutorialManager.currentEntry !is TutorialTown) {
				// Same rule as the window's cost display. For example, outside Quest mode with
				// `builtBuilding` false, the cost is 0, so a party with 0 soul passes.
				val soulNeeded = if (Global.gameMode != Environment.EGameMode.Quest && !Global.mc.town.builtBuilding) 0 else 3

				//Freshly destructed building
				if (Global.mc.town.buildingsDestructedInThisWeek.contains(window.buildingToBuildName)) {
					MessageManager.showBigMessage(bundle("cannot_rebuild_refunded_message"), 1f)
					return true
				}

				//Not enough soul
				else if ((Global.mc.playerParty?.soul ?: 0) < soulNeeded) {
					MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 1f)
					return true
				}

				//No floor / building selected
				else if (window.floor == null || window.buildingToBuildName == null) return true
			}

			//Only the altar can be built during the town tutorial
			else if (window.buildingToBuildName != "altar_of_promotion") return true

			//Confirm building
			Global.mc.town.constructBuilding(window.buildingToBuildName, window.floor, Global.mc.playerParty, true, true, true)
			// The window is hidden right after the build call.
			window.hideTable()
		}

		//Long press
		else {
			//Confirm building if possible
			if (!TutorialManager.isRunning || TutorialManager.currentEntry !is TutorialTown) {
				val soulNeeded = if (Global.gameMode != Environment.EGameMode.Quest && !Global.mc.town.builtBuilding) 0 else 3

				//Freshly destructed building
				if (Global.mc.town.buildingsDestructedInThisWeek.contains(window.buildingToBuildName)) {
					MessageManager.showBigMessage(bundle("cannot_rebuild_refunded_message"), 1f)
					return true
				}

				//Not enough soul
				else if ((Global.mc.playerParty?.soul ?: 0) < soulNeeded) {
					MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 1f)
					return true
				}

				//No floor / building selected
				else if (window.floor == null || window.buildingToBuildName == null) return true
			}

			//Only the altar can be built during the town tutorial
			else if (window.buildingToBuildName != "altar_of_promotion") return true

			//Start long press
			buttonPressed = true
			// If the button has no hotkey marker, the progress updates below are skipped.
			val hotKeyActor = thisButton.children.filterIsInstance<HotKeyActor>().firstOrNull()

			//Create construction process
			var waited = 0L
			val begin = System.currentTimeMillis()
			var canceled = false
			// Polls every 25 ms on `handler`. Progress is the elapsed time over `delayMillis`; for
			// example, 400 ms into an 800 ms hold sets it to 0.5.
			KtxAsync.launch(handler) {
				while (waited < delayMillis) {
					delay(25)

					//Check canceled
					if (!thisButton.isClickable() || !buttonPressed) {
						canceled = true
						hotKeyActor?.progress = 0f
						break
					}

					waited = System.currentTimeMillis() - begin
					hotKeyActor?.progress = (waited.toFloat() / delayMillis)
				}

				//Construct unless canceled
				if (!canceled) {
					hotKeyActor?.progress = 0f
					SoundManager.playSound("button_click2.wav")
					// The checks ran only when the press began and are not repeated here before
					// building.
					Global.mc.town.constructBuilding(window.buildingToBuildName, window.floor, Global.mc.playerParty, true, true, true)
					window.hideTable()
				}
			}
		}

		return true
	}
}
