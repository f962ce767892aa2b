/*
 * Draws a table with a tinted background region behind its children and, optionally, an outline
 * rectangle through the shared shape drawer.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController

open class TintedTable : CulledTable() {
    var bck: TextureRegion? = Global.assets.getStatIcon("info_background")
    var bckColor = Color(0.1f, 0.1f, 0.2f, 0.5f)
    var outlineColor = Color(0.5f, 0.5f, 0.5f, 1f)
    var drawBack = true
    var drawOutline = false

    /**
     * Keeps the passed Color object itself, so later changes to that object also change the tint.
     */
    fun setBackColor(color: Color) {
        bckColor = color
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // The background alpha is multiplied by this actor's alpha and the parent's, so fading the
        // table also fades its background.
        batch.setColor(bckColor.r, bckColor.g, bckColor.b, bckColor.a * color.a * parentAlpha)
        if (drawBack) {
            batch.draw(
                bck, x, y, width,
                height
            )
        }
        // The outline is only drawn while the shape drawer's batch is active
        if (drawOutline && ViewController.shapeDrawer?.getBatch()?.isDrawing == true) {
            ViewController.shapeDrawer?.rectangle(
                x,
                y,
                width,
                height,
                outlineColor
            )
        }
        // Reset so the children drawn by the base class are not tinted.
        batch.color = Color.WHITE
        super.draw(batch, parentAlpha)
    }
}
