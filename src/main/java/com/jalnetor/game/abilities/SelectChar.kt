package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability that makes the stored unit the selected model and switches the state machine
 * to ChooseAbilityState.
 */
open class SelectChar : StaticAbility() {
    init {
        info.run {
            name = "SelectChar"
            shortName = "Move"
            apCost = 0
        }
    }

    /**
     * Must be set before execute; if it is null, execute does nothing beyond the base step.
     */
    var unit: UnitModel? = null


    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        unit?.let {
            Global.mc.selectedModel = it
            Global.gsm?.currentState = ChooseAbilityState
        }
    }
}
