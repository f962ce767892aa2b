/*
 * A static ability that costs no AP and can be used while preparing for battle. Executing it
 * closes the pie menu through the base class, then moves the game state machine into BattleInit.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.model.UnitModel

object StartBattle : StaticAbility() {
    init {
        info.name = "StartBattle"
        info.iconName = "start_battle"
        info.shortName = "Map"
        info.usableOnPrepareBattle = true
        info.apCost = 0
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        Global.gsm?.currentState = BattleInit
    }
}
