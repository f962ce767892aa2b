/*
 * Handles a touch on the add-member button of the skirmish party window. It charges 50 gold, adds
 * a newly generated unit and rebuilds the party view. When it can't do that, it shows the
 * not-enough-gold message instead, and that same message also covers a missing party or a failed
 * hasEnoughHire() check.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import ktx.actors.KtxInputListener

class AddMemberButtonTouchListener(private val actor: Actor, private val window: SkirmishPartyCompositionWindow): KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        val size = window.party?.members?.size
        // A null gold value counts as 0. Debug mode skips only the gold check, so the hire check
        // still applies there.
        if (window.party == null || window.party?.hasEnoughHire() == false ||
            !window.debugMode && (window.party?.gold?:0) < 50) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
        } else {
            if (!window.debugMode) window.party?.addGold(-50)
            window.party?.addMember(
                UnitGenerator.createUnit("Human/NoviceWarrior/1/Male")
            )
            window.setPartyWindow()
        }
        return true
    }
}
