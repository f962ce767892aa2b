/*
 * Lays out a Stat as a small icon followed by a text label, and shows the stat's info as a tooltip
 * while the icon is hovered. Assigning stat rebuilds the icon and the row through setImage, then
 * refreshes the text through update. Assigning stat2 turns the text into a value-over-value pair.
 * hideDigit() masks the number and blocks tooltips, but update clears that flag whenever a stat is
 * set, so hideDigit() must run after the last update.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.stats.Stat

/**
 * StatPresenter
 * Presents a Stat as a small icon with its value
 */

open class SmallStatPresenter : Table() {
    var digitLabel = Label("", Global.assets.uiSkin)
    var stat : Stat? = null
        set(value) {
            field = value
            setImage()
            update()
        }
    var stat2 : Stat? = null
        set(value)
        {
            // Null is ignored, so once stat2 is set it cannot be cleared through this setter.
            if(value!=null) {
                field = value
                update()
            }
        }
    var region : TextureRegion? = null
    var hideDigit = false
    var image : StatTable.StatImage? = null
    var enter = false

    open fun update() {
        var end = false
        stat?.let {
            if(it.rangedValue){
                hideDigit = false
                // Each bound is padded to three characters, so min 2 and max 10 give "  2~ 10",
                // and the row is rebuilt with a 20-wide label to fit.
                digitLabel.setText("${String.format("%3d",it.min())}" + "~" + "${String.format("%3d",it.max())}")
                clear()
                add(image).space(1f)
                add(digitLabel).left().size(20f, 16f)
                end = true
            }
            else {
                hideDigit = false
                stat2?.let { it2 ->
                    digitLabel.setText("${String.format("%3d",it.value())}" + "/" + "${it2.value()}")
                    end = true
                }
                if(!end)
                {
                    digitLabel.setText("${String.format("%3d",it.value())}")
                }
                end = true
            }
        }
        if (!end) {
            digitLabel.setText("")
        }
    }

    open fun act() {
    }

    fun hideDigit() {
        digitLabel.setText(" ??")
        hideDigit = true
    }

    open fun setIcon() {
        // Each call builds a new image with its own listener. With no stat or no small icon, image
        // stays null and the row shows only the label.
        region = stat?.statType?.getSmallIcon()
        image = null
        region?.let {
            image = StatTable.StatImage(it)
            image?.addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    image?.enter = true
                    if (!hideDigit) {
                        // stat2's info is preferred when stat2 is set, falling back to stat's info
                        // and then to an empty string.
                        TooltipManager.setTooltip(this@SmallStatPresenter, null, null, stat2?.getInfo() ?: (stat?.getInfo() ?: ""), 180f, TooltipManager.EPosition.Down)
                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    image?.enter = false
                    TooltipManager.releaseTooltip()
                }
            })}
    }

    open fun setImage() {
        setIcon()
        clearChildren()
        add(image)
        add(digitLabel).left().size(16f, 16f)
    }
}
