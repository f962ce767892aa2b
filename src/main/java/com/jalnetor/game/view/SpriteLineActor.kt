/*
 * Stretches and rotates a sprite from a start point toward an end point, projecting 3D points onto
 * the screen by adding z to y.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.VFXModel
import ktx.math.minus

class SpriteLineActor(vu: ViewUnit, model: VFXModel = VFXModel()): VFXActor(vu, model) {

    fun setPosition(start: Vector3, end: Vector3) {
        x = start.x
        logicalY = start.y
        logicalZ = start.z
        val position = Vector2(x, y)
        val otherPosition = Vector2(end.x, end.y + end.z)
        val targetDistance = (otherPosition - position).len()

        // For example, with the actor at (0,0) and end (0,30,10), the target is (0,40): length 40,
        // angle 90 degrees, and with sizeY 20, scaleY is 2.
        rotation = (otherPosition - position).angle()
        scaleY = targetDistance / (vu?.sizeY ?: 1f)
    }

    /**
     * Keeps the current start and re-aims only the end.
     */
    fun setEndPosition(end: Vector3) {
        val position = Vector2(x, y)
        val otherPosition = Vector2(end.x, end.y + end.z)
        val targetDistance = (otherPosition - position).len()

        rotation = (otherPosition - position).angle()
        scaleY = targetDistance / (vu?.sizeY ?: 1f)
    }
}
