/*
 * Shows a 16 px icon for a sex value on a black-backed tinted table. Assigning sex swaps the icon.
 * Hovering sets a tooltip naming the sex and marks the table as entered, and draw() then outlines
 * the whole table with a frame. Leaving releases the tooltip and clears the mark. On a touch-only
 * HUD the entered flag is never changed, so no frame is drawn.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.ESex

open class SexTable : TintedTable() {
    var sex: ESex = ESex.Undefined
        set(value) {
            field = value
            var region: String
            when (sex) {
                ESex.Male -> {
                    region = "button_male"
                }
                ESex.Female -> {
                    region = "button_female"
                }
                ESex.Undefined -> {
                    region = ""
                }
            }
            image.drawable = TextureRegionDrawable(Global.assets.getIcon(region))
        }
    var image = Image()
    var amount = 0
    var bdry: TextureRegion? = Global.assets.getPerkIcon("category_outline")
    var entered = false

    init {
        add(image).size(16f)
        bckColor = Color(0f, 0f, 0f, 1f)
        addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                // The text is built when the pointer enters, so it uses the current sex.
                TooltipManager.setTooltip(this@SexTable, null, null, "sex".bundle() + ": " + sex.getName(), 80f)
                if (!Global.isTouchOnlyHUD()) entered = true
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
                if (!Global.isTouchOnlyHUD()) entered = false
            }
        })
    }

    /**
     * The outline is drawn after the children and stretched to the table's bounds.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // frame while hovered
        if (entered) batch.draw(bdry, x, y, width, height)
    }
}
