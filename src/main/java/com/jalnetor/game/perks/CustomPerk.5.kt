package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.percent
import com.jalnetor.game.basics.pick
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.CustomPerk.PerkInfo.EApply
import com.jalnetor.game.perks.CustomPerk.PerkInfo.EApplyLimitType
import com.jalnetor.game.perks.CustomPerk.PerkInfo.ETarget
import com.jalnetor.game.perks.CustomPerk.PerkInfo.PerkItem
import com.jalnetor.game.perks.CustomPerk.PerkInfo.ZoCType
import com.jalnetor.game.stats.EStat

class CustomPerk : Perk {
    var zocType = ZoCType.None
    /**
     * Kryo's VersionFieldSerializer reads this field only from data written at or after the
     * annotated version; older saves keep the default false.
     */
    @VersionFieldSerializer.Since(260210) var disabled = false
    var tint : Color? = null
    var allMemberInfos : ArrayList<PerkItem>? = null
    var abilities : LinkedHashMap<String, Ability>? = null
    /**
     * Names of restrictions and overrides, undone and cleared on detach.
     */
    var etcNames : ArrayList<String>? = ArrayList()

    constructor() : super()

    var currN = 0

    /**
     * For Gold, mul is the chance in percent and add is the amount. For Mana, Rage and Soul,
     * applyArg parsed as an int wins over add. For HP, applyArg wins over mul.
     */
    fun steal(statToChange: EStat, target: Model?, info: StatChangeInfo?, perkItem: PerkItem, add: Int?, mul: Int?){
        // Owners whose ignoreState() is true steal nothing.
        if(this.modelAttached is UnitModel && (this.modelAttached as UnitModel).ignoreState())
            return
        when (statToChange) {
            EStat.Gold -> {
                val model = modelAttached
                val ownerModel = if (model is UnitModel) model else null
                val targetModel = target
                if (targetModel is UnitModel) {
                    if (Randomizer.static.isInPercent(mul)) {
                        val amount = ownerModel?.stealGold(targetModel, add) ?: 0
                        if (amount > 0)
                            ownerModel?.showMessage("G" + amount, color = Color.GOLD)
                    }
                }
            }
            EStat.Mana, EStat.Rage, EStat.Soul -> {
                val number = perkItem.applyArg?.toIntOrNull() ?: perkItem.add
                // With no unit target, the drain falls back to the party of the owner's first
                // enemy.
                val partyT = (target as? UnitModel)?.party ?: (modelAttached as? UnitModel)?.enemies?.getOrNull(0)?.party

                val partyO = (modelAttached as? UnitModel)?.party
                if (partyT != null && partyO != null && number != null) {
                    when(statToChange) {
                        EStat.Mana -> {
                            // The owner gains the change addMana reports, not number, so the
                            // amount the owner receives follows what the target actually lost.
                            val diff = partyT.addMana(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Mana Steal${-diff}")
                                partyO.addMana(-diff)
                            }
                        }
                        EStat.Rage -> {
                            val diff = partyT.addRage(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Rage Steal${-diff}")
                                partyO.addRage(-diff)
                            }
                        }
                        EStat.Soul -> {
                            val diff = partyT.addSoul(-number)
                            if(diff != 0) {
                                (modelAttached as? Model)?.showMessage("Soul Steal${-diff}")
                                partyO.addSoul(-diff)
                            }
                        }
                        else -> {}
                    }
                }
            }
            EStat.HP -> {
                // A non-numeric applyArg such as "Summoner" falls back to mul for the percentage.
                val number = perkItem.applyArg?.toIntOrNull() ?: mul
                if(info != null) {
                    val unitModel = (target)?.unit()
                    // Life steal happens only when the target is a CHAR unit and there is a
                    // StatChangeInfo to take the amount from.
                    if (modelAttached is UnitModel && unitModel?.unitType == EUnitType.CHAR) {
                        (modelAttached as UnitModel).showMessage(
                            bundle("life_steal"),
                            color = Color.GREEN
                        )
                        (modelAttached as UnitModel).heal(
                            percent(
                                info.amount,
                                number
                            )
                        )
                        // The summoner gets the same percentage of info.amount, on top of the
                        // owner's heal.
                        if (perkItem.applyArg == "Summoner")
                            (modelAttached as UnitModel).summoner?.heal(percent(info.amount, number))
                    }
                }
            }
            else -> {

            }
        }
    }

