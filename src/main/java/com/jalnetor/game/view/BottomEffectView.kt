/*
 * Renders an effect on the ground beneath a unit. The scene-graph draw does nothing, so the effect
 * appears only when the draw(x, y, ...) overload is called, and remove(unitView) takes it out of
 * that unit view's list. The view unit is chosen once at construction, preferring a low-quality
 * variant. Each call sets blending and color and draws the view unit twice, either rotating under
 * a vertically squashing matrix or flat. It then restores color and blending.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Matrix4
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.BottomEffectModel

class BottomEffectView(override val model: BottomEffectModel) : ActorView(model) {
    var innerRot: Float = 0f
    var scaleMat: Matrix4 = Matrix4().scale(1f, 0.5f, 1f)
    var vu: ViewUnit? = null

    init {
        var name = model.vuName
        // With low settings on, "name" becomes "name_low" only if that variant exists.
        if (Settings.setting?.lowSetting == true && Global.assets.hasVU("${name}_low")) name += "_low"
        vu = Global.assets.getVU(name)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {}

    fun draw(x: Float, y: Float, batch: Batch, parentAlpha: Float) {
        // Additive view units use a screen-like blend, which is reset to normal alpha blending at
        // the end of the method.
        if (vu?.additive == true) batch.setBlendFunction(GL20.GL_ONE_MINUS_DST_COLOR, GL20.GL_ONE)

        batch.color = model.color
        val scale: Float =
            if (model.sineScaling) model.scale * ViewController.scaleValue else model.scale
        if (model.rotate) {
            // For example, deltaTime 0.02 and rotSpeed 90 add 1.8 degrees this frame.
            innerRot += Gdx.graphics.deltaTime * model.rotSpeed % 360f
            // The matrix halves y, so y is doubled to land at the same spot while the rotated
            // sprite looks flattened onto the floor.
            applyTransform(batch, scaleMat)
            vu?.draw(
                batch,
                stateTime,
                Dir.DL,
                0,
                x,
                y * 2f,
                scale,
                scale,
                innerRot
            )
            vu?.draw(
                batch,
                stateTime,
                Dir.DL,
                0,
                x,
                y * 2f,
                scale,
                scale,
                innerRot
            )
            resetTransform(batch)
        } else {
            // Without rotation, slant halves only the vertical scale to give the same flattened
            // look.
            vu?.draw(
                batch,
                stateTime, Dir.DL, 0, x, y,
                scale, if (model.slant) scale * 0.5f else scale, 0f
            )
            vu?.draw(
                batch,
                stateTime, Dir.DL, 0, x, y,
                scale, if (model.slant) scale * 0.5f else scale, 0f
            )
        }
        batch.color = Color.WHITE
        if (vu?.additive == true) batch.setBlendFunction(
            GL20.GL_SRC_ALPHA,
            GL20.GL_ONE_MINUS_SRC_ALPHA
        )
    }

    /**
     * Only removes this view from the given unit view's list; a null unit view does nothing.
     */
    fun remove(unitView: UnitView?) {
        unitView?.bottomEffectViews?.remove(this)
    }
}
