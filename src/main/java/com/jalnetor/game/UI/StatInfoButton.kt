/*
 * Shows a stat as a flat button: an optional index number, the stat's image and its name, laid out
 * in one row. The image and name label are made untouchable so presses reach the button itself.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.stats.EStat

class StatInfoButton(statType: EStat, index: Int? = null) : Button(Global.assets.uiSkin, "flat1") {
    var statImage = StatTable.StatImage()
    var indexLabel = Label("", Global.assets.uiSkin).apply { this.touchable = Touchable.disabled }
    var nameLabel: Label = Label("", Global.assets.uiSkin).apply { this.touchable = Touchable.disabled; this.setEllipsis("..") }
    var statType: EStat? = statType
    var amount: Int? = null
    var perkName: String? = null

    init {
        index?.let { add(Label(it.toString(), Global.assets.uiSkin)).padLeft(10f).padRight(10f) }

        statImage.setStat(statType, null)
        nameLabel.setText(statType.getName())
        statImage.touchable = Touchable.disabled
        nameLabel.touchable = Touchable.disabled
        add(statImage).size(20f)
        // The name is held to 95 pixels wide and cut with ".." when longer.
        add(nameLabel).width(95f).pad(5f).expandX().left()
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Re-applies the button's current position and size after each act.
        setBounds(x, y, width, height)
    }
}
