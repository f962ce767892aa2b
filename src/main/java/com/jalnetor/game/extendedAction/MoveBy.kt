/*
 * Extends MoveByAction with a z amount: each frame moves an ActorView target by the fraction of x,
 * y and z that elapsed since the last frame. The target must be an ActorView.
 */
package com.jalnetor.game.extendedAction

import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction
import com.jalnetor.game.view.ActorView

open class MoveBy : MoveByAction() {
    protected var amountZ: Float = 0f

    override fun updateRelative(percentDelta: Float) {
        val target: ActorView = target as ActorView
        target.moveBy(amountX * percentDelta, amountY * percentDelta, amountZ * percentDelta)
    }

    fun setAmount(x: Float, y: Float, z: Float) {
        amountX = x
        amountY = y
        amountZ = z
    }
}
