/*
 * Presents a trap object tip for room units whose name equals checkName, pausing between each one.
 * For each object, the active party unit is paired with a debug activate ability and the object is
 * set as its target. The first page's title and text are built from localized trap strings plus
 * the object's name and description.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

open class ExplosiveTipEntry(objName: String, unit: UnitModel? = null): ObjTipEntry(objName, unit) {

    override var unitFindType = EUnitFindType.FromRoom

    override var stopBetweenModels = true

    var activate = Ability("activate_debug")

    override fun checkUnit(unit: UnitModel?): Boolean {
        return unit?.name == checkName
    }

    override fun showInfoForUnit(unit: UnitModel?) {

        super.showInfoForUnit(unit)

        val activeUnit = playerParty?.activeUnit
        // The skill and target are set only when both the unit and an active party member exist.
        if (unit != null && activeUnit != null) {

            setSkillToShow(activeUnit, activate)

            setTarget(unit)

        }
    }

    override fun clearInfoForUnit(unit: UnitModel?) {
        super.clearInfoForUnit(unit)

        // Removes the markers and range drawn for this object so they do not carry over to the
        // next one.
        clearMarkers()
        clearRange()
    }

    override fun getFirstTitle(): String {
        return I18NManager.getBundle("new_trap_obj") + ": " + I18NManager.getObjName(checkName)
    }

    override fun getFirstText(): String {
        val id = I18NManager.getObjName(checkName)
        return I18NManager.getBundle("tip_trap_obj_general_text0", id) + " :\n\n" + I18NManager.getObjDesc(checkName)
    }
}
