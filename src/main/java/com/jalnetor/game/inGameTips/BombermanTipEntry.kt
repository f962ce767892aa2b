/*
 * Unit-class tip that pauses between models. For a unit whose Unstable perk has an ability, it
 * marks the unit, shows that ability as the skill and targets the unit.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.traits.Unstable

open class BombermanTipEntry(className: String, unit: UnitModel? = null) : UnitClassTipEntry(className, unit) {
    override var stopBetweenModels = true

    override fun showInfoForUnit(unit: UnitModel?) {
        // Nothing is shown if no perk named Unstable is found or the found perk is not an Unstable
        // instance.
        val perk = (unit?.findPerk { it.name == "Unstable" } as? Unstable)
        val ability = perk?.ability
        if (ability != null && unit != null) {
            setMarker(unit)
            setSkillToShow(unit, ability)
            setTarget(unit)
        }
    }

    override fun getFirstText(): String = I18NManager.getBundle("tip_Bomberman_text0")
}
