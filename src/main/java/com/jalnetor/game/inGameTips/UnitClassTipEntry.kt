/*
 * Tip for a unit class. A unit qualifies when its className equals checkName. The first title
 * joins the new_class_type label with the class's object name.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

open class UnitClassTipEntry(className: String, unit: UnitModel? = null) : UnitTipEntry(className, unit){

    override fun checkUnit(unit: UnitModel?): Boolean {
        return unit?.className == checkName
    }

    override fun showInfoForUnit(unit: UnitModel?) {
        super.showInfoForUnit(unit)
    }

    override fun getFirstTitle(): String {
        return "${bundle("new_class_type")}: ${I18NManager.getObjName(checkName)}"
    }

    override fun getFirstText(): String {
        val unitText = super.getFirstText()
        // If the parent returns an empty string, the text falls back to the class's object
        // description from I18NManager.
        if (unitText != "") return unitText
        return I18NManager.getObjDesc(checkName)
    }

}
