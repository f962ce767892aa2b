/*
 * Fills a panel with one building's localized name, portrait and description. setInfo clears and
 * rebuilds the layout on every call, but it reuses the same three widgets, so it can be called
 * again and again for different buildings.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

class BuildingInfoTable : TintedTable() {
    var nameLabel: BaseWindow.UnderlinedLabel =
        BaseWindow.UnderlinedLabel("", BaseWindow.EFontSize.Large)
    var potraitTable: PotraitTable =
        PotraitTable()
    val contentLabel = Label("", Global.assets.uiSkin)

    /**
     * A maxBuildingN of zero or below, including the default -1, leaves out the limit line. For 3,
     * the text gains a new line holding the localized maxN label and ": 3" in parentheses.
     */
    fun setInfo(building: UnitModel, maxBuildingN: Int = -1) {
        this.clear()

        val table = Table(Global.assets.uiSkin)
        this.add(table).pad(8f).expand().top()

        var nameTable = Table(Global.assets.uiSkin)
        val contentText = I18NManager.getObjDesc(building.name) + if (maxBuildingN > 0) "\n(" + bundle("maxN") + ": " + maxBuildingN + ")" else ""
        val objName = I18NManager.getObjName(building.name)

        nameLabel.text = objName
        nameTable.add(nameLabel).left().row()
        table.add(nameTable).pad(5f).width(180f).row()
        table.add(potraitTable).size(120f).row()
        potraitTable.unitModel = building
        contentLabel.setText(contentText)
        table.add(contentLabel).left().pad(5f).colspan(2).width(170f).row()
        contentLabel.setWrap(true)
    }
}
