/*
 * Picks a landing sound for the given floor: a splash when the current room's entry for it has
 * water terrain, otherwise a land sound.
 */
package com.jalnetor.game.view

import com.jalnetor.game.Global
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.WaterTerrain

private class FallFromSkySoundAction(private val model: FloorModel) : () -> Unit {
    override fun invoke() {
        // With no current room this is null, so the land sound plays.
        val toCurrent = Global.mc.currentRoom?.get(model)
        if (toCurrent?.waterTerrain is WaterTerrain) {
            SoundManager.playSound("splash.wav")
        } else {
            SoundManager.playSound("land.wav")
        }
    }
}
