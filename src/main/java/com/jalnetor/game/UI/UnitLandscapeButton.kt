/*
 * A flat-styled button that summarises one unit. It shows a 26-pixel face on the left and, beside
 * it, the name and level on the top row, a 5-pixel HP bar, then the class or race name. Assigning
 * unitModel passes the unit to the face and HP tables and refreshes all three labels.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class UnitLandscapeButton : Button(Global.assets.uiSkin, "flat1") {
    var unitModel : UnitModel? = null
    set(value) {
        field = value
        faceTable.unit = value
        hpTable.unit = value
        nameLabel.setText(value?.unitName ?: "")
        lvlLabel.setText("LVL " + (value?.get(EStat.LVL)?.toString() ?: ""))
        infoLabel.setText(I18NManager.getObjName(value?.className ?: value?.raceName ?: ""))
    }
    var faceTable : UnitFaceTable = UnitFaceTable()
    var hpTable : UnitHPTable = UnitHPTable()
    /**
     * Disabled touch lets clicks reach the button, and long text is cut with "..".
     */
    var nameLabel : Label = Label("", Global.assets.uiSkin).also { it.touchable = Touchable.disabled; it.setEllipsis("..") }
    var lvlLabel : Label = Label("", Global.assets.uiSkin).also { it.touchable = Touchable.disabled; it.setEllipsis("..") }
    var infoLabel : Label = Label("", Global.assets.uiSkin).also { it.touchable = Touchable.disabled; it.setEllipsis("..") }

    init {
        add(faceTable).size(26f)
        Table().also {
            add(it).grow()
            it.add(nameLabel).grow().space(1f)
            it.add(lvlLabel).width(32f).left().space(1f).row()
            it.add(hpTable).colspan(2).grow().space(1f).height(5f).row()
            it.add(infoLabel).colspan(2).width(70f).left().space(1f).row()
        }
    }
}
