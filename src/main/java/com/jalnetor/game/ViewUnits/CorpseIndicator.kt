/*
 * Groups a tinted backdrop, a unit portrait and a localized "corpse_of" label into one actor.
 * Children are added backdrop first and label last, so they draw in that order, with the label on
 * top. Each child is placed at a fixed offset and made untouchable so none of them takes input.
 * setUnit fills the portrait and the text, is called once from init, and can be called again to
 * show another unit.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.PortraitView
import com.jalnetor.game.view.ViewUnitActor

class CorpseIndicator(unit: UnitModel) : ViewUnitActor(null, -1f, -1f, -1f) {
    val label: Label = Label("", Global.assets.uiSkin)
    val potrait: PortraitView = PortraitView()
    val tintedTable: TintedTable = TintedTable()

    fun setUnit(unit: UnitModel) {
        val objDesc = I18NManager.getObjDesc("corpse_of", unit.nameToShow)
        potrait.unit = unit
        label.setText(objDesc)
    }

    init {
        addActor(tintedTable)
        addActor(potrait)
        addActor(label)
        // The 40 by 40 table is shifted left by 20, which centres it horizontally on the group's
        // origin.
        tintedTable.setPosition(-20f, 0f)
        tintedTable.setSize(40f, 40f)
        potrait.setPosition(0f, 20f)
        tintedTable.setTouchable(Touchable.disabled)
        label.setTouchable(Touchable.disabled)
        potrait.setTouchable(Touchable.disabled)
        setUnit(unit)
    }
}
