/*
 * Has the model's unit pick the item held in the command manager's temporary slot from the unit's
 * PlayingCardDeck perk, without any motion.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.PlayingCardDeck

class CPickCard(var model: Model) : Command() {
    override val hasMotion = false

    override fun applyModelChange(mc: ModelController, cm : CommandManager) {
        super.applyModelChange(mc, cm)
        val p = model.unit()
        if (p != null) {
            // With no unit or no deck perk, nothing happens. A missing slot or item is passed to
            // pickCard as null.
            val deck = p.findPerk { it is PlayingCardDeck } as? PlayingCardDeck
            deck?.pickCard(cm.tempSlot?.itemModel)
        }
    }

    override var name = "PickCard"
    override fun reset() {}
}
