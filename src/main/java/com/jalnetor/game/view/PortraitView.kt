/*
 * Draws a portrait through a fixed view unit, passing in the layered view units of the selected
 * unit so the portrait matches that unit.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.UnitModel

class PortraitView : ViewUnitActor(Global.assets.viewUnitsMap["potrait_dl"], 0f, 0f, 0f) {

    var viewUnits: Array<ViewUnit?>? = null

    override fun draw(batch: Batch, parentAlpha: Float) {
        vu?.draw(batch, stateTime, dir, 0, x, y, 0f, viewUnits)
    }

    var unit: UnitModel? = null
        set(value) {
            field = value
            viewUnits = null
            value?.let {
                // Creates the unit's view on demand; a view that is not a UnitView leaves
                // viewUnits null.
                if (it.view == null) Global.vc.createView(it)
                viewUnits = (it.view as? UnitView)?.viewUnits
            }
        }
}
