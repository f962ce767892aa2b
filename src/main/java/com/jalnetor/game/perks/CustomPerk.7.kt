package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.invPercent
import com.jalnetor.game.basics.minus
import com.jalnetor.game.basics.percent
import com.jalnetor.game.basics.plus
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.StatModifier
import com.jalnetor.game.stats.StatModifier.EModType

// CustomPerk members shown here: its turn and phase hooks, ability lookup,
// perk item setup and removal, the damage initialisers, and a change-type enum.
// Members used here and declared in other parts of the class:
//   val perkItems: ArrayList<PerkInfo.PerkItem>
//   fun setCurrN(currN: Int)
//   val isZocPerk: Boolean
//   fun pullTheIndex(index: Int)
//   fun apply(condition: EPerkCondition, info: StatChangeInfo?, model: Model?, model1: Model?, list: List<Any>? = null, data: TargetData? = null, ability: Ability? = null, z: Boolean = false, model2: FloorModel? = null, model3: FloorModel? = null, perk2: Perk? = null)
//   enum class EPerkCondition
//   class PerkInfo
//   fun setAccuracy(accuracy: Int?)
//   fun getDuration(): Int?
//   fun setDuration(duration: Int?)
//   fun createPerk(level: Int, ownerItem: ItemModel?): CustomPerk
//   enum class EApply
//   enum class EApplyLimitType
//   class PerkItem
//   val applyArg: String?
//   val condition: String?
//   val mul: Int?
//   val level: Int?
//   fun getLevel(level: Int): Int?
//   var applyTime: EPerkCondition
//   val conditions: Array<ConditionTuple>?
//   val applyType: EApply
//   val applyLimitType: EApplyLimitType
//   val statToChange: EStat
//   val add: Int?
//   fun getAdd(level: Int): Int?
//   fun getMul(level: Int): Int?
//   val set: Int?
//   fun getSet(level: Int): Int?
//   val duringBattle: Boolean
class CustomPerk : Perk() {
    private var abilities: LinkedHashMap<String, Ability>? = null
    private var currN = 0
    private var enrollAbilityIndex = 0
    private var ownerItem: ItemModel? = null
    private var statChangeInfos: LinkedHashMap<String, StatChangeInfo>? = null
    private var targetDataBackup: TargetData? = null

