/*
 * Trait perk that cancels poisoning on the model it is attached to.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Model

class PoisonImmune : Perk() {
	override var name = "PoisonImmune"

    override var perkType: EPerkType = EPerkType.Trait
    override var statusEffectType = EStatusEffectType.None

    override fun onPerkAdded(perk: Perk?) {
        super.onPerkAdded(perk)
        // The check is by name, so any added perk named Poisoned is shown with this perk's
        // localized name and then removed.
        if (perk?.name == "Poisoned") {
            modelAttached?.showMessage(I18NManager.getPerkName(name))
            modelAttached?.removePerk(perk)
        }
    }
}
