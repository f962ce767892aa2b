/*
 * A white outlined label whose alpha is set on each act tick to one minus the shared
 * ViewController.flickerValue2, so every instance fades in step.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController

class FlickerLabel : Label("", Global.assets.uiSkin, "pixel_outlined", Color.WHITE) {
	
	override fun act(delta: Float) {
		color.a = 1 - ViewController.flickerValue2
		super.act(delta)
	}
	
	
}
