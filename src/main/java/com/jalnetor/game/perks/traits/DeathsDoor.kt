/*
 * A trait perk whose only behavior beyond the base Perk is showing its localized perk name over
 * the model it is attached to.
 */
package com.jalnetor.game.perks.traits

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk

class DeathsDoor : Perk() {
    override var name = "DeathsDoor"
    override var perkType = EPerkType.Trait
    override var iconName = "deaths_door"

    override fun onAttached(model: Model) {
        super.onAttached(model)
        model.showMessage(I18NManager.getPerkName(name))
    }
}
