/*
 * Landing callback for a leap onto toFloor that plays a randomly pitched splash or land sound,
 * depending on water terrain.
 */
package com.jalnetor.game.view

import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.WaterTerrain

private class LeapLandingAction(
    private val toFloor: FloorModel,
    private val view: UnitView
) : () -> Unit {
    override fun invoke() {
        // Pit landings play no sound and skip shadow and ripple setup.
        if (!toFloor.isPit()) {
            if (toFloor.waterTerrain is WaterTerrain) {
                SoundManager.playSoundRandomPitch("splash.wav")
            } else {
                SoundManager.playSoundRandomPitch("land.wav")
            }
            // Reached only for non-pit floors, after either sound.
            view.setShadowAndRipple()
        }
    }
}
