/*
 * A skin-styled Button that draws an extra texture region centred on itself, tinted with the
 * button's colour and scaled and rotated about the region's centre. The region setter recomputes
 * that centre; a null region keeps the old centre values, but nothing is drawn.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global

open class TextureRegionButton(region : TextureRegion?,
                               styleName: String = "small"):
    Button(Global.assets.uiSkin.get(styleName, Button.ButtonStyle::class.java)) {
    /**
     * The centre is half the region size, e.g. a 32x16 region gives 16 and 8.
     */
    var regionCenterX = .5f * (region?.regionWidth ?: 0)
    var regionCenterY = .5f * (region?.regionHeight ?: 0)
    var region: TextureRegion? = region
        set(v) {
            field = v
            v?: return
            regionCenterX = .5f * v.regionWidth
            regionCenterY = .5f * v.regionHeight
        }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        region?.let{
            // The tint multiplies alpha by parentAlpha. It is reset to white afterwards so later
            // batch draws are not tinted.
            batch.setColor(color.r, color.g, color.b, color.a * parentAlpha)
            // For a button 100 wide and a region 32 wide, the region starts at x + 34 and pivots
            // at its own centre.
            batch.draw(it, x + width * .5f - regionCenterX,
                y + height * .5f - regionCenterY,
                regionCenterX, regionCenterY,
                it.regionWidth.toFloat(), it.regionHeight.toFloat(), scaleX, scaleY, rotation)
            batch.setColor(Color.WHITE)
        }
    }

    fun addListener(){}
    fun act(){}
}
