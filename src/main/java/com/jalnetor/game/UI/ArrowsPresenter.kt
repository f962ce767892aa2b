/*
 * Draws a row of small ammo icons for a unit, lit for each shot it holds and dimmed up to its
 * maximum, with a tooltip naming the ammo type. Setting unit picks bullet icons for a gun and
 * arrow icons for a bow. act recomputes the counts and width every frame, so the row follows
 * changes in the unit's ammo, and draw reads those counts.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class ArrowsPresenter : Table() {

    val arrowRegion: TextureRegion = Global.assets.getIcon("arrow")
    val bulletRegion: TextureRegion = Global.assets.getIcon("bullet")
    /**
     * Gun is checked before bow, so a unit with both shows bullets; a unit with neither, or null,
     * keeps the previous icon and type.
     */
    var unit: UnitModel? = null
        set(unit) {
            field = unit
            if (unit != null && unit!!.isGunEquipping()) {
                region = bulletRegion
                isArrow = false
            } else if (unit != null && unit!!.isBowEquipping()) {
                isArrow = true
                region = arrowRegion
            }
            updateSize()
        }
    var nArrow: Int = 0
    var nMaxArrow: Int = 0
    var region: TextureRegion = arrowRegion
    var isArrow = true
    var dimmedColor: Color

    init {
        this.background = Global.assets.frameBackGround
        setHeight(22f)

        this.setTouchable(Touchable.enabled)
        val thisButton = this

        this.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int,
                               fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)

                // isArrow follows the icon chosen in the unit setter, so the tooltip text matches
                // the drawn icons.
                if (isArrow) {
                    TooltipManager.setTooltip(thisButton,
                            I18NManager.getBundle("arrows"), null,
                            I18NManager.getBundle("arrows_desc"), 180f)
                } else {
                    TooltipManager.setTooltip(thisButton,
                            I18NManager.getBundle("bullets"), null,
                            I18NManager.getBundle("bullets_desc"), 180f)
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int,
                               toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
            }
        })
        // Dark grey used to tint the icons for empty slots.
        dimmedColor = Color(0.2f, 0.2f, 0.2f, 1f)
    }

    override fun act(delta: Float) {
        super.act(delta)
        updateSize()
    }

    fun updateSize() {

        nArrow = if (unit != null) unit!!.getArrows() else 0
        nMaxArrow = if (unit != null) unit!!.get(EStat.MaxArrows) else 0

        // Each extra slot adds 5 pixels: a maximum of 4 gives 22 + 15 = 37, and a maximum of 0
        // gives 17.
        width = 22f + 5 * (nMaxArrow - 1)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)

        // Slots are drawn from the highest index down, each 5 pixels right of the previous one;
        // with 2 arrows of 4, slots 3 and 2 are dimmed and 1 and 0 are white.
        for (i in nMaxArrow - 1 downTo 0) {
            if (i < nArrow)
                batch.color = Color.WHITE
            else
                batch.color = dimmedColor

            batch?.draw(region, x + 5 * i + 3, y + 3)

            // Restores white so that the batch colour does not tint whatever is drawn after this
            // actor.
            batch?.color = Color.WHITE

        }
    }
}
