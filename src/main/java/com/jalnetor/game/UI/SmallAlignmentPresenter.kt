/*
 * Shows an alignment stat as one of three prebuilt icons chosen by the sign of the stat's value,
 * and reuses the label and layout logic of SmallStatPresenter. The three images are created and
 * given hover listeners once, at construction. setIcon only picks among them, so switching icons
 * never builds a new image or adds another listener. update runs the base label refresh and then
 * setImage, which calls setIcon and rebuilds the icon-and-label row, so the icon follows the value
 * on every update.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager

/**
 * Presents an alignment stat with a good, neutral or evil icon.
 */

class SmallAlignmentPresenter : SmallStatPresenter() {

    /**
     * All three images live as long as the presenter does, and only the one currently held in
     * image is placed in the table.
     */
    var neutralImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_neutral_small"))
    var goodImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_good_small"))
    var evilImage: StatTable.StatImage = StatTable.StatImage(Global.assets.getStatIcon("align_bad_small"))

    init {
        goodImage?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                goodImage?.enter = true
                if (!hideDigit) {
                    // The tooltip shows only the primary stat's info, unlike the base presenter,
                    // which prefers stat2, and it is suppressed while hideDigit() is in effect.
                    TooltipManager.setTooltip(this@SmallAlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                goodImage?.enter = false
                // The release runs even when no tooltip was set because hideDigit was on.
                TooltipManager.releaseTooltip()
            }
        })
        evilImage?.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                evilImage?.enter = true
                if (!hideDigit) {
                    TooltipManager.setTooltip(this@SmallAlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
                }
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
                if (!hideDigit) {
                    TooltipManager.setTooltip(this@SmallAlignmentPresenter, null, null, stat?.getInfo() ?: "", 180f, TooltipManager.EPosition.Down)
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                neutralImage?.enter = false
                TooltipManager.releaseTooltip()
            }
        })
    }

    override fun update() {
        super.update()
        // This runs after the base update, so its 16x16 label layout replaces the wider row the
        // base builds for ranged stats.
        setImage()
    }

    override fun setIcon() {
        // Image is cleared first so that a null stat or a null value leaves no icon in the row.
        this.image = null
        var alignmentValue = stat?.value()
        if(alignmentValue != null) {
            when{
                // Example: a value of -3 fails the first two tests and selects evilImage, while
                // exactly 0 shows neutralImage.
                alignmentValue == 0 -> image = neutralImage
                alignmentValue > 0 -> image = goodImage
                alignmentValue < 0 -> image = evilImage
            }
        }
    }
}
