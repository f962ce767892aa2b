/*
 * Base for abilities built on a fresh SkillInfo; executing one closes the HUD pie menu.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.model.UnitModel

abstract class StaticAbility : Ability(SkillInfo()) {

    open fun execute(selectedModel: UnitModel?) {
        Global.hud?.pieMenu?.close()
    }
}
