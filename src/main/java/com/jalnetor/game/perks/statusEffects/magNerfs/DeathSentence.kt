/*
 * Marks a non-leader unit for death. If the sentence outlasts its duration, detaching deals dark
 * damage equal to 100% of the unit's max HP. On attach, a party leader drops the perk at once. Any
 * other unit gets a DeathSentenceCaster perk, linked back to this one, added to the caster. Every
 * detach also detaches that linked caster perk. Damage depends only on turnAfterAttached exceeding
 * duration, so an early detach does no harm.
 */
package com.jalnetor.game.perks.statusEffects.magNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class DeathSentence: Perk() {
    /**
     * Damage template: amountPercent 100 relative to max HP takes the target's whole max HP, and
     * accuracy 300 is passed along with it.
     */
    var dmgInfo = StatChangeInfo().apply {
        statChangeType = EStatChangeType.Damaging
        amountType     = AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP
        dmgType        = EDmgType.Dark
        amountPercent  = 100
        accuracy       = 300
    }
    var casterPerk: DeathSentenceCaster? = null

    override var name     = "DeathSentence"
    override var removeAfterBattle     = true
    override var perkType:         EPerkType         = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    init{
        duration = 2
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        val unit = model as? UnitModel
        if(unit?.party != null){
            val leader = unit.party?.leader
            if(leader == unit){ // a party leader cannot be sentenced - drop the perk immediately
                // Returning here stops the effect and the caster-side perk from being created for
                // a leader.
                dettach()
                return
            }
        }

        (modelAttached as? UnitModel)?.let { model ->
            if(Global.mc.metaState == Environment.EMetaState.Battle)
                Global.cm.runCommands(
                        CShowEffect("death_door_effect", model, this,
                                Vector3(0f, 0f, 30f), -1f, false).apply { onTop = true })

            val caster = DeathSentenceCaster().also{ it.deathSentencePerk = this }
            // When caster is null, nothing is added, yet casterPerk still holds the new instance,
            // and a later detach will call dettach on it.
            this.caster?.addPerk(caster)
            this.casterPerk = caster
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)

        this.casterPerk?.dettach()

        // With the default duration 2, damage fires only once turnAfterAttached is 3 or more. A
        // detach at turn 2 or earlier deals nothing.
        if(this.turnAfterAttached > this.duration){
            (modelAttached as? UnitModel)?.also{
                // The attached unit is the target and the sentence's caster is the source. A copy
                // of dmgInfo is sent each time.
                Global.cm.runCommand(CStatChange(it, caster, dmgInfo.copy()))
            }
        }
    }
}
