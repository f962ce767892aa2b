/*
 * Heals around its holder at the start of every turn by running a mana-free heal_surrounding
 * ability at the given skill level from the unit's floor. It has no turn limit (duration -1), is
 * removed after battle and detaches when the holder dies; turnInitAction also skips units in the
 * DEAD state.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel

class HealNear(skillLevel: Int) : Perk() {
    override var name = "Heal Near"
    override var removeAfterBattle = true
    override var perkType: EPerkType = EPerkType.Active
    var ability: Ability = run {
        val abilityInfo = Global.assets.getAbilityInfo("heal_surrounding")
        val ability: Ability = Ability(abilityInfo, skillLevel)
        ability.manaFree = true
        ability
    }
    init {
        Global.cm.undoCounter = 0
        duration = -1
    }

    override fun onDead() {
        super.onDead()
        dettach()
    }

    override fun turnInitAction() {
        super.turnInitAction()
        (modelAttached as? UnitModel)?.let {
            if (it.state != EUnitState.DEAD)
                applyNearHeal()
        }
    }

    fun applyNearHeal() {
        val floor = (modelAttached as? UnitModel)?.floor() ?: return
        (modelAttached as? UnitModel)?.let {
            Global.cm.runAbility(ability, it, floor)
        }
    }
}
