/*
 * Rolls a dice for the caster when the perk is attached, shows the resulting multiplier as a
 * percentage message after a short delay, and then, before each act, scales every stat change's
 * amounts by that same multiplier. The roll is kept in diceRoll, so onAttached has to run before
 * beforeAct has any effect other than zeroing.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.ActorView
import ktx.actors.then

class AmplifyingDice : Perk() {
    override var name = "AmplifyingDice"
    override var perkType = EPerkType.Trait
    /**
     * Stays -1 until onAttached rolls for a UnitModel caster; -1 counts as below 3, so beforeAct
     * then zeroes every amount.
     */
    var diceRoll = -1
    override var oneForModel = true

    override fun onAttached(model: Model) {
        super.onAttached(model)
        caster.let {
            if (it is UnitModel) {
                // The roll is made for the caster, not for the model the perk is attached to;
                // nothing is rolled when the caster is not a UnitModel.
                diceRoll = Randomizer.static.rollADice(it, true, 1, 2)
                // Rolls below 3 nullify the effect, higher rolls amplify it by half the roll
                val mult = if (diceRoll < 3) 0f else diceRoll / 2f
                (model.view as? ActorView)?.let {
                    // Queued on the view so the message appears 1.1 seconds later; a roll of 4
                    // shows "200%!!".
                    it.addAction(
                            Actions.delay(1.1f).then(
                                    ExtActions.execute {
                                        model.showMessage("${(mult * 100).toInt()}%!!")
                                    }
                            )
                    )
                }
            }
        }
    }

    override fun beforeAct(target: Model?, floor: FloorModel?, info: StatChangeInfo, forInform: Boolean) {
        super.beforeAct(target, floor, info, forInform)
        if (modelAttached is UnitModel) {
            // Worked example: a roll of 3 gives 1.5, so an amount of 5 becomes 7, because 7.5 is
            // truncated by toInt.
            val mult = if (diceRoll < 3) 0f else diceRoll / 2f
            info.amount = (info.amount * mult).toInt()
            info.amountMax = (info.amountMax * mult).toInt()
            info.amountPercent = (info.amountPercent * mult).toInt()
        }
    }
}
