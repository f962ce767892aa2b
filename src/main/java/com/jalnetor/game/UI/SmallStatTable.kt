/*
 * Shows a stat type with numbers supplied by the caller as a small icon and label, with the type's
 * info as a hover tooltip. Unlike SmallStatPresenter it reads no stat values: digit and digit2
 * hold the numbers, and a non-null digit2 switches the label to a range. Assigning stat rebuilds
 * the icon, the row and the listener through setImage before refreshing the text.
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
import com.jalnetor.game.stats.EStat

open class SmallStatTable() : Table() {
    var digit: Int? = null
    var digit2: Int? = null
    var digitLabel = Label("", Global.assets.uiSkin)
    var stat : EStat? = null
        set(value) {
            field = value
            setImage()
            update()
        }
    var region : TextureRegion? = null
    var hideDigit = false
    var image : StatTable.StatImage? = null
    var enter = false

    /**
     * Assigning stat first triggers setImage and update while digit is still null, so update is
     * called again once both numbers are stored.
     */
    constructor(stat : EStat, digit : Int, digit2: Int? = null) : this() {
        this.stat = stat
        this.digit = digit
        this.digit2 = digit2
        update()
    }

    open fun update() {
        var end = false
        stat?.let {
            if(digit2!=null){
                hideDigit = false
                // A missing digit prints as 0, and digit 3 with digit2 15 gives "  3~ 15".
                digitLabel.setText("${String.format("%3d", digit ?: 0)}" + "~" + "${String.format("%3d",digit2)}")
                clear()
                add(image).space(1f)
                add(digitLabel).left().size(20f, 16f)
                end = true
            }
            else {
                hideDigit = false
                digitLabel.setText("${String.format("%3d",digit ?: 0)}")
                // Both branches rebuild the row with a 20-wide label, which replaces the 16-wide
                // cell added by setImage.
                clear()
                add(image).space(1f)
                add(digitLabel).left().size(20f, 16f)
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
        region = stat?.getSmallIcon()
        // If the stat type has no small icon, the previous image is kept rather than cleared.
        region?.let {
            image = StatTable.StatImage(it)
        }
    }

    open fun setImage() {
        setIcon()
        clearChildren()
        add(image)
        add(digitLabel).left().size(16f, 16f)
        image?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                image?.enter = true
                // Tooltips are blocked while hideDigit() is in effect, and update resets that flag
                // whenever stat is set.
                if (!hideDigit) {
                    TooltipManager.setTooltip(this@SmallStatTable, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                image?.enter = false
                TooltipManager.releaseTooltip()
            }
        })
    }
}
