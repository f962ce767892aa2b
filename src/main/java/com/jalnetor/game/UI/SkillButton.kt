/*
 * Draws one ability slot as a scene2d button: a tinted backdrop, the ability icon, and overlay
 * numbers for charges, mana cost and cooldown, with an optional short name under it. Assigning
 * `ability` copies the icon, the delayed marker and some cost numbers into fields. `draw` reads
 * cooldown, charge and mana values from the ability again on every frame. Flags such as
 * `selected`, `available`, `weaponTypeAvailable` and `equipped` are set from outside and only
 * change how the next frame is painted.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getSimpleName
import com.jalnetor.game.managers.I18NManager

class SkillButton() : Button(Global.assets.uiSkin.get("outline_dark", ButtonStyle::class.java)) {
    var shortName: String = ""
    /**
     * Backdrop region stretched to the full button size in `draw`, tinted with `bckColor` when
     * `drawBack` is true.
     */
    var bck: TextureRegion? = Global.assets.getStatIcon("info_background")
    var drawBack: Boolean = true
    var bckColor: Color = Color(0.1f, 0.1f, 0.2f, 0.5f)

    var icon: TextureRegion? = null
    var typeIcon: TextureRegion? = null
    var equipped = false
    var selected = false
    var highlighted = false
    var cooling = false
    var coolingTime = 0
    var delayed = false
    var manaCost = 0
    var available = true
    var weaponTypeAvailable = true
    /**
     * When true, `draw` lifts the icon by 4 and the cost and cooldown numbers by 8 (see `dy`),
     * leaving room for the name text at the bottom.
     */
    var drawShortName = Global.isTouchOnlyHUD()
    var ability: Ability? = null
        set(value) {
            if (value != null) {
                icon = Global.assets.getIcon(value.info.iconName ?: "default")
                typeIcon = null
                if (value.info.delayed) {
                    typeIcon = Global.assets.getStatIcon("icon_delayed")
                    delayed = true
                } else {
                    delayed = false
                }
                manaCost = value.manaCost
                coolingTime = value.coolingTime
            } else {
                icon = null
                typeIcon = null
                cooling = false
                available = false
            }
            field = value
            updateShortName()
        }
    /**
     * The hot key is bound only when a `GameInput` is given; `keyPosition` is passed through to
     * `setHotKey`.
     */
    constructor(ability: Ability?, gameInput: GameInput? = null, keyPosition: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.TOP_LEFT_IN) : this() {
        this.ability = ability
        if (gameInput != null)
            setHotKey(gameInput, keyPosition)
    }
    fun updateShortName(){
        // The `!!` cannot fail here, since the branch runs only after `ability` was checked to be
        // non-null; a null result from `getSimpleName` becomes an empty string.
        shortName = if (ability != null) I18NManager.getAbName(ability?.name!!).getSimpleName() ?: "" else ""
    }

    override fun act(delta: Float) {
        super.act(delta)
        setBounds(x, y, width, height)
    }

    override fun getBackgroundDrawable(): Drawable {
        return when{
            // A selected slot keeps the style's `down` drawable, so it stays looking pressed
            // without being touched.
            selected -> style.down
            else -> super.getBackgroundDrawable()
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val pixelFont = Global.assets.pixelFont
        val pixelLargeFont = Global.assets.pixelLargeFont
        val font = Global.assets.font
        // These locals shadow the fields of the same names, so the numbers drawn come from the
        // live ability each frame, not from the values cached by the setter. With no ability,
        // every one of them is 0.
        val ability = ability
        val info = ability?.info
        val coolingTimeNeed = ability?.coolingTimeNeed ?: 0
        val coolingTime = ability?.coolingTime ?: info?.coolingTime(1) ?: 0
        val maxCharge = ability?.maxCharge ?: 0
        val manaCost = if (ability?.manaFree == true || ability == null) 0 else ability.manaCost
        val currentCharge = ability?.currentCharge ?: 0

        // For example, with the name shown, an icon on a 40-high button is drawn 4 higher than
        // when centred.
        val dy = if (drawShortName) 8f else 0f

        //bck
        if (drawBack) {
            batch.color = bckColor
            batch.draw(bck, x, y, width, height)
            batch.color = Color.WHITE
        }

        //cooldown
        if (coolingTimeNeed > 0) {
            batch.color = coolingColor
        }

        //icon
        batch.color = if (available) Color.WHITE else coolingColor
        // The icon is drawn at its own pixel size and centred in the button, not stretched.
        if (icon != null) batch.draw(icon, x + (width - icon!!.regionWidth) / 2, y + dy / 2 + (height - icon!!.regionHeight) / 2, icon!!.regionWidth.toFloat(), icon!!.regionHeight.toFloat())
        batch.color = Color.WHITE

        //super charge
        if (maxCharge > 0) {
            pixelFont.color = Color.GREEN
            // The right inset depends on the text width: a charge of 3 sits 6 in from the right
            // edge, 12 sits 10 in, and an empty charge draws "X" at 8 in.
            pixelFont.draw(batch, if (currentCharge > 0) currentCharge.toString() else "X", x + width - (if(currentCharge>0) (if(currentCharge < 10) 6f else 10f) else 8f), y + height - 2f)
            pixelFont.color = Color.WHITE
        }

        //mana cost
        pixelFont.color = Color.SKY
        // A mana cost is drawn only when it is above zero and the ability is not mana-free.
        if (ability?.manaFree != true && manaCost > 0) {
            pixelFont.draw(batch, manaCost.toString(), x + 3f, y + dy + 10f)
        }
        pixelFont.color = Color.WHITE

        //cooldown
        if (coolingTimeNeed > 0 && weaponTypeAvailable) {
            pixelLargeFont.color = Color.RED
            pixelLargeFont.draw(batch, coolingTimeNeed.toString(), x + width/2 - 2f, y + height/2 + 4f + dy)
            pixelLargeFont.color = Color.WHITE
        }
        else if (coolingTime > 0) {
            pixelFont.color = Color.RED
            pixelFont.draw(batch, coolingTime.toString(), x + width - 6f, y + 10f + dy)
            pixelFont.color = Color.WHITE
        }
        // If the weapon type is unavailable, a large red X takes the centre, and the
        // running-cooldown number above is suppressed.
        if (!weaponTypeAvailable) {
            pixelLargeFont.color = Color.RED
            pixelLargeFont.draw(batch, "X", x + width/2 - 2f, y + height/2 + 4f + dy)
            pixelLargeFont.color = Color.WHITE
        }

        //type icon
        batch.color = if (available && weaponTypeAvailable) Color.WHITE else coolingColor
        if (typeIcon != null) {
            // With hot keys shown, the type icon moves 14 to the right, keeping the top-left
            // corner clear.
            if (Settings.setting?.showHotKeys == true)
                batch.draw(typeIcon, x + 14f, y + height - typeIcon!!.regionHeight - 1)
            else
                batch.draw(typeIcon, x + 1f, y + height - typeIcon!!.regionHeight - 1f)
        }
        batch.color = Color.WHITE

        // The button's own style drawable is painted after the custom layers above, so it lies on
        // top of them.
        super.draw(batch, parentAlpha)

        if (equipped) {
            pixelFont.color = Color.YELLOW
            // The "equipped" caption sits above the button's top edge, outside its bounds.
            pixelFont.draw(batch, bundle("equipped"), x + 4f, y + height + 10f)
            pixelFont.color = Color.WHITE
        }

        if (drawShortName)
            // The name is centred across the button width on a single line, with no wrapping.
            font.draw(batch, shortName, x, y + 10f, 0, shortName.length, width, Align.center, false, "")
    }

    companion object {
        val coolingColor = Color(0.4f, 0.4f, 0.4f, 1f)
    }
}
