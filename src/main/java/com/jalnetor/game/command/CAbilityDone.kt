/*
 * Settles what an ability costs and leaves behind once it has been used, working only from the
 * TargetData the command was built with. applyModelChange spends a charge or soul, starts the
 * cooldown, takes AP and arrows in battle, applies recoil, takes rage, mana, soul and healing
 * potions, restores swapped weapons and stat change infos, and counts magic use for achievements.
 * As it goes it saves the previous AP, mana, rage, unit state, charge and soul change in fields.
 * undo writes those saved values back only once applied is set, and reset clears them so the
 * command can be reused.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.SoulInfusion
import com.jalnetor.game.perks.SoulboundChanneling
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat

class CAbilityDone(var targetData: TargetData) : Command() {
    override val hasMotion = false
    override var name = "Ability Done"
    /**
     * Set only as the last step of applyModelChange, so undo restores nothing for a command that
     * never ran to the end.
     */
    var applied = false
    var apBefore = 0
    /**
     * Each of these nullable fields stays null when its change did not happen, and undo skips the
     * ones that are null.
     */
    var manaBefore: Int? = null
    var rageBefore: Int? = null
    var unitStateBefore: EUnitState? = null
    var currChargeBefore: Int? = null
    /**
     * Holds the net soul change, which is negative: one soul paid in place of a missing charge,
     * plus the ability's soul cost.
     */
    var dSoul: Int? = null

    override fun reset() {
        super.reset()
        applied = false
        apBefore = 0
        manaBefore = null
        rageBefore = null
        unitStateBefore = null
        currChargeBefore = null
        dSoul = null
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        val unit = (targetData.caster as? UnitModel)
        unit?.onAbilityDone(targetData = targetData)

        val caster = targetData.caster
        val ability = targetData.ability
        val party = targetData.party
        val arrowFree = targetData.arrowFree
        val coolingTime = targetData.coolingTime
        val apCost = targetData.apCost
        val actualManaCost = targetData.manaCost

        // Recorded before any AP is spent so undo can set it back; a caster that is not a
        // UnitModel records 0.
        apBefore = (caster as? UnitModel)?.get(EStat.AP) ?: 0
        val casterUnit = (caster as? UnitModel)

        // charge or soul:
        if (ability!!.maxCharge > 0) {
            // A charged ability uses up one charge while any remain. With maxCharge 3 and
            // currentCharge 0, a caster with SoulInfusion pays one soul instead, which sets dSoul
            // to -1.
            if (ability.currentCharge > 0) {
                currChargeBefore = ability.currentCharge
                ability.currentCharge--
            } else if (caster != null && caster.hasPerk { it is SoulInfusion }) {
                dSoul = -1
                party?.addSoul(-1)
            }
        }

        // cooling time:
        if (coolingTime > 0 && ability != null) {
            ability.setCoolingState(coolingTime)
        }

        // ability point cost
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            if (casterUnit != null) {
                if (apCost > 0) {
                    casterUnit.decreaseAP(apCost)
                    if (casterUnit.get(EStat.AP) <= 0) {
                        if (!casterUnit.ignoreState()) {
                            // An AI unit whose AP reaches zero, for example 3 AP with apCost 3, is
                            // marked DONE unless ignoreState holds; its earlier state is kept for
                            // undo.
                            if (casterUnit.controlled == EControlled.AI) {
                                unitStateBefore = casterUnit.state
                                casterUnit.state =
                                        EUnitState.DONE
                            }
                        }
                    }
                }
            }
            // arrow cost
            if (!arrowFree && ability.info != null && ability.info.needArrow) {
                casterUnit?.decreaseArrow()
            }
        }


        // recoil magic
        if (casterUnit != null && ability != null) {
            if (ability.info?.hasRecoil == true) {
                casterUnit.showMessage(bundle("recoil_magic"))
                val recoilMitigation = casterUnit.hasPerk("RecoilMitigation")
                // The recoil damage type comes from the primary stat change info, then the
                // penetrated one, and falls back to Abs.
                val dmgType = (ability.getPrimaryStatChangeInfo() ?: ability.getPenetratedStatChangeInfo())?.dmgType
                        ?: EDmgType.Abs
                Global.cm.runCommand(CStatChange(casterUnit, null, StatChangeInfo().also {
                    it.dmgType = dmgType
                    it.amountType = AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP
                    // Recoil is sized against the caster's max HP: 100 percent, or 50 with
                    // RecoilMitigation, which also spares the caster the Silence perk with
                    // duration 2 below.
                    it.amountPercent = if (recoilMitigation) 50 else 100
                    it.accuracy = 300
                    it.guardable = false
                }))
                if (!recoilMitigation) {
                    casterUnit.addPerk(PerkGenerator.createPerk("Silence").also { it?.duration = 2 })
                }
            }
        }

        // a delayed ability ends the soulbound channeling
        if (ability.info.delayed) {
            caster?.findPerk { it is SoulboundChanneling }?.dettach()
        }

        // mana/rage cost:
        if (party != null) {
            // Rage is taken only for a raged ability when the party holds at least the rage cost;
            // otherwise rageBefore stays null.
            if (targetData.raged && targetData.rageCost > 0 && party.rage >= targetData.rageCost) {
                rageBefore = party.rage
                party.rage -= (targetData.rageCost)
            }
            if (!ability.manaFree && actualManaCost > 0) {
                manaBefore = party.mana
                party.mana -= (actualManaCost)
            }

            // soul cost:
            if (ability.info.soulCost > 0) {
                // Adds to any soul already paid for a missing charge. For example, -1 from the
                // charge plus a soulCost of 2 gives a dSoul of -3.
                dSoul = (dSoul ?: 0) - ability.info.soulCost
                party.soul -= ability.info.soulCost
            }


            // healing potion cost:
            if (ability.info.healingPotionCost > 0) {
                // The potions are taken from the current party's inventory rather than from
                // targetData.party.
                Global.mc.currentParty?.inventory?.removeHealingPotions(
                        ability.info.healingPotionCost)
            }
        }

        // restore saved items:
        if (casterUnit != null && casterUnit.inventory != null) {
            casterUnit.inventory?.restoreSwappedWeapons()
        }
        if (casterUnit != null && casterUnit.inventory != null) {
            casterUnit.inventory?.setBasicWeaponAbility()
        }
        // Runs after the weapons are restored, whether or not the caster is a unit.
        ability?.restoreStatChangeInfos()

        // inc magic used
        if (caster != null &&
                party != null &&
                party.isAchPossible &&
                (ability.info.school.equalsAmong(SchoolOfAbility.ElementalMagic,
                        SchoolOfAbility.NatureMagic, SchoolOfAbility.DarkMagic))) {
            Global.ac?.addStat(Global.mc.playerParty as Model?,
                    Achievements.ACHSTAT.N_USE_MAGIC_PER_DUNGEON)
        }

        // reset damaged units
        ability.damagedUnits?.clear()

        applied = true
    }

    override fun undo(): Boolean {
        super.undo()
        val ability = targetData.ability
        val caster = targetData.caster

        if (applied) {
            // Clears the cooldown to zero rather than putting back an earlier value.
            ability?.coolingTimeNeed = 0

            (caster as? UnitModel)?.setAP(apBefore)


            // Mana and rage are written back to Global.mc.currentParty, not to the party they were
            // taken from.
            manaBefore?.run { Global.mc.currentParty?.mana = this}

            rageBefore?.run { Global.mc.currentParty?.rage = this}

            unitStateBefore?.run { (caster as? UnitModel)?.state = this }

            currChargeBefore?.run { ability!!.currentCharge = this }

            // dSoul is negative, so adding its negation returns the soul.
            dSoul?.run { (caster as? UnitModel)?.party?.addSoul(-this)}

        }

        // Returns false whether or not anything was restored.
        return false
    }

}
