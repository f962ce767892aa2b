package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability, usable while preparing a battle, that opens the HUD pie menu for the selected
 * unit.
 */
object OpenSkillWheel : StaticAbility() {

    init{
        info.run{
            name = "Skill"
            iconName = "skill_wheel"
            shortName = "Skill"
            usableOnPrepareBattle = true
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        // Nothing opens without a unit; if the HUD or its pie menu is null, the call is skipped.
        if(selectedModel == null) return
        Global.hud?.pieMenu?.open(selectedModel, true)
    }
}