    override fun deactivate() {
        super.deactivate()
        apply(EPerkCondition.OnDeActivated, null, null, null)
    }

    override fun onAddedToParty(party: Party, activateMemberPerks: Boolean) {
        super.onAddedToParty(party, activateMemberPerks)
        // Party-stat mods are keyed by the item index, and onRemovedFromParty looks them up by the
        // same key, so perkItems must not be reordered while the perk is in a party.
        perkItems.forEachIndexed { i, it ->
            if(it.statToChange.isPartyStat)
                (modelAttached as? UnitModel)?.party?.get(it.statToChange)?.let { stat ->
                    activateMod(stat, i.toString())
                }
        }
        if(activateMemberPerks)
            allMemberInfos?.forEach {
                activateMemberPerks(it)
            }
    }

    override fun onRemovedFromParty(party: Party) {
        super.onRemovedFromParty(party)
        perkItems.forEachIndexed { i, it ->
            if (it.statToChange.isPartyStat && (modelAttached as? UnitModel)?.party?.get(it.statToChange) != null)
                getMod(i.toString())?.removeFromStat()
        }
        allMemberInfos?.forEach {
            deactivateMemberPerks(it)
        }
    }

    override fun onAttached(model: Model) {
        if(model.onRoom && zocType != ZoCType.None)
            setTilePerks()
        else if(perkType == EPerkType.ZoC)
            if(model is FloorModel) {
            }
        // Member perks are not activated while a Quest is in the Town meta state.
        if(!(InputManager.inGame && Global.gameMode == Environment.EGameMode.Quest && Global.mc.metaState == Environment.EMetaState.Town)) {
            allMemberInfos?.forEach {
                activateMemberPerks(it)
            }
        }
        perkItems.forEach {stat->
            if(stat.applyLimitType == EApplyLimitType.Turn) {
                // A ZoC perk also resets its owner perk's turn counter, so both start the turn at
                // zero.
                if (isZocPerk)
                    (ownerPerk as? CustomPerk)?.currN = 0
                stat.currN = 0
            }
            // Skills the unit already has get OnSkillAdded now, because they were added before
            // this perk.
            if(stat.applyTime == EPerkCondition.OnSkillAdded) {
                (model as? UnitModel)?.basicAttackAbilities?.forEach {
                    apply(EPerkCondition.OnSkillAdded, null, null, null, null, null, it.value)
                }
                (model as? UnitModel)?.abilities?.forEach {
                    apply(EPerkCondition.OnSkillAdded, null, null, null, null, null, it)
                }
            }
            if(stat.applyType == EApply.Stat && stat.applyArg == "#RandomKnowledge" && (model as? UnitModel) != null )
            {
                val melee = (model as UnitModel).get(EStat.MELEE_COMBAT_LVL)
                val range = (model as UnitModel).get(EStat.RANGED_COMBAT_LVL)
                val magics = maxOf((model as UnitModel).get(EStat.ELT_MAG_LVL), (model as UnitModel).get(EStat.DARK_MAG_LVL), (model as UnitModel).get(EStat.NATURE_MAG_LVL) )
                // Pick a random knowledge stat from a pool that depends on the strongest combat discipline
                val picked = when(maxOf(melee,range,magics)){
                    magics -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.ENGINEERING_LVL))
                    range -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.SURVIVAL_LVL, EStat.SHADOW_ARTS_LVL, EStat.ENGINEERING_LVL))
                    else -> pick(arrayOf(EStat.MELEE_COMBAT_LVL, EStat.RANGED_COMBAT_LVL, EStat.ELT_MAG_LVL, EStat.DARK_MAG_LVL, EStat.NATURE_MAG_LVL, EStat.HOLY_MAG_LVL, EStat.SURVIVAL_LVL, EStat.SHADOW_ARTS_LVL, EStat.WARDING_LVL))
                }
                if (picked != null)
                    // This overwrites the item's statToChange, so the choice stays with the item
                    // after this call.
                    stat.statToChange = picked
            }
        }
        apply(EPerkCondition.OnAttached, null, model,
            if(targetType == ETargetType.EFloorTarget) model.content else null )
        tint?.let {
            // Copies the tint so the model's color does not share the perk's Color instance.
            model.color = Color(it)
        }
        // The base onAttached runs only after the OnAttached effects have been applied.
        super.onAttached(model)
    }

    override fun onStacked(perk: Perk) {
        super.onStacked(perk)
        apply(EPerkCondition.OnStacked, null, null, null, perk = perk)
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        val unitModel = modelAttached as? UnitModel
            if (tint != null)
                // Detaching resets to opaque white, not to the color the model had before.
                attached?.color = Color(1f, 1f, 1f, 1f)
            if (zocType != ZoCType.None) {
                removeTilePerksFromFloor()
            } else if (perkType == EPerkType.ZoC) {
            }

            perkItems.forEach {
                when (it.applyType) {
                    EApply.AddSkill -> {
                        val ability = it.applyArg
                        val ab = unitModel?.abilities?.find { it.name == ability }
                        if (ab != null)
                            // Only skills marked obsolete are removed; others granted by this perk
                            // stay.
                            if (ab.isObsolete)
                                unitModel!!.removeAbility(ab)
                    }
                    EApply.Anim -> {
                        if (it.applyTime == EPerkCondition.OnAttached && it.applyTarget == ETarget.Owner) {
                            if (modelAttached is UnitModel) {
                                (modelAttached as UnitModel).let { unitModel ->
                                    if (!unitModel.ignoreState()) {
                                        unitModel.currAnim = EAnim.IDLE
                                        unitModel.idleAnim = EAnim.IDLE
                                    }
                                    unitModel.matchView()
                                }
                            }
                        }
                    }
                    EApply.Mark -> {
                        when (it.applyTarget) {
                            ETarget.Owner -> unitModel?.markedTarget = null
                            ETarget.Caster -> (caster as? UnitModel)?.markedTarget =
                                null
                            else -> {}
                        }
                    }
                    EApply.DisablePerk -> {
                        if (it.applyTime == EPerkCondition.OnAttached && it.applyTarget == ETarget.Owner)
                            // Re-enables a disabled CustomPerk that holds this same item.
                            unitModel?.findPerk { perk -> perk is CustomPerk && perk.disabled && perk.perkItems.contains(it) }?.let {
                                (it as? CustomPerk)?.let { perk ->
                                    perk.disabled = false
                                }
                            }
                    }
                    else -> {}
                }
            }
            // Undo the restrictions and overrides recorded by name in etcNames
            unitModel?.let { it ->
                etcNames?.forEach {
                    // One name is checked against every enum, so a name present in several enums
                    // lifts each matching restriction.
                    UnitModel.ERestrictType.values().find { rest ->
                        rest.name == it
                    }?.let {
                        unitModel.removeRestriction(it)
                    }
                    EPhyMagType.values().find { rest ->
                        rest.name == it
                    }?.let {
                        unitModel.removePhyMagRestriction(it)
                    }
                    EAbilityType.values().find { abilityType ->
                        abilityType.name == it
                    }?.let {
                        // An ability-type restriction is lifted for all three physical/magical
                        // kinds.
                        unitModel.removeRestriction(EPhyMagType.Physical, it)
                        unitModel.removeRestriction(EPhyMagType.Magical, it)
                        unitModel.removeRestriction(EPhyMagType.PhyAndMag, it)
                    }
                    SchoolOfAbility.values().find { school ->
                        school.name == it
                    }?.let {
                       unitModel.removeRestriction(it)
                    }
                    if(it == "Strategy")
                        unitModel.strategy = unitModel.defaultStrategy
                    if(it == "Perception")
                        unitModel.perception = unitModel.defaultPerception
                    if(it == "Controlled")
                        unitModel.controlled = unitModel.controlledBackup
                }
            }
            // Clearing the list keeps a second detach from restoring defaults again.
            etcNames?.clear()
            allMemberInfos?.forEach {
                deactivateMemberPerks(it)
            }
            // OnDettached effects run last, after the state above has been restored.
            apply(EPerkCondition.OnDettached, null, caster, modelAttached, null, Global.cm.currentTargetData)
    }

}
