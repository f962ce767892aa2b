/*
 * Draws an ability as an icon button inside a Group. Assigning ability loads its icon, a
 * delayed-type icon and names, and draw renders them each frame from the ability's current charge,
 * mana and cooldown values. draw works in layers: an outline pass when the button is usable, the
 * plain icon tinted by availability, then the charge, mana and cooldown numbers, a red X when the
 * weapon type doesn't fit, the type icon, the short name, and finally child actors such as the hot
 * key label. Most steps reset the batch or font colour to white afterwards so later layers start
 * untinted.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.getSimpleName
import com.jalnetor.game.managers.I18NManager

open class PieSkillButton: Group {
    var ability: Ability? = null
        set(value) {
            field = value
            typeIcon = null
            icon = null
            skillName = null
            value?.let {
                // Abilities without an icon name fall back to the icon named default.
                icon = Global.assets.getIcon(it.info.iconName?: "default")
                if (it.info.delayed)
                    typeIcon = Global.assets.getStatIcon("icon_delayed")
                skillName = it.getNameToShow()
            }
            updateShortName()
        }

    fun updateShortName(){
        ability?.let {
            // Empty when there is no ability, or when the simple name of the translated ability
            // name is null.
            shortName = I18NManager.getAbName(it.name).getSimpleName()?:""
        } ?: run {
            shortName = ""
        }
    }

    var available: Boolean = true
    var weaponTypeAvailable: Boolean = true
    var skillName: String? = null
    var desc: String? = null
    var highlighted: Boolean = false
    var icon: TextureRegion? = null
    var typeIcon: TextureRegion? = null
    var vu: ViewUnit? = null
    var cooling = false

    val largeFont = Global.assets.largeFont
    var shortName = ""
    var drawShortName = true

    constructor(
        ability: Ability?,
        gameInput: GameInput? = null
    ):this(){
        this.ability = ability
        // The hot key label is attached only when an input is given, in the top-left corner inside
        // the button. draw moves the type icon right when hot keys are shown so the two don't
        // overlap.
        gameInput?.let {
            setHotKey(it, HotKeyActor.EKeyPosition.TOP_LEFT_IN)
        }
    }
    constructor():super(){ }

    override fun act(delta: Float) {
        super.act(delta)
        setBounds(x, y, width, height);
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val pixelOutlinedFont = Global.assets.pixelOutlinedFont
        val pixelLargeFont = Global.assets.pixelLargeFont
        val info= ability?.info

        val coolingTimeNeed= ability?.coolingTimeNeed?:0
        // Falls back to info.coolingTime(1) when ability?.coolingTime is null, then to 0.
        val coolingTime= ability?.coolingTime?:info?.coolingTime(1)?:0
        val maxCharge= ability?.maxCharge?:0
        // Mana counts only when manaFree is explicitly false; a null ability also gives 0.
        val mana= if( ability?.manaFree == false) ability?.manaCost?:0 else 0
        val availableCharge= ability?.currentCharge?:0

        val infoFont = Global.assets.infoFont

        // This tint affects the outline pass below, darkening it while the ability still needs
        // cooling time. The plain icon gets its own colour at the next assignment.
        if (coolingTimeNeed > 0)
            batch.color = coolingColor

        if (available && weaponTypeAvailable) {
            val color = if (highlighted) Color.YELLOW else Color.LIGHT_GRAY
            // The centred icon is drawn once with the outline shader, yellow when highlighted and
            // light grey otherwise, then drawn again plain on top. Centring example: a 24-pixel
            // icon in a 32-pixel button starts 4 pixels in.
            ShaderLoader.setOutlineShader(batch, 1024f, 1024f, 1f, color, false)
            icon?.let {
                batch.draw(
                    it,
                    x + (width - it.regionWidth)/2, y + (height - it.regionHeight)/2,
                    it.regionWidth.toFloat(),
                    it.regionHeight.toFloat()
                )
            }
            batch.shader = null
        }
        batch.color = if (available ) Color.WHITE else coolingColor
        icon?.let {
            batch.draw(
                it,
                x + (width - it.regionWidth)/2, y + (height - it.regionHeight)/2,
                it.regionWidth.toFloat(),
                it.regionHeight.toFloat()
            )
        }
        batch.color = Color.WHITE

        if (maxCharge > 0) {
            pixelOutlinedFont.color = Color.GREEN
            pixelOutlinedFont.draw(
                batch,
                if (availableCharge > 0) availableCharge.toString() else "X",
                x + width - ( if (availableCharge <= 0) 8f else if (availableCharge < 10) 6f else 10f),
                y + height - 2
            )
            pixelOutlinedFont.color = Color.WHITE
        }

        pixelOutlinedFont.color = Color.SKY
        if (ability?.manaFree == false && mana > 0) {
            pixelOutlinedFont.draw(batch, mana.toString(), x + 3, y + 10)
        }
        pixelOutlinedFont.color = Color.WHITE

        // A remaining cooldown is shown large and centred. Otherwise the base cooldown, if any, is
        // shown small in the bottom-right corner. When the weapon type doesn't fit, the centre is
        // taken by the X below, so this falls to the else branch and only the base cooldown
        // appears.
        if (coolingTimeNeed > 0 && weaponTypeAvailable) {
            pixelLargeFont.color = Color.RED
            pixelLargeFont.draw(
                batch,
                coolingTimeNeed.toString(),
                x + width/2 -2, y + height/2 + 4
            )
            pixelLargeFont.color = Color.WHITE
        } else {
            if (coolingTime > 0) {
                pixelOutlinedFont.color = Color.RED
                pixelOutlinedFont.draw(
                    batch,
                    coolingTime.toString(),
                    x + width - 6,
                    y + 10
                )
                pixelOutlinedFont.color = Color.WHITE
            }
        }
        if (!weaponTypeAvailable) {
            pixelLargeFont.color = Color.RED
            pixelLargeFont.draw(
                batch,
                "X",
                x + width/2 -2, y + height/2 + 4
            )
            pixelLargeFont.color = Color.WHITE

        }
        // Tints the type icon with SkillButton's cooling colour unless the button is both
        // available and the weapon type fits.
        batch.color = if (available && weaponTypeAvailable) Color.WHITE else SkillButton.coolingColor


        typeIcon?.also {
            // leave room for the hot key label in the top left corner
            if (Settings.setting?.showHotKeys == true) {
                batch.draw(
                    it,
                    x + 14,
                    y + height - it.regionHeight - 1
                )
            } else {
                batch.draw(
                    it,
                    x + 1,
                    y + height - it.regionHeight - 1
                )
            }
        }
        batch.color = Color.WHITE
        if (drawShortName) {
            // Centred across the full width without wrapping. The empty truncate string cuts text
            // that is too wide and adds no suffix.
            infoFont.draw(
                batch,
                shortName,
                x,
                y + 2,
                0,
                shortName.length,
                width,
                Align.center,
                false,
                ""
            )

            infoFont.color = Color.WHITE
        }

        // Children, such as the hot key label, are drawn last so they stay above the icon and
        // numbers.
        super.draw(batch, parentAlpha)
    }

    companion object {
        /**
         * Near-black tint for icons of abilities that are unavailable or still cooling.
         */
        val coolingColor  = Color(0.1f, 0.1f, 0.1f, 1f)

    }
}
