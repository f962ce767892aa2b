/*
 * Charges the holder's party 50 gold at each battle start and detaches after five payments. If the
 * party has under 50 gold, the unit instead gets a Silence with no end (duration -1).
 */
package com.jalnetor.game.perks

import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.statusEffects.magNerfs.Silence

class Greedy : Perk() {
    override var name = "Greedy"
    override var perkType: EPerkType = EPerkType.Active
    override var statusEffectType: EStatusEffectType = EStatusEffectType.None

    var n = 0


    override fun onBattleInit() {
        super.onBattleInit()
        val myUnit = modelAttached as? UnitModel
        myUnit?.party?.let {
            if (it.gold < 50) {
                myUnit.addPerk(Silence().apply{duration = -1})

            } else {
                it.gold = it.gold - 50
                if (++n >= 5)
                    dettach()
            }
        }
    }
}
