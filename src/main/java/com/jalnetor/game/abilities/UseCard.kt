/*
 * Provides a single card ability that costs no AP and can be used during battle preparation.
 * Executing it opens the card-use window for the current party.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.UnitModel

object UseCard: StaticAbility() {
    init {
        info.name = "UseCard"
        info.iconName = "card_skill"
        info.usableOnPrepareBattle = true
        info.apCost = 0
    }

    /**
     * Only the party's cardUsable flag decides availability. Every skip and ignore flag is left
     * unused.
     */
    override fun isAvailable(
        owner: UnitModel?,
        skipAP: Boolean,
        skipMana: Boolean,
        skipCoolingTime: Boolean,
        skipCharge: Boolean,
        skipArrow: Boolean,
        showMessage: Boolean,
        skipRestriction: Boolean,
        ignoreMetaState: Boolean
    ): Boolean {
        // Falls back to the current party when there is no owner or the owner has no party. If
        // neither exists, the card is unavailable.
        val party = owner?.party ?: Global.mc.currentParty
        if (party != null && party.cardUsable)
            return true

        if(showMessage)
            MessageManager.showBigMessage(bundle("card_is_usable_only_once"), 2f)

        return false
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        // The window always takes the current party, even when selectedModel belongs to another
        // party.
        Windows.cardUseWindow.party = Global.mc.currentParty
        Windows.cardUseWindow.open()
    }
}
