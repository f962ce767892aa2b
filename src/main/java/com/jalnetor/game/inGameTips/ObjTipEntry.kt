/*
 * Describes a room object. Units found from the room qualify when their name equals checkName. The
 * first title and text are the localized object name and description for that name.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

open class ObjTipEntry(objName: String, unit: UnitModel? = null) : UnitTipEntry(objName,unit) {
    override var unitFindType = EUnitFindType.FromRoom
    override fun checkUnit(unit: UnitModel?): Boolean {
        // A null unit yields a null name, which matches only if checkName is null.
        return unit?.name == checkName
    }
    override fun showInfoForUnit(unit: UnitModel?) {
        super.showInfoForUnit(unit)
    }
    override fun getFirstTitle(): String {
        return I18NManager.getObjName(checkName)
    }
    override fun getFirstText(): String {
        return I18NManager.getObjDesc(checkName)
    }
}
