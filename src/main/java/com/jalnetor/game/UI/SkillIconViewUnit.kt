/*
 * Draws a skill's icon on top of a shared icon backdrop, as a view unit named after the ability.
 * The constructor looks up the skill info by that name and loads the icon. Assigning `abilityInfo`
 * swaps the icon and recomputes `shortName`.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.getStringLengthOf
import com.jalnetor.game.view.Dir

class SkillIconViewUnit(abName: String) : ViewUnit(abName, 16f, -20f, 40f, 40f, 0f, 0f, 0f) {
    var abilityInfo: SkillInfo? = null
        set(value) {
            if(value != null){
                icon = Global.assets.getIcon(value.iconName ?: "default")
            }
            field = value
            updateShortName()
        }
    var shortName = ""
    var icon: TextureRegion? = null
    var iconBack = Global.assets.getIcon("icon_back")

    init {
        abilityInfo = Global.assets.getAbilityInfo(abName)
        icon = Global.assets.getIcon(abilityInfo?.iconName ?: "default")
        updateShortName()
        continuous = true
    }

    fun updateShortName(){
        // The short name is passed through `getStringLengthOf(12)`; a skill without a short name
        // gets an empty string.
        shortName = if (abilityInfo?.shortName != null) abilityInfo?.shortName!!.getStringLengthOf(12) else ""
    }

    /**
     * Both overloads draw the same thing and ignore direction, rotation, scale and colours. The
     * backdrop sits at a fixed offset from (x, y), and the icon is offset by the unit's anchor.
     */
    override fun draw(
        batch: Batch, stateTime: Float, dir: Dir, viewIndex: Int, x: Float, y: Float, rot: Float, viewUnits: Array<ViewUnit?>?, colors: Array<Color?>?) {
        batch.draw(iconBack, x - 27, y + 10)
        batch.draw(icon, x - anchorX, y - anchorY)
    }
    override fun draw(
        batch: Batch, stateTime: Float, dir: Dir, viewIndex: Int, x: Float, y: Float, scaleX: Float, scaleY: Float, rot: Float, viewUnits: Array<ViewUnit?>?, colors: Array<Color?>?) {
        batch.draw(iconBack, x - 27, y + 10)
        batch.draw(icon, x - anchorX, y - anchorY)
    }
}
