package com.jalnetor.game.abilities

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability, usable while preparing a battle, that opens the AI strategy window for the
 * selected unit.
 */
object OpenAIStrategy : StaticAbility() {
    init {
        info.run {
            name = "open_ai_strategy"
            iconName = "ai"
            usableOnPrepareBattle = true
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        // The unit is assigned before open() is called.
        Windows.aIStrategyWindow.unit = selectedModel
        Windows.aIStrategyWindow.open()
    }
}
