/*
 * A built-in ability that costs no AP; it runs the base execute step and then passes control to
 * ChooseAbilityState.interact().
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.model.UnitModel

object Interact : StaticAbility() {

    init{
        info.run{
            name = "Interact"
            iconName = "interact"
            shortName = "Interact"
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        ChooseAbilityState.interact()
    }
}
