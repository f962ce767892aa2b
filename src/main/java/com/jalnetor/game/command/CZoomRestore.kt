/*
 * Animates the current room view to the zoom level saved in the settings and reports completion
 * once the 0.3 s zoom action ends; endMotion applies the same zoom without animation.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ViewController
import ktx.actors.then

// Restores the zoom level stored in the settings on the current room view.
class CZoomRestore : Command() {
	override var name: String = "ZoomRestore"
	override val hasMotion: Boolean = true
	
	var cameraPositionReserve: Vector3 = Vector3(Global.vc.stage.camera.position)
	/**
	 * Read once at construction, falling back to X2 when the settings are absent or getAmount
	 * finds no matching amount.
	 */
	val currentZoom: ZOOM_AMOUNT = ZOOM_AMOUNT.getAmount(Settings.setting?.zoom) ?: ZOOM_AMOUNT.X2
	
	override fun reset() {}
	
	override fun endMotion() {
		super.endMotion()
		Global.vc.setZoom(currentZoom)
	}
	
	override fun applyMotion(cm: CommandManager) {
		super.applyMotion(cm)
		
		Global.mc.currentRoom?.view?.addAction(
				ViewController.ZoomAction(currentZoom, 0.3f) then
						ExtActions.execute {
							onCommandDone()
						}
		)
	}
}
