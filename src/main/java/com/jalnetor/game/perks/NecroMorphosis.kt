/*
 * Passive perk that, when attached to a unit outside the Unholy category, saves the unit's race
 * name in raceNameStore and changes its race to EvilSpirit. Attaching to a model that is not a
 * unit stores Human instead. A unit already in Unholy keeps its race and raceNameStore keeps its
 * previous value.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class NecroMorphosis : Perk() {
    override var name: String = "NecroMorphosis"
    override var perkType: EPerkType = EPerkType.Passive
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.None

    var raceNameStore: String? = null

    override fun onAttached(model: Model) {
        super.onAttached(model)


        val isUnit = model is UnitModel
        val realUnit = (if (isUnit) model else null)

        if (realUnit != null) {
            if (!realUnit.isInCategory(EUnitCategory.Unholy)) {
                raceNameStore = realUnit.raceName
                realUnit.changeRace("EvilSpirit")
            }

        } else {

            raceNameStore = "Human"

        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)


        val isUnit = attached is UnitModel
        var realUnit = (if (isUnit) attached else null)
        if (realUnit != null) {
        }
    }
}
