/*
 * Draws the table's own background and children, then draws the ViewUnit frame chosen by viewIndex
 * at the table's center. It uses the table's transform, so the unit follows the table's position
 * and rotation.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.view.Dir

class ViewUnitTable() : Table() {
    var viewIndex = 0
    var vu: ViewUnit? = null
    var dir = Dir.DL

    constructor(name: String) : this() {
        setViewUnit(name)
    }

    fun setViewUnit(name: String) {
        vu = Global.assets.getVU(name)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        batch?.run {
            applyTransform(this, computeTransform())
            vu?.draw(this, 0f, Dir.DL, viewIndex, width / 2f, height / 2f, rotation)
            resetTransform(this)
        }
    }
}
