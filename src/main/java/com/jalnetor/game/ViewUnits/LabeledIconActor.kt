/*
 * Shows a view unit icon with a text label, both as untouchable children of one group. setText
 * sizes the label, centres it horizontally on x 0 and lifts the icon above it. act pulses the
 * label's brightness and alpha each frame from ViewController.flickerValue. draw hides the whole
 * group while the meta state is Battle.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.view.ViewUnitActor

class LabeledIconActor (viewUnit: ViewUnit) : ViewUnitActor(null, -1f, -1f, -1f) {
    var labelY = 0f
    val label: Label = Label("", Label.LabelStyle(Global.assets.pixelOutlinedFont, Color.WHITE))
    val viewUnitActor: ViewUnitActor = ViewUnitActor(viewUnit)

    fun setText(text: String?) {
        label.setText(text)
        label.pack()
        label.setX(-label.getWidth() / 2)
        val h = (viewUnitActor.vu?.sizeY?:0f)/2
        // The icon's height is half the unit's sizeY, truncated to a whole number, plus 8: sizeY
        // 20 gives 18, and a null unit gives 8.
        var i = h.toInt() + 8
        viewUnitActor.setPosition(0f, i.toFloat())
    }

    override fun act(delta: Float) {
        super.act(delta)
        val f = 0.5f + ViewController.flickerValue
        // All four channels are 0.5 plus the flicker value, so a flicker of 0.2 gives grey 0.7 at
        // alpha 0.7.
        val color = Color(f, f, f, f)
        label.setColor(color)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        if (Global.mc.metaState === Environment.EMetaState.Battle) {
            return
        }
        super.draw(batch, parentAlpha)
    }

    init {
        addActor(viewUnitActor)
        addActor(label)
        viewUnitActor.setScaleX(1f)
        viewUnitActor.setScaleY(1f)
        viewUnitActor.setPosition(0f, 0f)
        label.setTouchable(Touchable.disabled)
        viewUnitActor.setTouchable(Touchable.disabled)
    }
}
