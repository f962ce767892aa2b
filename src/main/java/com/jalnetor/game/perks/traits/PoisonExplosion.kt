/*
 * A trait perk that shows a rotating green aura6 bottom effect. Once it is attached to a unit, it
 * sets that unit's deadAbility to a mana-free poison_trap ability.
 */
package com.jalnetor.game.perks.traits

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class PoisonExplosion : Perk() {
    override var name = "PoisonExplosion"
    override var iconName = "poison_explosion"
    override var perkType = EPerkType.Trait
    override var importanceLevel = 3

    var ability: Ability

    init {
        bottomEffectInfo = BottomEffectModel.BottomEffectInfo().apply {
            vuName = "aura6"
            color = Color.GREEN
            rotate = true
        }

        // Each perk builds one Ability and hands that same instance to the unit as its
        // deadAbility, so any change to it reaches that unit.
        ability = Ability("poison_trap")
        ability.manaFree = true
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        (modelAttached as? UnitModel)?.also { it.deadAbility = ability }
    }
}
