/*
 * Implements a clickable perk slot that draws its perk's icon centred over the table's own
 * drawing. Assigning perk also loads the icon, using "trait" when the perk has no iconName.
 * Hovering builds a tooltip to the right with an optional status-type line, the name and duration,
 * and the localized and extra descriptions. Clicking fills and opens the perk info window unless
 * Global.infoMode is on. The init block makes the table touchable and attaches the listener.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.Poisoned

class PerkTable: Table() {

    var perk: Perk? = null
        set(value) {
            // Assigning null leaves the previously loaded icon in place, so draw keeps showing it.
            if (value != null) icon = Global.assets.getPerkIcon(value.iconName ?: "trait")
            field = value
        }
    var icon: TextureRegion? = null

    var listener: ClickListener = object: ClickListener(){

        var thisButton = this@PerkTable
        override fun enter(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            fromActor: Actor?
        ) {
            super.enter(event, x, y, pointer, fromActor)

            perk?.let { perk ->
                val type = perk.statusEffectType
                // The type line is left empty when the status effect type is null or None.
                val name = if (type != null && type != Perk.EStatusEffectType.None)
                    I18NManager.getBundle("type") +
                        ": [GREEN]${type.getName()}[]  "
                else ""
                val sname = perk.getDurationText()

                // A CustomPerk has its own description appended after a blank line, and any
                // getInfo text follows on a new line.
                var desc = I18NManager.getPerkDesc(perk.name) + if (perk !is CustomPerk) "" else ("\n\n" +
                    perk.getPerkDescription())

                perk.getInfo()?.let {
                    desc += "\n$it"
                }

                // Poisoned perks show their base damage from info.amount between the name and the
                // duration text.
                val description = if (perk is Poisoned) {
                    I18NManager.getPerkName(perk.name) + "(${bundle("base_damage")}: ${perk.info?.amount})" + sname
                }
                else {
                    I18NManager.getPerkName(perk.name) + sname
                }

                TooltipManager.setTooltip(thisButton, description, name, desc, tooltipPos = TooltipManager.EPosition.Right)
            }
        }

        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean {
            // In info mode the touch is still consumed, by returning true, but the window is not
            // opened.
            if (Global.infoMode) return true
            // The level falls back to 1 when no perk is set.
            Windows.perkInfoWindow.level = perk?.level ?: 1
            Windows.perkInfoWindow.perk = perk
            Windows.perkInfoWindow.open()
            return true
        }

        override fun exit(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            toActor: Actor?
        ) {
            super.exit(event, x, y, pointer, toActor)
            TooltipManager.releaseTooltip()
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // The icon is drawn at its native size and centred; for example, a 64-wide table with a
        // 32-wide region offsets it by 16.
        icon?.let { icon ->
            batch.draw(icon, x + (width - icon.regionWidth) * 0.5f, y + (height - icon.regionHeight) * 0.5f)
        }
    }

    init {
        touchable = Touchable.enabled
        addListener()
    }

    fun addListener() {
        addListener(listener)
    }
}
