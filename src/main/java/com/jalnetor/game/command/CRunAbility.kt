package com.jalnetor.game.command

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

/**
 * Runs an ability on the floor of the target, when nothing blocks the caster's way to it.
 */
class CRunAbility : Command {
    var ability: Ability
    var caster: UnitModel?

    var target: Model

    /**
     * Passed on unchanged to runAbilityIfRunnable; it defaults to true.
     */
    var derived: Boolean

    constructor(ability: Ability, caster: UnitModel?, target: Model, derived: Boolean = true) {
        this.ability = ability
        this.caster = caster
        this.target = target

        this.derived = derived
    }

    override var name = "Run ability"

    override val hasMotion = false

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        val floor = target.floor()

        val targetData = TargetData(ability)

        // Stays null when there is no caster or the target has no floor.
        var targetting: Model? = null
        if(caster is Model && floor != null){
            // The explicit cast is needed because the caster is a mutable property, which cannot
            // be smart-cast.
            targetting = TargetComputer.getTargetCollied(
                caster as Model,
                ability,
                floor,
                false,
                targetData
            )
        }

        // run only without caster or when the first hit lies on the target floor
        if(caster == null
            || targetting?.coord == floor?.coord)
            // The ability is always aimed at the floor, not at the target model itself.
            cm.runAbilityIfRunnable(ability, caster, floor, derived)
    }

    override fun reset() {
        TODO("Not yet implemented")
    }

}
