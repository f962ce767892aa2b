/*
 * Shows an icon in a Group sized to the up icon's region. While the pointer hovers, it swaps to
 * the down icon and shows a tooltip, then restores the up icon and releases the tooltip on exit. A
 * touch down while visible calls onPressed, so subclasses add behaviour by overriding onPressed
 * and getTooltip. When gameInput is given, the constructor also binds a hotkey through setHotKey
 * with pos and altGameInput.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TooltipManager.EPosition

open class UnitImageButton(
    iconDownName: String,
    iconUpName: String,
    gameInput: GameInput?,
    pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_IN,
    tooltipPosition: EPosition = EPosition.Upper,
    altGameInput: GameInput? = null
) : Group() {
    var region : TextureRegion = Global.assets.getIcon(iconUpName)
    var iconUp = TextureRegionDrawable(region)
    var iconDown = TextureRegionDrawable(Global.assets.getIcon(iconDownName))
    var image : Image
    /**
     * Read fresh on every hover, so an override may return text that changes over time.
     */
    open fun getTooltip() : String{
        return ""
    }
    open fun onPressed(){

    }
    init {
        setSize(region.regionWidth.toFloat(), region.regionHeight.toFloat())
        image = Image(iconUp)
        image.setSize(region.regionWidth.toFloat(), region.regionHeight.toFloat())
        addActor(image)
        addListener (object : ClickListener(){
            // onPressed fires on press, not release; returning false leaves the touch unclaimed,
            // so this listener gets no touchUp for it.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (isVisible) {
                    onPressed()
                }
                return false
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // In info mode hovering does nothing: there is no icon swap and no tooltip.
                if (Global.infoMode) return
                super.enter(event, x, y, pointer, fromActor)
                image.drawable = TextureRegionDrawable(iconDown)
                TooltipManager.setTooltip(this@UnitImageButton, null, null, getTooltip(), 100f, tooltipPos)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                image.drawable = TextureRegionDrawable(iconUp)
                TooltipManager.releaseTooltip()
            }
        })
        if (gameInput != null){
            setHotKey(gameInput, pos, altGameInput = altGameInput)
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Keeps the image centred if the group is resized: with width 40 and a 32-pixel region, x
        // = 20 - 16 = 4.
        image.setPosition((width * 0.5f - region.regionWidth * 0.5f),(height * 0.5f - region.regionHeight * 0.5f))
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
    }

    /**
     * Declared after init, so it is assigned after the init block; only the hover listener reads
     * it, once the button exists.
     */
    var tooltipPos = tooltipPosition
}