    override fun turnInitAction() {
        super.turnInitAction()

        val owner = ownerPerk
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            // OnBattleStart fires only on the first turn after a battle begins. It always fires
            // before that turn's OnTurnInit.
            if (Global.mc.env.getTurnAfterBattle() == 1) {
                val arg = modelAttached.let { if (it is FloorModel) it.content else null }
                apply(EPerkCondition.OnBattleStart, null, modelAttached, arg)
            }
            val arg = modelAttached.let { if (it is FloorModel) it.content else null }
            apply(EPerkCondition.OnTurnInit, null, modelAttached, arg)
        }
        // Turn-limited perk items reset their use counter at every turn start. For a ZOC perk, the
        // owning perk's counter is reset as well.
        for (perkItem in perkItems) {
            if (perkItem.applyLimitType == PerkInfo.EApplyLimitType.Turn) {
                if (isZocPerk)
                    (owner as? CustomPerk)?.currN = 0
                perkItem.currN = 0
            }
        }
        // The cached target data lasts at most one turn.
        targetDataBackup = null
    }

    override fun turnEndAction() {
        super.turnInitAction()

        ownerPerk
        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            val arg = modelAttached.let { if (it is FloorModel) it.content else null }
            apply(EPerkCondition.OnTurnEnd, null, modelAttached, arg)
        }
    }

    override fun phaseEndAction() {
        super.phaseEndAction()
        val arg = modelAttached.let { if (it is FloorModel) it.content else null }
        apply(EPerkCondition.OnPhaseEnd, null, modelAttached, arg)
    }

    fun getEnrolledAbility(): Ability? {
        // Abilities are keyed by the perk item's index as a string, so this looks up the entry
        // stored by the EnrollSkill item at enrollAbilityIndex.
        var ability = enrollAbilityIndex.let { index -> abilities?.get(index.toString()) }
        if (ability != null)
            return ability
        // If this perk has no such ability, the lookup moves up the chain of owner perks. It ends
        // at the first owner that is null or not a CustomPerk.
        return (ownerPerk as? CustomPerk)?.getEnrolledAbility()
    }

    /**
     * Every entry created here is keyed by index.toString(), so an entry is tied to the item's
     * position in perkItems.
     */
    fun initPerkItem(index: Int, perkItem: PerkInfo.PerkItem, ownerItem: ItemModel?) {
        val set = perkItem.set
        val add = perkItem.add
        val level = perkItem.level
        val mul = perkItem.mul
        when (perkItem.applyType) {
            PerkInfo.EApply.Ability -> {
                if (perkItem.applyArg == null)
                    return
                if (abilities == null)
                    abilities = LinkedHashMap()
                val abilityInfo = Global.assets.getAbilityInfo(perkItem.applyArg!!)
                if (abilityInfo != null) {
                    abilities?.put(
                        index.toString(),
                        Ability(abilityInfo, perkItem.level ?: 1)
                            .apply {
                                // Abilities granted by a perk cost no mana and skip the cast
                                // motion.
                                manaFree = true
                                skipCastMotion = true
                            }
                    )
                    return
                }
                // When no ability info matches, only the "#Basic" argument does anything. It
                // enrolls a Set mod of the item level with duration -1.
                if (perkItem.applyArg != "#Basic")
                    return
                enrollMod(index.toString(), perkItem.level ?: 1, EModType.Set, -1)
            }
            PerkInfo.EApply.Stat -> {
                val stat = perkItem.statToChange.toEquipStat()
                var statMod = (ownerItem?.equipModOwner?.mods)?.getOrNull(stat)
                // An unconditional stat applied on attach is added straight into the owner item's
                // existing modifier, and no mod is enrolled. The item is then marked Done.
                if (stat != null
                    && statMod != null
                    && perkItem.applyTime == EPerkCondition.OnAttached
                    && perkItem.condition == null
                    && perkItem.conditions == null
                ) {
                    statMod.amount += perkItem.add
                    statMod.amountMax += perkItem.add
                    perkItem.applyTime = EPerkCondition.Done
                    return
                }
                // Set takes precedence over add and mul. Add and mul are both enrolled under the
                // same key, and the duration is -1 when none is given.
                if (set != null)
                    enrollMod(index.toString(), set, EModType.Set, perkItem.duration ?: -1, perkItem.duringBattle)
                else {
                    if (add != null)
                        enrollMod(index.toString(), add, EModType.Add, perkItem.duration ?: -1, perkItem.duringBattle)
                    if (mul != null)
                        enrollMod(index.toString(), mul, EModType.Multiply, perkItem.duration ?: -1, perkItem.duringBattle)
                }
                // Any perk item conditions are copied onto the enrolled mod, whichever mod type
                // was enrolled.
                getMod(index.toString())?.let { mod -> perkItem.conditions?.let { mod.conditions = it } }
            }
            PerkInfo.EApply.Perk -> {
                if (perkItem.applyArg == null)
                    return
                if (perks == null)
                    perks = LinkedHashMap()
                PerkGenerator.createPerk(perkItem.applyArg!!, perkItem.level ?: 1)
                    ?.let { perks?.put(index.toString(), it) }
            }
            PerkInfo.EApply.EquipStat -> {
                var statMod: StatModifier? = null

                // EquipStat only acts at item creation. Any other apply time does nothing here.
                if (perkItem.applyTime == EPerkCondition.OnItemCreated) {
                    if (perkItem.applyArg == "ArmorPiercing") {
                        ownerItem?.armorPiercing = true
                        return
                    }
                    if (perkItem.applyArg == "NoPenalty") {
                        ownerItem?.penaltyModOwner = null
                        return
                    }
                    // "Dam" stands for the minimum damage stat
                    val statToChange = if (perkItem.applyArg != "Dam")
                        EEquipStat.values().firstOrNull { it.name == perkItem.applyArg }
                    else EEquipStat.MinDam
                    if (statToChange != null) {
                        val equipModOwner = ownerItem?.equipModOwner
                        val mods = equipModOwner?.mods
                        // A missing modifier is created at 0 so the perk can raise it. A mul on a
                        // 0 modifier leaves it at 0, so only add changes it.
                        if (equipModOwner != null && mods != null && !mods.containsKey(statToChange))
                            mods[statToChange] = StatModifier(equipModOwner, 0)
                        statMod = (ownerItem?.equipModOwner?.mods)?.get(statToChange)
                    }
                    statMod?.let {
                        // A mul of 0 means no scaling. The scaling runs before the add.
                        if (perkItem.mul != 0) {
                            it.amount = percent(it.amount, perkItem.mul)
                            it.amountMax = percent(it.amountMax, perkItem.mul)
                        }
                        it.amount += perkItem.add
                        it.amountMax += perkItem.add
                    }
                }
            }
            PerkInfo.EApply.EnrollSkill -> {
                if (perkItem.applyArg == null)
                    return
                if (abilities == null)
                    abilities = LinkedHashMap()
                val abilityInfo = Global.assets.getAbilityInfo(perkItem.applyArg!!)
                if (abilityInfo != null) {
                    // Only the most recent successful EnrollSkill item is returned by
                    // getEnrolledAbility.
                    enrollAbilityIndex = index
                    abilities?.put(
                        index.toString(),
                        Ability(abilityInfo, perkItem.level ?: 1)
                            .apply {
                                manaFree = true
                                skipCastMotion = true
                            }
                    )
                }
            }
            PerkInfo.EApply.ElementalDamage -> {
                initElementalDamage(this, index, perkItem)
            }
            PerkInfo.EApply.AbsDamage -> {
                initAbsDamage(this, index, perkItem)
            }
            PerkInfo.EApply.AddSkill -> {
                if (perkItem.applyArg == null)
                    return
                enrollMod(index.toString(), perkItem.level ?: 1, EModType.Add)
            }
            else -> {
            }
        }
    }

    fun onPerkItemRemoved(perkItem: PerkInfo.PerkItem) {
        val set = perkItem.set
        val add = perkItem.add
        val level = perkItem.level
        val mul = perkItem.mul
        // The index must be taken before the item leaves perkItems. An item that is not in the
        // list is ignored.
        val index = perkItems.indexOf(perkItem)
        if (index < 0)
            return
        when (perkItem.applyType) {
            PerkInfo.EApply.EquipStat -> {
                if (perkItem.applyTime == EPerkCondition.OnItemCreated) {
                    if (perkItem.applyArg == "ArmorPiercing")
                        ownerItem?.armorPiercing = false
                    else if (perkItem.applyArg == "NoPenalty")
                        ownerItem?.penaltyModOwner = null
                    else {
                        val statToChange = if (perkItem.applyArg != "Dam")
                            EEquipStat.values().firstOrNull { it.name == perkItem.applyArg }
                        else EEquipStat.MinDam
                        // This undoes the creation-time change with invPercent and subtraction. An
                        // unknown stat name leaves everything unchanged.
                        statToChange?.let { stat -> (ownerItem?.equipModOwner?.mods)?.get(stat) }
                            ?.let {
                                if (perkItem.mul != 0) {
                                    it.amount = invPercent(it.amount, perkItem.mul)
                                    it.amountMax = invPercent(it.amountMax, perkItem.mul)
                                }
                                it.amount -= perkItem.add
                                it.amountMax -= perkItem.add
                            }
                    }
                }
            }
            else -> {
            }
        }

        // This runs while the item is still in perkItems. The caller removes it afterwards.
        pullTheIndex(index)

    }

    fun initElementalDamage(perk: CustomPerk, index: Int, perkItem: PerkInfo.PerkItem) {
        // For example, "Abs:5" gives type Abs and amount 5. Plain "Abs" falls back to
        // getAdd(level), and then to 0.
        var args: List<String>? = perkItem.applyArg?.split(":")
        if (args != null) {
            if (perk.statChangeInfos == null)
                perk.statChangeInfos = LinkedHashMap()
            // valueOf throws IllegalArgumentException when the first part is not an EDmgType name.
            val type = EDmgType.valueOf(args[0])
            val amount = args.getOrNull(1)?.toIntOrNull() ?: perkItem.getAdd(level) ?: 0
            val mul = perkItem.getMul(level)
            val duration = perkItem.getDuration(level) ?: 0
            val statChangeInfo = StatChangeInfo().apply {
                accuracy = 100
                derived = true
                dmgType = type
                this.duration = duration
                statChangeType = EStatChangeType.Damaging
                // A mul wins over the amount, which is then left unset.
                if (mul != null)
                    amountPercent = mul
                else {
                    this.amount = amount
                    amountPercent = 0
                }
            }
            perk.statChangeInfos?.put(index.toString(), statChangeInfo)
        }
    }

    fun initAbsDamage(perk: CustomPerk, index: Int, perkItem: PerkInfo.PerkItem) {
        perkItem.applyArg
        if (perk.statChangeInfos == null)
            perk.statChangeInfos = LinkedHashMap()
        val amount = perkItem.getAdd(level) ?: 0
        val mul = perkItem.getMul(level)
        val statChangeInfo = StatChangeInfo().apply {
            accuracy = 100
            derived = true
            dmgType = EDmgType.Abs
            this.statChangeType = EStatChangeType.Damaging
            // A mul turns the damage into a percentage with amountType MaxAbsRelHP. Otherwise a
            // flat absolute amount is used.
            if (mul != null) {
                amountPercent = mul
                amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            } else {
                this.amount = amount
                amountPercent = 0
                amountType = AbilityInfoStatChangeInfo.EAmountType.Absolute
            }
        }
        perk.statChangeInfos?.put(index.toString(), statChangeInfo)
    }

    fun addPerkItem(perkItem: PerkInfo.PerkItem) {
        perkItems.add(perkItem)
        // The new item's index is its final position, so its keys match what indexOf finds at
        // removal.
        initPerkItem(perkItems.size - 1, perkItem, ownerItem)
    }

    fun removePerkItem(perkItem: PerkInfo.PerkItem?): PerkInfo.PerkItem? {
        perkItem ?: return null
        // Undo has to run before the list removal, because onPerkItemRemoved finds the index by
        // indexOf.
        onPerkItemRemoved(perkItem)
        perkItems.remove(perkItem)
        return perkItem
    }

    enum class EChangedStatType {
        Attack,
        Damaging,
        PhysicalAttack,
        MagicalAttack,
        WeaponAttack,
        PhysicalMeleeAttack,
        PhysicalRangedAttack,
        RangedAttack,
        Healing,
        NonDarkHealing,
        NonPhysicalHealing,
        Always,
        Summon,
        Buff,
        Debuff,
        Guardable
        ;
    }
}
