/*
 * A button that draws a perk's icon centred on its background and the perk's localized short name
 * on top. Setting `perk` refreshes both values. The hover listener builds a tooltip from the perk:
 * a header with its status-effect type, and a title made of the name, the level when above 1, and
 * the duration text, plus a description. Leaving the button releases the tooltip, and a touch
 * opens the perk info window for that perk and level. None of this input handling is active until
 * `addListener()` attaches `listener`.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getSimpleName
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.Poisoned

class PerkButton : Button(Global.assets.uiSkin) {
    var perk: Perk? = null
        set(value) {
            // A null perk keeps the previous icon and only clears the short name. A perk whose
            // `iconName` is null gets the "trait" icon.
            if (value != null) {
                icon = Global.assets.getPerkIcon(value.iconName ?: "trait")
            }
            // The field must be stored before `updateShortName()`, because that method reads
            // `perk`.
            field = value
            updateShortName()
        }
    var icon: TextureRegion? = null
    var shortName: String? = null
    var drawShortName = true
    var listener: ClickListener = object : ClickListener() {
        // Inside the object expression `this` is the listener, so the outer button is captured
        // here to pass to the tooltip.
        var thisButton = this@PerkButton
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            super.enter(event, x, y, pointer, fromActor)
            perk?.also { p ->
                val statusEffectType = p.statusEffectType
                var header = ""
                var description = ""
                // The header stays empty when the perk has no type or its type is `None`.
                if (statusEffectType != null && statusEffectType != Perk.EStatusEffectType.None)
                    header += "${I18NManager.getBundle("type")}: [GREEN]${statusEffectType.getName()}[]  "
                val duration = p.getDurationText()
                description += I18NManager.getPerkDesc(p.name)
                if (p is CustomPerk) {
                    description += "\n\n${p.getPerkDescription()}"
                }
                var stacks = ""
                // For example, level 3 appends " 3" after the name, while level 1 appends nothing.
                if (p.level > 1) {
                    stacks = " " + p.level
                }
                p.getInfo()?.also {
                    description += '\n' + it
                }
                // Poisoned perks insert their base damage amount between the stack count and the
                // duration.
                val text = if (p is Poisoned) {
                    val amount = p.info?.amount
                    "${I18NManager.getPerkName(p.name)}" + stacks + "(${bundle("base_damage")}: $amount)" + duration
                } else {
                    I18NManager.getPerkName(p.name) + stacks + duration
                }
                TooltipManager.setTooltip(thisButton, text, header, description)
            }
        }

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            // In info mode the touch is still consumed, so it is not passed on, but no window
            // opens.
            if (Global.infoMode) return true
            // The level is set before the perk and falls back to 1 when there is no perk.
            Windows.perkInfoWindow.level = perk?.level ?: 1
            Windows.perkInfoWindow.perk = perk
            Windows.perkInfoWindow.open()
            return true
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
            super.exit(event, x, y, pointer, toActor)
            TooltipManager.releaseTooltip()
        }
    }

    fun updateShortName() {
        shortName = if (perk != null) {
            I18NManager.getPerkName(perk?.name ?: "").getSimpleName()
        } else {
            null
        }
    }

    /**
     * The class never calls this itself, so the owner must call it or the button shows no tooltip
     * and opens no window.
     */
    fun addListener() {
        addListener(listener)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // Copying the mutable properties into locals allows Kotlin smart casts from nullable to
        // non-null.
        val icon = icon
        val font = Global.assets.font
        if (icon != null) {
            // For example, with a button 32 wide and an icon region 16 wide, the icon is drawn 8
            // units in from the left.
            batch.draw(
                icon, x + (width - icon.regionWidth) * .5f,
                y + (height - icon.regionHeight) * .5f
            )
        }
        val shortName = shortName
        if (drawShortName && shortName != null) {
            // The whole string is laid out within the button width, centred and unwrapped, and cut
            // with ".." when it does not fit.
            font.draw(
                batch, shortName,
                x, y, 0, shortName.length, width,
                Align.center, false, ".."
            )
        }
    }
}
