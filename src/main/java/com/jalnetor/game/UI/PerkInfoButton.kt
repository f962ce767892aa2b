/*
 * A flat-styled button row showing an optional index, a 12-unit perk icon and a localized perk
 * name, with a gold price appended on demand. The icon and name come from `perkInfo` when it is
 * given; otherwise they come from a perk that `PerkGenerator` builds from `perkName`.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat

open class PerkInfoButton(var perkInfo: CustomPerk.PerkInfo?, perkName: String? = null, index: Int? = null) :
    Button(Global.assets.uiSkin, "flat1") {
    /**
     * The first assignment appends `statTable` to the row, and later assignments only refresh its
     * gold value.
     */
    var price = 0
        set(value) {
            field = value
            statTable.stat = EStat.Gold
            statTable.digit = value
            statTable.update()
            // Checking the parent keeps repeated price changes from adding the table twice.
            if (statTable.parent == null) {
                add(statTable)
            }
        }
    var icon: TextureRegion? = null
    var amount: Int? = null
    var perkName: String? = null
    var image: Image
    var statTable = SmallStatTable()
    var indexLabel = Label("", Global.assets.uiSkin).apply {
        touchable = Touchable.disabled
        setEllipsis("..")
    }
    var nameLabel = Label("", Global.assets.uiSkin).apply {
        touchable = Touchable.disabled
        setEllipsis("..")
    }

    init {
        if (index != null) {
            add(Label(index.toString(), Global.assets.uiSkin)).padLeft(10f).padRight(10f)
        }
        if (perkInfo != null) {
            // Uses the info's own icon name, falling back to its default icon name.
            icon = Global.assets.getPerkIcon(perkInfo!!.iconName ?: perkInfo!!.defaultIconName)
            nameLabel.setText(I18NManager.getPerkName(perkInfo!!.perkName ?: ""))
        } else if (perkName != null) {
            val newPerk = PerkGenerator.createPerk(perkName)
            // When no perk can be built, the icon stays null and the name is empty, but the image
            // cell is still added.
            if (newPerk != null) {
                // A generated icon name of "trait" counts as no specific icon, so the default icon
                // is used instead.
                icon = Global.assets.getPerkIcon(if (newPerk.iconName != "trait") newPerk.iconName else newPerk.defaultIconName)
                nameLabel.setText(I18NManager.getPerkName(perkName))
            }
        }
        image = Image(icon)
        image.touchable = Touchable.disabled
        nameLabel.touchable = Touchable.disabled
        statTable.touchable = Touchable.disabled
        add(image).size(12f)
        // The name label is fixed at 110 wide and ends in ".." when the text is longer.
        add(nameLabel).width(110f).pad(5f).left()
    }

    override fun act(delta: Float) {
        super.act(delta)
        setBounds(x, y, width, height)
    }
}
