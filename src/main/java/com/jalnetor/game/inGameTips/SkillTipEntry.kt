/*
 * Tip for one named skill. A unit qualifies when its inventory finds a skill by checkName. Showing
 * a unit marks it, passes the skill to setSkillToShow and may target a floor tile, while clearing
 * a unit only clears the range. The first page shows the new_skill_type label with the skill's
 * name, and the skill description as its text.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

open class SkillTipEntry(skillName: String, unit: UnitModel? = null) : UnitTipEntry(skillName, unit) {

    override var stopBetweenModels = true

    override fun checkUnit(unit: UnitModel?) : Boolean {
        // A null unit or inventory gives false through the safe calls.
        return unit?.inventory?.findSkill(checkName) != null
    }

    override fun showInfoForUnit(unit: UnitModel?) {
        if (unit != null) {
            setMarker(unit)

            val ability = unit.inventory?.findSkill(checkName)

            if (ability != null){
                setSkillToShow(unit, ability)

                // targetData is read only after setSkillToShow. From the target-flagged range
                // entries, maxElement picks one by distance, and it is used only if its model is a
                // FloorModel.
                val tile = targetData?.rangeList?.filter { it.isTarget }?.maxElement { it.distance.toDouble() }?.model as? FloorModel
                if (tile != null) {
                    setTarget(tile)
                }
            }
        }
    }

    override fun clearInfoForUnit(unit: UnitModel?) {
        clearRange()
    }

    override fun getFirstTitle(): String {
        return "${bundle("new_skill_type")} : ${I18NManager.getAbName(checkName)}"
    }

    override fun getFirstText(): String {
        return I18NManager.getAbDesc(checkName)
    }

}
