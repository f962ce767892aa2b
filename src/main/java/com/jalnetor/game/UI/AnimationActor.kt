package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor

/**
 * Plays an animation in the UI at the size of its first frame, tinted by the actor's colour, so
 * alpha actions fade it. reset plays it from the start again; end jumps to its last frame.
 */
class AnimationActor(val animation: Animation<out TextureRegion>) : Actor() {

    var stateTime = 0f

    init {
        animation.keyFrames.firstOrNull()?.let { setSize(it.regionWidth.toFloat(), it.regionHeight.toFloat()) }
    }

    fun reset() {
        stateTime = 0f
    }

    fun end() {
        stateTime = animation.animationDuration
    }

    override fun act(delta: Float) {
        super.act(delta)
        stateTime += delta
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val frame = animation.getKeyFrame(stateTime) ?: return
        val c = color
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha)
        batch.draw(frame, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
        batch.setColor(1f, 1f, 1f, 1f)
    }
}
