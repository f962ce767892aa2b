/*
 * Intro tip run as a suspend function: shows the title and first text, waits for the player to
 * continue, then circles the HUD settings button and shows either the touch-only text or one
 * naming the MENU key before completing.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController

open class IntroTipEntry : SimpleTipEntry("init", 1) {
	override suspend fun run() {
 		setTitle(I18NManager.getBundle("tip_${keyword}_title"))
		setTextBundle("tip_${keyword}_text0")
		setMarker(0)
		waitUntilContinue()
		clearMarkers()
		setMarker(1)
		if (!ViewController.useController && Global.isTouchOnlyHUD())
			setTextBundle("tip_${keyword}_text1_t")
		else
			setTextBundle("tip_${keyword}_text1", Global.assets.getKeyName(GameInput.MENU))
		isCompleted = true
	}

	/**
	 * Only index 1 places a marker; other indices place none.
	 */
	override fun setMarker(textN : Int) {
		when (textN) {
			1 -> { setMarker(Global.hud?.settingsButton, markerType = InGameTipMarker.EMarkerType.Circle) }
		}
	}
}
