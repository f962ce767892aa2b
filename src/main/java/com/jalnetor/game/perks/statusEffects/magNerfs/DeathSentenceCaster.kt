/*
 * Companion perk kept on the caster of a DeathSentence. When onHit reports an attack with an
 * amount above zero, it detaches the linked sentence first and then itself. Hits that are not
 * attacks, or that have amount zero, leave both perks in place.
 */
package com.jalnetor.game.perks.statusEffects.magNerfs

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk

class DeathSentenceCaster: Perk() {
    var deathSentencePerk: DeathSentence? = null

    override var name     = "DeathSentenceCaster"
    override var removeAfterBattle     = true
    override var perkType:         EPerkType         = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo,
                       forInform: Boolean, targetData : TargetData?
    ) {
        super.onHit(caster, target, floor, info, forInform, targetData)
        // For example, an attack with amount 12 ends the sentence, while an attack with amount 0
        // does not.
        if(info.isAttack() && info.amount > 0){
            // a damaging attack ends both the sentence and this perk
            this.deathSentencePerk?.dettach()

            this.dettach()
        }
    }
}
