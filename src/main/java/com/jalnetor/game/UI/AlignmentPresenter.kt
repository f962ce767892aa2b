/*
 * Shows an alignment stat as one of three icons picked by the sign of the stat's value, and shows
 * the stat's info as a tooltip while the pointer is over whichever icon is shown. Each icon gets
 * its own hover listener, which sets that icon's enter flag and anchors the tooltip to the
 * presenter itself. On each update the base update runs first, then setImage.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager

class AlignmentPresenter(drawUnderline: Boolean = true) : StatPresenter(drawUnderline) {

    /**
     * All three icons are built once per presenter, and setIcon switches between them by reference
     * instead of making new images.
     */
    var neutralImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_neutral"))
    var goodImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_good"))
    var evilImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_bad"))

    init {

        // The three listeners differ only in which image's enter flag they set and clear.
        goodImage?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                goodImage?.enter = true
                // When hideDigit is set the hover still flips the enter flag, but no tooltip
                // opens; a null stat gives an empty tooltip text.
                if (!hideDigit)
                    TooltipManager.setTooltip(this@AlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                goodImage?.enter = false
                // The tooltip is released on exit even when hideDigit kept it from opening.
                TooltipManager.releaseTooltip()
            }
        })

        evilImage?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                evilImage?.enter = true
                if (!hideDigit)
                    TooltipManager.setTooltip(this@AlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                evilImage?.enter = false
                TooltipManager.releaseTooltip()
            }
        })

        neutralImage?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                neutralImage?.enter = true
                if (!hideDigit)
                    TooltipManager.setTooltip(this@AlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                neutralImage?.enter = false
                TooltipManager.releaseTooltip()
            }
        })
    }

    /**
     * The base update runs before setImage, so setImage works from whatever state the base update
     * leaves.
     */
    override fun update() {
        super.update()
        setImage()
    }

    /**
     * Picks the icon from the value's sign: a value of 3 picks goodImage, -2 picks evilImage, 0
     * picks neutralImage.
     */
    override fun setIcon() {
        // Reset first so that a null stat or a null value leaves no icon rather than the previous
        // one.
        image = null
        var v: Int? = null
        if (stat != null)
            v = stat?.value()

        if (v != null) {
            if (v == 0)
                image = neutralImage
            else if (v > 0)
                image = goodImage
            else if (v < 0)
                image = evilImage
        }
    }
}
