/*
 * A scene2d button that shows one skill slot: the ability icon, mana cost, charges and cooldown,
 * with tooltips on hover and windows on touch. Assigning abilitySlot passes the slot's ability to
 * the ability property, whose setter caches the icon, type icon, cost and delay flag. The slot
 * setter then recomputes the availability flags against the slot's unit. draw combines those
 * cached flags with live values read from the ability each frame, and update reassigns the slot so
 * both setters run again.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillSlot
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment

/**
 * Touch behaviour is chosen in this order: infoOnly first, then clickable, then a fallback that
 * still shows ability info.
 */
class SkillSlotPresenter(var clickable: Boolean = true, var infoOnly: Boolean = false) :
    Button(Global.assets.uiSkin.get("slot2", Button.ButtonStyle::class.java)) {
    var highlighted = false
    var icon: TextureRegion? = null
    var typeIcon: TextureRegion? = null
    var cooling = false
    var manaCost = 0
    var coolingTime = 0
    var delayed = false
    var available = true
    var equipped = false
    var selected = false
    var weaponTypeAvailable = true

    /** Set ability slot to display.
     */
    var abilitySlot: SkillSlot? = null
        set(value) {
            field = value
            // This runs the ability setter, which resets the flags to true for a null ability. The
            // two lines below then overwrite them, so an empty slot ends with weaponTypeAvailable
            // false.
            ability = value?.let { value.ability }
            // Availability is checked only in Battle or PrePareBattle; in any other meta state
            // every slot counts as available.
            if (Global.mc.metaState.equalsAmong(Environment.EMetaState.Battle, Environment.EMetaState.PrePareBattle)) {
                available = ability?.let { it.isAvailable(value?.let { value.unit }) } ?: false
            } else available = true
            weaponTypeAvailable = ability?.let { it.checkWeaponType(value?.let { it.unit }) } ?: false
        }

    /** Ability shown in the slot; setting it refreshes the icon, costs and flags.
     */
    var ability: Ability? = null
        set(value) {
            // Clearing typeIcon first stops a non-delayed ability from keeping the delayed icon
            // left by the previous one.
            typeIcon = null
            if (value != null) {
                // An ability with no icon name uses the "default" icon.
                icon = Global.assets.getIcon(value.info.iconName ?: "default")
                if (value.info.delayed) {
                    typeIcon = Global.assets.getStatIcon("icon_delayed")
                    delayed = true
                } else delayed = false
                // These values are copied once at assignment and change only when the ability is
                // assigned again, for example through update.
                manaCost = value.manaCost
                coolingTime = value.coolingTime
            } else {
                icon = null
                typeIcon = null
                cooling = false
                available = true
                weaponTypeAvailable = true
                manaCost = 0
                coolingTime = 0
                delayed = false
            }
            field = value
        }

    companion object {
        const val BUTTON_WIDTH = 45f
        const val BUTTON_HEIGHT = 45f
        /**
         * Half of the 45 by 45 button size.
         */
        const val BUTTON_CENTER_X = 22.5f
        const val BUTTON_CENTER_Y = 22.5f
    }

    init {
        // The child table grows to fill the whole button.
        add(TintedTable()).grow()
        this.setSize(BUTTON_WIDTH, BUTTON_HEIGHT)
        this.addListener(object : ClickListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                val ability = abilitySlot?.ability
                if (ability != null) {
                    // Stages at least 449 units tall get the text tooltip, 200 wide; shorter
                    // stages get the compact skill tooltip placed above the slot.
                    if (Global.ui_stage.height >= 449f) {
                        TooltipManager.setTooltip(
                            this@SkillSlotPresenter, ability.getNameToShow(),
                            ability.info.slotType.getName() + " " + ability.info.getWeaponTypeNeed(), ability.getDescAndDmgDesc(
                                Global.mc.selectedModel),
                            200f
                        )
                    } else {
                        // The non-null assertions rely on the null check made just above on the
                        // same slot's ability.
                        TooltipManager.setSkillTooltip(
                            this@SkillSlotPresenter, abilitySlot!!.ability!!, TooltipManager.EPosition.Upper,
                            Global.mc.selectedModel
                        )
                    }
                } else TooltipManager.setTooltip(
                    this@SkillSlotPresenter, I18NManager.getBundle("ability_slot"),
                    null, I18NManager.getBundle("ability_slot_desc")
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                // Leaving the button always clears whatever tooltip entering it set.
                TooltipManager.releaseTooltip()
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode the touch is consumed and nothing happens.
                if (Global.infoMode) return true
                if (infoOnly) {
                    if (abilitySlot?.ability != null) Windows.skillInfoWindow.setAndOpen(
                        abilitySlot?.ability, null, false, false, false,
                        false, abilitySlot?.unit
                    )
                } else if (clickable) {
                    // Outside battle, open the skill slot selection window.
                    if (Global.mc.metaState != Environment.EMetaState.Battle) {
                        // The selection window gets the unit and the slot before it is opened.
                        Windows.skillSlotSelectionWindow.unit = abilitySlot?.unit
                        Windows.skillSlotSelectionWindow.abilitySlot = abilitySlot
                        Windows.skillSlotSelectionWindow.open()
                    } else if (abilitySlot?.ability != null) {
                        // Desktop and Handheld HUD types get the full skill info window; other HUD
                        // types get the smaller tooltip window.
                        if (Settings.setting?.hudType.equalsAmong(SettingsElts.EHUDType.Desktop,
                                SettingsElts.EHUDType.Handheld
                            )
                        ) Windows.skillInfoWindow.setAndOpen(
                            abilitySlot?.ability, null, false, false, false,
                            false, abilitySlot?.unit
                        )
                        else Windows.tooltipWindow.open(abilitySlot?.ability, abilitySlot?.unit)
                    }
                } else if (abilitySlot?.ability != null) {
                    if (Settings.setting?.hudType.equalsAmong(SettingsElts.EHUDType.Desktop,
                            SettingsElts.EHUDType.Handheld
                        )
                    ) Windows.skillInfoWindow.setAndOpen(
                        abilitySlot?.ability, null, false, false, false,
                        false, abilitySlot?.unit
                    )
                    else Windows.tooltipWindow.open(abilitySlot?.ability, abilitySlot?.unit)
                }
                // Returning true claims the touch in every branch, including the ones that open
                // nothing.
                return true
            }
        })
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        val smallFont = Global.assets.pixelOutlinedFont
        val largeFont = Global.assets.pixelLargeFont
        val info = ability?.info
        // cool is the remaining cooldown and drives the large centre number; ct is the ability's
        // cooling time, which is shown small when no cooldown is running.
        val cool = if (ability != null) ability!!.coolingTimeNeed else 0
        val ct = if (ability != null) ability!!.coolingTime else if (info != null) info.coolingTime(1) else 0
        val mc = if (ability != null) ability!!.maxCharge else 0
        val mana = if (ability == null || ability!!.manaFree) 0 else ability!!.manaCost
        val charge = if (ability != null) ability!!.currentCharge else 0
        if (cool > 0)
            batch.color = SkillButton.coolingColor
        if (icon != null) {
            if (available && weaponTypeAvailable) {
                // Usable abilities are drawn twice: first through the outline shader, then plainly
                // on top once the shader is cleared, which leaves a light grey outline.
                ShaderLoader.setOutlineShader(
                    batch, 1024f, 1024f, 1f, Color.LIGHT_GRAY,
                    false
                )
                // The icon is 32 by 32 and centred: on a 45-wide button it starts at x + 22.5 - 16
                // = x + 6.5.
                batch.draw(
                    icon,
                    x + width / 2 - 16f, y + height / 2 - 16f,
                    32f, 32f
                )
                batch.shader = null
            }
            // Unusable abilities are drawn with the cooling tint instead of white.
            batch.color = if (available && weaponTypeAvailable) Color.WHITE else SkillButton.coolingColor
            batch.draw(
                icon,
                x + width / 2 - 16f, y + height / 2 - 16f,
                32f, 32f
            )
            batch.color = Color.WHITE
            if (!weaponTypeAvailable) {
                largeFont.color = Color.RED
                // A red X over the icon marks a weapon type the unit cannot use.
                largeFont.draw(batch, "X", x + width / 2 - 2, y + height / 2 + 4)
                largeFont.color = Color.WHITE
            }
        }
        batch.color = Color.WHITE
        if (mc > 0) {
            smallFont.color = Color.GREEN
            // Charges appear top-right with a width-dependent offset. The offset is 10 for the "X"
            // shown at zero charges, 8 when maxCharge is below 10, and 12 otherwise. For example,
            // maxCharge 12 with 3 charges is drawn at x + width - 12.
            smallFont.draw(
                batch,
                if (charge > 0) charge.toString() else "X",
                x + width - if (charge <= 0) 10f else if (mc < 10) 8f else 12f,
                y + height - 4
            )
            smallFont.color = Color.WHITE
        }
        smallFont.color = Color.SKY
        // Mana is drawn bottom-left in sky blue only for abilities that are not mana free and cost
        // more than zero.
        if (ability != null && !ability!!.manaFree && mana > 0) smallFont.draw(batch, mana.toString(), x + 5f, y + 10f)
        smallFont.color = Color.WHITE
        // When the weapon type is unavailable the red X takes the centre, so the remaining
        // cooldown falls through to the small bottom-right cooling time.
        if (cool > 0 && weaponTypeAvailable) {
            largeFont.color = Color.RED
            largeFont.draw(batch, cool.toString(), x + width / 2 - 2, y + height / 2 + 4)
            largeFont.color = Color.WHITE
        } else if (ct > 0) {
            smallFont.color = Color.RED
            smallFont.draw(batch, ct.toString(), x + width - 8, y + 10)
            smallFont.color = Color.WHITE
        }
        batch.color = Color.WHITE
    }

    fun update() {
        // Assigning the slot to itself reruns both setters, which re-reads the ability and
        // recomputes the flags.
        abilitySlot = abilitySlot
    }
}
