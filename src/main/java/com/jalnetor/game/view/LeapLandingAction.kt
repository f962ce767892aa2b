package com.jalnetor.game.view

import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.WaterTerrain

private class LeapLandingAction(
    private val toFloor: FloorModel,
    private val view: UnitView
) : () -> Unit {
    override fun invoke() {
        // Pit landings stay silent with no shadow or ripple; water floors splash, others land.
        if (!toFloor.isPit()) {
            if (toFloor.waterTerrain is WaterTerrain) {
                SoundManager.playSound2("splash.wav")
            } else {
                SoundManager.playSound2("land.wav")
            }
            view.setShadowAndRipple()
        }
    }
}
