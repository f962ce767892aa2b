/*
 * Builds a card detail panel. Each setInfo call wipes the table and rebuilds a padded inner table
 * holding a localized title, a wrapped long description and a filler cell, and the ActionCard
 * overload only forwards the card's name.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager

class CardInfoTable : Table(Global.assets.uiSkin) {
    var nameLabel = BaseWindow.UnderlinedLabel("little_large", BaseWindow.EFontSize.Large)
    fun setInfo(card: CardGenerator.ActionCard){
        setInfo(card.name)
    }
    fun setInfo(cardName:String){
        // Dropping the old rows makes repeated calls replace the content instead of stacking it,
        // while nameLabel itself is reused.
        clear()
        val baseTable = Table(Global.assets.uiSkin)
        add(baseTable).pad(8f).expand().fill()
        val titleTable = Table(Global.assets.uiSkin)
        nameLabel.text = I18NManager.getCardName(cardName)
        titleTable.add(nameLabel).expandX().fillX().row()
        baseTable.add(titleTable).pad(5f).width(180f).row()
        val descLabel = Label(I18NManager.getCardDescLong(cardName), Global.assets.uiSkin)
        descLabel.wrap=true
        baseTable.add(descLabel).pad(5f).colspan(2).width(200f).row()
        baseTable.add(Table()).expand().fill()

    }
}
