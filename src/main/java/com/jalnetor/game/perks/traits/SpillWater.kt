/*
 * A trait perk that, once attached to a unit, sets that unit's deadAbility to the perk's own
 * mana-free spill_water Ability instance. Attaching it to a non-unit model does nothing beyond the
 * base Perk.
 */
package com.jalnetor.game.perks.traits

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class SpillWater : Perk() {
    override var name = "SpillWater"
    override var iconName = "water_spill"
    override var perkType = EPerkType.Trait

    var ability: Ability

    init {
        ability = Ability("spill_water")
        ability.manaFree = true
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        (modelAttached as? UnitModel)?.also { it.deadAbility = ability }
    }
}
