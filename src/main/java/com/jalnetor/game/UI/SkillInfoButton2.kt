/*
 * Builds a flat list-row button for one skill: an optional index number, a 32-pixel icon and the
 * translated ability name, left to right in one table row. Rows line up because the name column is
 * sized from the given width.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.managers.I18NManager

class SkillInfoButton2(abilityInfo: SkillInfo, index: Int? = null, width: Float = 170f) : Button(Global.assets.uiSkin, "flat1") {
    var indexLabel: Label = Label("", Global.assets.uiSkin).apply { touchable = Touchable.disabled }
    /**
     * Long names are cut and end in "..", so a name can never widen the row.
     */
    var nameLabel: Label = Label("", Global.assets.uiSkin).apply { touchable = Touchable.disabled; setEllipsis("..") }
    var abilityInfo: SkillInfo? = abilityInfo
    var amount: Int? = null
    var perkName: String? = null
    var icon: TextureRegion? = Global.assets.getIcon(abilityInfo.iconName ?: "default")
    var image: Image = Image(icon)

    init {
        if (index != null) {
            // The index goes in a fresh label; the `indexLabel` field is not added to the row.
            add(Label(index.toString(), Global.assets.uiSkin)).padLeft(10f)
        }
        nameLabel.setText(I18NManager.getAbName(abilityInfo.name))
        add(image).size(32f).left()
        // The name column gets the total width minus 55: 170 gives 115.
        add(nameLabel).width(width - 55f).pad(5f).left()
    }

    override fun act(delta: Float) {
        super.act(delta)
        setBounds(x, y, width, height)
    }
}
