package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController
import space.earlygrey.shapedrawer.ShapeDrawer

/**
 * HUD compass: a disc whose needle shows on screen where the room's north lies. setRotation turns
 * it to the view's xx axis (the screen direction of the room's east) when the room rotates; the
 * HUD lays the two rotate buttons over its halves. Drawn as plain shapes.
 */
class Compass : Group() {
    var xxAxis: Dir = ViewController.xxAxis
        private set
    private var drawer: ShapeDrawer? = null

    init {
        updateSize(false)
    }

    fun updateSize(large: Boolean) {
        val size = if (large) 120f else 80f
        setSize(size, size)
    }

    fun setRotation(xxAxis: Dir) {
        this.xxAxis = xxAxis
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val d = drawer?.takeIf { it.batch === batch } ?: ShapeDrawer(batch, Global.assets.whiteRegion).also { drawer = it }
        val r = width / 2f
        val cx = x + r
        val cy = y + height / 2f
        val a = color.a * parentAlpha
        d.filledCircle(cx, cy, r, Color(0.1f, 0.1f, 0.2f, 0.7f * a))
        val light = Color(0.9f, 0.9f, 0.9f, a)
        d.setColor(light)
        d.circle(cx, cy, r - 1f, 2f)
        val north = xxAxis.rotateCW90(1).toVector2().scl(r * 0.8f)
        d.line(cx - north.x, cy - north.y, cx, cy, light, 3f)
        d.line(cx, cy, cx + north.x, cy + north.y, Color(0.9f, 0.2f, 0.2f, a), 3f)
        super.draw(batch, parentAlpha)
    }
}
