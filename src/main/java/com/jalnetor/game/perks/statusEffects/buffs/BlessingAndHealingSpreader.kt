/*
 * Spreads a magical buff, or a heal, from the holder to the rest of its party once, then removes
 * itself. When onPerkAdded reports a timed, non-passive, non-derived MagBuff perk, every other
 * member gets a fresh copy of that perk. When onHit sees a non-derived healing change, every other
 * member gets a copy of that change as a derived command. After either spread, the spreader is
 * detached from every member, including the holder. The copies are marked derived so that these
 * same guards ignore them.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class BlessingAndHealingSpreader : Perk() {
    override var removeAfterBattle = false
    override var name = "BlessingAndHealingSpreader"
    override var perkType = EPerkType.Active
    override var statusEffectType = EStatusEffectType.MagBuff

    override fun onPerkAdded(perk: Perk?) {
        super.onPerkAdded(perk)
        if (perk == null || perk is BlessingAndHealingSpreader) return
        // Perks created by a spreader are derived; skipping them keeps the copies from being
        // spread again.
        if (perk.derived) return
        if (perk.duration <= 0) return
        if (perk.perkType == EPerkType.Passive) return
        if (perk.statusEffectType != EStatusEffectType.MagBuff) return
        (modelAttached as? UnitModel)?.let {
            it.party?.let {
                it.members?.let { members ->
                    for (model in members.begin()) {
                        (model as UnitModel?)?.let { unit ->
                            if (unit != modelAttached) {
                                // Builds a new perk from its name and level for each member
                                // instead of sharing one instance; a null result from the
                                // generator skips that member.
                                val newPerk = PerkGenerator.createPerk(perk.name, perk.level)?.also {
                                    it.duration = perk.duration
                                    it.derived = true
                                }
                                newPerk?.let {
                                    unit.addPerk(it)
                                }
                            }
                            // Runs for every member, including the holder, since it sits outside
                            // the unit check, so one spread uses up all spreaders in the party.
                            unit.findPerk { it is BlessingAndHealingSpreader }?.let {
                                it.dettach()
                            }
                        }
                    }
                    // Closes the begin() iteration over members and has to follow the loop.
                    members.end()
                }
            }
        }
    }

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)
        // Only healing is spread; damage and other change types pass through untouched.
        if (info.statChangeType != EStatChangeType.Healing) return
        if (info.derived) return
        (modelAttached as? UnitModel)?.let {
            it.party?.let {
                it.members?.let { members ->
                    for (model in members.begin()) {
                        (model as UnitModel?)?.let { unit ->
                            val copy = info.copy().also {
                                it.derived = true
                            }
                            if (unit != modelAttached) {
                                // The original caster stays the source of the copied heal.
                                Global.cm.runDerivedCommand(CStatChange(unit, caster, copy))
                            }
                            unit.findPerk { it is BlessingAndHealingSpreader }?.let {
                                it.dettach()
                            }
                        }
                    }
                    members.end()
                }
            }
        }
    }
}
