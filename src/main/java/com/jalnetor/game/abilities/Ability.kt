/*
 * Holds one usable skill: it wraps a SkillInfo and adds per-instance state, namely stats for
 * level, mana cost, cooling time and max charge, the current charge, soul progress toward the next
 * upgrade, and an optional item whose command blocks are spliced into the info. getAvailableType
 * checks a fixed series of gates and returns the first one that fails; isAvailable and the AI
 * variants reuse parts of that logic. Player use runs setPlayerSkill, then either openWindow or
 * setSkill, which builds a TargetData and switches the game state. Description text is built from
 * statChangeInfos, which falls back to the info's own array when no override is set.
 * SkillLevelStat feeds level changes back into updatePassiveCustomPerk.
 */
package com.jalnetor.game.abilities

import com.badlogic.gdx.utils.OrderedMap
import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.PlayerActingState
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.UI.windows.UseInventoryPresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.Command
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PlayingCardDeck
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.stats.StatModifier
import ktx.collections.set
import kotlin.math.min

/**
 * The primary constructor takes an already resolved SkillInfo. The init block further down builds
 * the four stats from it and fills the charges, so every new instance starts at full charge.
 */
open class Ability  (info: SkillInfo, initLevel:Int=1) {
    companion object{
        var simpleStatChange: SubCommandInfo = SubCommandInfo()

        /**
         * These blocks are created once in the companion and shared by every Ability. The
         * itemModel setter adds these same objects to info.infoBlocks, and clearItem removes them
         * by their removeAfter flag.
         */
        lateinit var simpleThrowInfo: CommandInfoBlock
        lateinit var setItemInfo: CommandInfoBlock
        lateinit var removeItemInfo: CommandInfoBlock
        lateinit var simpleSplashInfo: TargetingInfo

        init {
            // Used as the throw block when the item supplies no throwCommandInfo. It acts on all
            // targets, targets the primary target, and runs a single StatChange sub-command in
            // parallel.
            simpleThrowInfo = CommandInfoBlock().apply {
                removeAfter = true //removed again by clearItem
                commandInfos = arrayOf(CommandInfo().apply {
                    toAct = ETargetType.AllTargets
                    target = ETargetType.PrimaryTarget
                    executeType = ExecuteType.Parallel
                    commands = arrayOf(SubCommandInfo().apply {
                        command = ECommands.StatChange
                        arg = "0"
                    })
                })
            }
        }

        init {
            // Added for items that are not DISPOSABLE. The primary target acts on the caster with
            // an Item SET command, using the slot argument as written.
            setItemInfo = CommandInfoBlock().apply {
                removeAfter = true //removed again by clearItem
                commandInfos = arrayOf(CommandInfo().apply {
                    toAct = ETargetType.PrimaryTarget
                    target = ETargetType.Caster
                    executeType = ExecuteType.Parallel
                    commands = arrayOf(SubCommandInfo().apply {
                        command = ECommands.Item
                        args = OrderedMap<String, String>().apply {
                            this["itemCommand"] = "SET"
                            this["slot"] = "#UnitSlot"
                        }
                    }) })
            }
        }

        init {
            // Added for DISPOSABLE items. It has the same shape as setItemInfo but issues an Item
            // REMOVE command instead of SET.
            removeItemInfo = CommandInfoBlock().apply {
                removeAfter = true //removed again by clearItem
                commandInfos = arrayOf(CommandInfo().apply {
                    toAct = ETargetType.PrimaryTarget
                    target = ETargetType.Caster
                    executeType = ExecuteType.Parallel
                    commands = arrayOf(SubCommandInfo().apply {
                        command = ECommands.Item
                        args = OrderedMap<String, String>().apply {
                            this["itemCommand"] = "REMOVE"
                            this["slot"] = "#UnitSlot"
                        }
                    }) })
            }
        }

        init {
            // Used as the splash area when the item has no splashInfo of its own. Both allies and
            // the origin cell are included.
            simpleSplashInfo = TargetingInfo().apply {
                allyContain = true
                originContain = true
            }
        }
    }

    /**
     * equip adds this perk to the owner and unEquip removes it. updatePassiveCustomPerk and
     * getActiveCustomPerk replace this reference with a freshly created perk.
     */
    var perk: Perk? = null

    /**
     * The itemModel setter writes splashInfo, statChangeInfos and infoBlocks straight into this
     * object, so any change it makes is visible to every holder of the same SkillInfo reference.
     */
    var info: SkillInfo = info

    var damaged = 0
    var killed = 0
    /**
     * Soul collected toward the next upgrade. addSoul increments it, getUpgradeCost subtracts it
     * from the current cost, and incBaseLevel resets it to 0.
     */
    var soul=0

    @VersionFieldSerializer.Since(260220)
    var itemModel: ItemModel? = null
        set(value) {
            // This runs before the new value is stored, so the removable blocks of the previous
            // item are dropped even when the new value is null. Setting null only clears blocks;
            // the splash and stat infos keep whatever the last item set.
            clearItem()
            field = value
            value?.run {
                splashInfo?.let {
                    info.splashInfo = it
                } ?: run {
                    info.splashInfo = simpleSplashInfo
                }

                // The backup is captured only the first time, so repeated item swaps never
                // overwrite the ability's original stat infos. restoreStatChangeInfos puts them
                // back.
                if(statChangeInfoBackup == null) {
                    statChangeInfoBackup = info.statChangeInfos
                }
                // A single throwStatInfo takes precedence over the throwStatInfos array. If
                // neither is set, the current stat infos stay as they are.
                if(throwStatInfo != null) {
                    info.statChangeInfos = arrayOf(throwStatInfo!!)
                }
                else if (throwStatInfos != null) {
                    info.statChangeInfos = throwStatInfos!!
                }
                throwCommandInfo?.let {
                    // The flag is forced to true so that the next clearItem call removes the
                    // item's own block as well.
                    it.removeAfter = true
                    info.infoBlocks.add(it)
                } ?: run {
                    info.infoBlocks.add(simpleThrowInfo)
                }

                // Exactly one of the item blocks is appended after the throw block: REMOVE for
                // disposable items and SET for all other item types.
                if(itemType == ItemModel.EItemType.DISPOSABLE) {
                    info.infoBlocks.add(removeItemInfo)
                }
                else {
                    info.infoBlocks.add(setItemInfo)
                }
            }
        }

    //drops every info block that was added for an item
    fun clearItem() {
        // The loop walks a copy, so removing entries does not alter the sequence being iterated.
        // Every block flagged removeAfter is dropped, whether it came from the shared companion
        // blocks or from an item.
        info.infoBlocks.toList().forEach {
            if(it.removeAfter) {
                info.infoBlocks.remove(it)
            }
        }
    }

    /**
     * Does nothing while no backup exists. The backup itself is kept afterwards, so restoring can
     * be repeated.
     */
    fun restoreStatChangeInfos() {
        statChangeInfoBackup?.let {
            info.statChangeInfos = it
        }
    }

    /**
     * While this is non-null, isUpgradable returns false whatever the info allows.
     */
    var ownerItem: ItemModel? = null

    /**
     * Resolves the info by ability name through the asset store, then delegates to the primary
     * constructor.
     */
    constructor(abilityName: String, initLevel:Int=1): this(Global.assets.getAbilityInfo(abilityName), initLevel)

    /**
     * Kept between 0 and maxCharge by chargeSkill. getAvailableType reports NO_CHARGE when this is
     * at or below 0 and maxCharge is positive, unless the soul bypass applies.
     */
    var currentCharge = 0

    var levelStat : Stat
    val manaCostStat: Stat
    var coolingTimeStat : Stat
    val maxChargeStat : Stat

    /**
     * The order matters here. levelStat is built first because coolingTimeStat reads level, and
     * chargeSkill runs last because it reads maxCharge.
     */
    init {
        // The back-reference lets SkillLevelStat.changed call updatePassiveCustomPerk on this
        // ability.
        levelStat = SkillLevelStat().also {
            it.skill = this
            it.setBase(initLevel)
        }

        manaCostStat = Stat(EStat.Mana).also {
            it.statLimitMin = 0
            it.setBase(info.manaCost)
        }

        // In Quest mode the value is maxChargeQuest when set, otherwise half of maxCharge rounded
        // up. For example, maxCharge 5 gives (5+1)/2 = 3, and 4 gives 2.
        maxChargeStat = Stat(EStat.None).also {
            it.statLimitMin = 0
            it.setBase(if(Global.gameMode == Environment.EGameMode.Quest)
                info.maxChargeQuest ?: ((info.maxCharge+1)/2)
            else info.maxCharge)
        }

        coolingTimeStat =  Stat(EStat.None).also {
            it.statLimitMin = 0
            it.setBase(info.coolingTime(level))
        }

        // Uses the already adjusted maxCharge. Only Healing abilities that have charges get the
        // difficulty multiplier, and only once the main controller is initialized.
        if(maxCharge>0) {
            if(Global.isMCInitialized() && info.abilityType == EAbilityType.Healing) {
                maxChargeStat.plus(StatModifier(null, Difficulty.amount(Difficulty.EDifficultyElt.MaxChargeMag), StatModifier.EModType.Multiply))
            }
        }

        chargeSkill()
    }


    @VersionFieldSerializer.Since(260119)
    var defaultSkill=false
    /**
     * When true, the noRanges path of setSkill also queues a CItem REMOVE for Global.cm.tempSlot.
     */
    var disposableItemAbility = false

    /**
     * Set by useRage and cleared by onCancel. maxRange and maxSplash pass it to the range info,
     * and isRageable returns false while it is set.
     */
    var raged=false
    var noXp = false
    /**
     * Turns left before the ability can be used again. getAvailableType and isAIAvailable need 0;
     * isAIAvailableNextTurn accepts 1.
     */
    var coolingTimeNeed = 0

    @VersionFieldSerializer.Since(260325)
    var used = 0


    /**
     * The effective level, including modifiers. baseLevel exposes only the base value of the same
     * stat.
     */
    val level: Int get() = levelStat.value()
    var baseLevel: Int
        get() = levelStat.baseStat
        set(lvl) {
            val model = (perk?.modelAttached as? UnitModel)
            val skillSlot = model?.inventory?.removeSkillFromSlot(this)

            levelStat.setBase(lvl)
            coolingTimeStat.setBase(info.coolingTime(level))

            if(skillSlot!=null) {
                skillSlot.ability = this
            }
        }
    val manaCost get() = manaCostStat.value()
    val maxCharge get() = maxChargeStat.value()
    val coolingTime: Int get() = coolingTimeStat.value()

    var summoned: SnapshotArray<UnitModel>? = null
    var skipCastMotion = false
    var manaFree = false
    var damagedUnits: HashSet<UnitModel>?=null
    var maxLevel = 10
    val name: String get() = info.name
    val aiForbidden : Boolean get() = info.aiForbidden
    fun usableOnPrepareBattle() : Boolean = info.usableOnPrepareBattle
    /**
     * True only when the effective level is 0 and the level stat carries no modifiers.
     */
    val isObsolete get() = level==0 && levelStat.mods.isEmpty()

    override fun toString(): String = getNameToShow()

    /**
     * Same slot handling as the baseLevel setter, but it adds to the base level and also resets
     * soul to 0.
     */
    fun incBaseLevel(amount:Int=1) {
        val model = (perk?.modelAttached as? UnitModel)
        val skillSlot = model?.inventory?.removeSkillFromSlot(this)

        levelStat.addBaseStat(amount)
        coolingTimeStat.setBase(info.coolingTime(level))
        soul = 0

        if(skillSlot!=null) {
            skillSlot.ability = this
        }
    }

    /**
     * Increments soul before reading the cost, because getUpgradeCost subtracts soul. For example,
     * with costs [3, 5] at level 1, soul going from 2 to 3 gives a cost of 3 - 3 = 0, which levels
     * up. Without soulCostForUpgrade the cost is -1, so only the "decreased" message appears.
     */
    fun addSoul(): Boolean {
        soul++
        with(getUpgradeCost()) {
            if(info.soulCostForUpgrade != null && this <= 0) {
                MessageManager.showBigMessage( I18NManager.getBundle("magic_upgraded_message"), 2f, type = MessageManager.EMessageType.Positive)
                incBaseLevel()
                return true
            }
        }
        MessageManager.showBigMessage( I18NManager.getBundle("upgrade_cost_decreased_message"), 2f, type = MessageManager.EMessageType.Positive)
        return false
    }

    /**
     * Does nothing for a null unit or an hpCost of 0 or less. Otherwise it runs a casterless Dark
     * stat change of hpCost percent of max HP, with accuracy 300, that cannot be guarded.
     */
    fun decreaseHP(unit: UnitModel?) {
        val hpCost = info.hpCost
        if(unit != null && hpCost>0) {
            unit.showMessage(bundle("hp_cost_message"))
            Global.cm.runCommand(CStatChange(unit, null, StatChangeInfo().apply {
                dmgType = EDmgType.Dark
                amountType = AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP
                amountPercent = hpCost
                accuracy = 300
                guardable = false
            }))
        }
    }

    /**
     * begin and end on the SnapshotArray allow removeValue inside the loop. The snapshot array can
     * hold null slots past size, hence the null-safe item. Units that are ignored or off the room
     * are killed if still alive, then removed by identity.
     */
    fun removeIgnoreAmongSummoned(removeRevivePerk: Boolean=false) {
        summoned?.let { array ->
            array.begin().forEach { item ->
                item?.takeIf { it.ignoreState() || !it.onRoom }?.let { unit->
                    if(!unit.isDead) { unit.kill() }
                    // Only on request, the revive-related perk is detached and any corpse is
                    // removed, so the unit cannot come back.
                    if(removeRevivePerk) {
                        unit.findPerk(AbilityRemoveIgnoreAmongSummonedFilter)?.dettach()
                        if (unit.corpse != null) {
                            unit.corpse!!.remove()
                        }
                    }

                    summoned?.removeValue(unit, true)
                }
            }
            array.end()
        }
    }

    /**
     * The level number is appended only above level 1, so level 1 shows the bare name.
     */
    fun getNameToShow(): String { return I18NManager.getAbName(info.name) + if (level > 1) " $level" else "" }
    fun getShortNameToShow():String { return info.shortName + if (level > 1) " $level" else "" }

    /**
     * A positive amountRatio adds that percent of maxCharge, capped at maxCharge, with integer
     * division. For example, max 4, ratio 50, current 1 gives min(4, 1 + 2) = 3, and ratio 30 adds
     * 120/100 = 1. A ratio of 0 or less, including the default, refills fully.
     */
    fun chargeSkill(unit:UnitModel?=null, amountRatio: Int=-1) {
        if(amountRatio>0) {
            currentCharge = min(maxCharge, currentCharge + (maxCharge*amountRatio/100))
        }
        else {
            currentCharge = maxCharge
        }
    }

    /**
     * Ignored for levels of 0 or less. When the old perk is on its model, it is removed, rebuilt
     * from perkName at lvl, and the new one attached. With no perkName, the same perk is removed
     * and re-added.
     */
    fun updatePassiveCustomPerk(lvl:Int) {
        if(lvl>0) {

            val modelAttached = perk?.modelAttached
            val needToReAttach = if(modelAttached!=null && modelAttached.hasPerk { it == perk }) {
                modelAttached.removePerk(perk)
                true
            }
            else {
                false
            }

            info.perkName?.run {
                perk = PerkGenerator.createPerk(this, lvl)
            }

            if(modelAttached!=null && needToReAttach) {
                modelAttached.addPerk(perk)
            }
        }
    }

    /**
     * Replaces perk on every call, using level or 1 when level is 0 or less. Without
     * customPerkInfo the field becomes null.
     */
    fun getActiveCustomPerk(): Perk? {
        val i = if(level>0) level else 1
        perk = info.customPerkInfo?.createPerk(i, null)
        return perk
    }

    open fun equip(owner: UnitModel)  {
        perk?.let {  owner.addPerk(it) }
    }

    open fun unEquip(owner: UnitModel)  {
        perk?.let {  owner.removePerk(it) }
    }

    /**
     * Checks whether the owner's gear fits the ability's weapon type
     */
    fun hasGear(owner: UnitModel): Boolean { return checkWeaponType(owner)  }

    /**
     * Requires a non-delayed Main or Support ability of Melee or Ranged type that isAIAvailable
     * also accepts. A null owner therefore always yields false.
     */
    fun canBeBasicAbility(owner:UnitModel?):Boolean =
        !info.delayed  && info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)
            && info.abilityType.equalsAmong(EAbilityType.Melee, EAbilityType.Ranged) && isAIAvailable(owner)


    /**
     * Differs from isAIAvailable in three ways: a cooling time of up to 1 turn is accepted, arrows
     * are not checked, and the healing potion cost is.
     */
    fun isAIAvailableNextTurn(owner: UnitModel): Boolean {

        // Outside Battle, delayed abilities fail at once; non-delayed ones go on to the remaining
        // checks.
        if (Global.mc.metaState == Environment.EMetaState.Battle || !info.delayed) {

            if (info.delayed) {
                // Delayed abilities need party rage of 100 (no party counts as 0), unless the
                // owner is a DelayedCaster, or has DesperationSurge while below one sixth of max HP.
                if (owner.party?.rage ?: 0 < 100 && !owner.hasPerk(AbilityIsAIAvailableNextTurnFilter1) && !(owner.hpRatio()<0.16666667f && owner.hasPerk(AbilityIsAIAvailableNextTurnFilter2))  )
                    return false
            }

            if (checkWeaponType(owner) && owner.isAbilityTypeAvailable(info.phyMagType, info.abilityType, info.school) && coolingTimeNeed<=1 && checkType(owner)) {
                if(info.healingPotionCost>0 && info.healingPotionCost> (owner.party?.inventory?.getHealingPotionN() ?: 0)) {
                    return false
                }
                return true
            }
        }
        return false
    }

    /**
     * Needs a non-null owner, zero remaining cooling time and, for arrow abilities, at least one
     * arrow. Potion cost is not checked here.
     */
    fun isAIAvailable(owner: UnitModel?): Boolean {
        if(owner==null )
            return false

        if (Global.mc.metaState == Environment.EMetaState.Battle || !info.delayed) {

            if (info.delayed) {
                // Same rage rule as isAIAvailableNextTurn, with this method's own pair of perk
                // filters.
                if (owner.party?.rage ?: 0 < 100 && !owner.hasPerk(AbilityIsAIAvailableFilter1)  && !(owner.hpRatio()<0.16666667f && owner.hasPerk(AbilityIsAIAvailableFilter2)) )
                    return false
            }

            if (checkWeaponType(owner) && owner.isAbilityTypeAvailable(info.phyMagType, info.abilityType, info.school) && coolingTimeNeed <= 0 && (!info.needArrow || owner.getArrows() > 0) && checkType(owner)) {
                return true
            }
        }
        return false
    }

    /**
     * Same gates as isAIAvailable except cooling time, with the healing potion cost added.
     */
    fun isEnemyAvailableIgnoreCoolingTime(owner: UnitModel): Boolean {
        if (Global.mc.metaState == Environment.EMetaState.Battle || !info.delayed) {

            if (info.delayed) {
                if (owner.party?.rage ?: 0 < 100 && !owner.hasPerk(AbilityIsEnemyAvailableIgnoreCoolingTimeFilter1) && !(owner.hpRatio()<0.16666667f && owner.hasPerk(AbilityIsEnemyAvailableIgnoreCoolingTimeFilter2)) )
                    return false
            }

            if (checkWeaponType(owner) && owner.isAbilityTypeAvailable(info.phyMagType, info.abilityType, info.school) && (!info.needArrow || owner.getArrows() > 0) && checkType(owner)) {
                if(info.healingPotionCost>0 && info.healingPotionCost> (owner.party?.inventory?.getHealingPotionN() ?: 0)) {
                    return false
                }
                return true
            }
        }

        return false
    }

    /**
     * The checks run in a fixed order and the first failure is returned, so with no mana and a
     * running cooldown the result is NO_MANA. Each skip flag disables only its own check; the
     * rage, weapon, soul, floor and potion checks can never be skipped.
     */
    open fun getAvailableType(owner: UnitModel?, skipAP: Boolean=false, skipMana: Boolean=false, skipCoolingTime: Boolean=false,
                              skipCharge: Boolean=false, skipArrow: Boolean=false, skipRestriction: Boolean=false, ignoreMetaState: Boolean=false): ESkillAvailType {

        val party = owner?.party

        //check is BattleOnly
        if(!ignoreMetaState && Global.mc.metaState == Environment.EMetaState.PrePareBattle && !usableOnPrepareBattle())
            return ESkillAvailType.BATTLE_ONLY
        if(info.battleOnly && Global.mc.metaState != Environment.EMetaState.Battle) {
            return ESkillAvailType.BATTLE_ONLY
        }
        // AP
        if(!skipAP && info.apCost!=0 && 1 > (owner?.get(EStat.AP) ?: 0) ) {
            return ESkillAvailType.NO_AP
        }

        // Rage
        if(info.delayed) {
            // With a null owner there is no perk bypass, so a delayed ability then depends on
            // party rage alone, and with no party that rage counts as 0.
            if(party?.rage ?: 0  <100 && (owner == null || (!owner.hasPerk(AbilityGetAvailableTypeFilter1) && !(owner.hpRatio()<0.16666667f && owner.hasPerk(AbilityGetAvailableTypeFilter2))))) {
                return ESkillAvailType.NO_RAGE
            }
        }

        // Weapon
        if(!checkWeaponType(owner)) {
            return ESkillAvailType.NO_WEAPON
        }

        // Skill restriction
        if(!skipRestriction && owner != null && !owner.isAbilityTypeAvailable(info.phyMagType, info.abilityType, info.school)) {
            return ESkillAvailType.SKILL_RESTRICTED
        }

        // Curse RANGED_THROW
        if(info.abilityType == EAbilityType.RangedThrow && (owner==null || owner[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]?.hasPerk { it.name == "Cursed" }==true)) {
            return ESkillAvailType.CURSED_WEAPON
        }

        //MANA
        if(!skipMana && !manaFree && manaCost != 0 && manaCost > (party?.mana ?: 0) ) {
            return ESkillAvailType.NO_MANA
        }
        //SOUL
        if(info.soulCost!=0 && info.soulCost > (party?.soul ?: 0)) {
            return ESkillAvailType.NO_SOUL
        }
        //COOLING TIME
        if(!skipCoolingTime && coolingTimeNeed>0) {
            return ESkillAvailType.COOLING
        }
        //CHARGE
        if(!skipCharge && maxCharge>0 && currentCharge <= 0
            && ((party?.soul ?: 0) <= 0 || owner == null || !owner.hasPerk(AbilityGetAvailableTypeFilter4))
        ) {
            return ESkillAvailType.NO_CHARGE
        }
        //ARROW
        if(!skipArrow && info.needArrow && (owner?.getArrows() ?: 0) <= 0) {
            return ESkillAvailType.NO_ARROW
        }
        //FLOOR TYPE
        if(!checkType(owner)) {
            return ESkillAvailType.NO_FLOOR
        }

        //POTION
        if(info.healingPotionCost>0 && info.healingPotionCost> (party?.inventory?.getHealingPotionN() ?: 0)) {
            return ESkillAvailType.NO_POTION
        }

        return ESkillAvailType.AVAILABLE
    }

    /**
     * Forwards every flag except showMessage. That flag only shows the failure description as a
     * negative message; it does not change the result.
     */
    open fun isAvailable(owner: UnitModel?, skipAP: Boolean=false, skipMana: Boolean=false, skipCoolingTime: Boolean=false,
                         skipCharge: Boolean=false, skipArrow: Boolean=false, showMessage: Boolean=false,skipRestriction: Boolean=false, ignoreMetaState: Boolean=false): Boolean {

        return getAvailableType(owner,skipAP,skipMana,skipCoolingTime,skipCharge,skipArrow,skipRestriction, ignoreMetaState).let { t ->
            if(showMessage && t!=ESkillAvailType.AVAILABLE) {
                MessageManager.showBigMessage(t.desc ?: "", type = MessageManager.EMessageType.Negative)
            }
            t == ESkillAvailType.AVAILABLE
        }

    }

    enum class ESkillAvailType {
        BATTLE_ONLY,
        NO_AP,
        NO_RAGE,
        NO_WEAPON,
        SKILL_RESTRICTED,
        CURSED_WEAPON,
        NO_MANA,
        NO_SOUL,
        COOLING,
        NO_CHARGE,
        NO_ARROW,
        NO_FLOOR,
        NO_POTION,
        AVAILABLE;

        /**
         * AVAILABLE maps to an empty string. Every other value maps to a bundle message used by
         * isAvailable and getDesc.
         */
        val desc
            get() = when(this) {
                BATTLE_ONLY -> bundle("battle_only_msg")
                NO_AP -> bundle("not_enough_ap_msg")
                NO_RAGE -> bundle("not_enough_rage_msg")
                NO_WEAPON -> bundle("no_weapon_msg")
                SKILL_RESTRICTED -> bundle("ability_type_is_restricted_msg")
                CURSED_WEAPON -> bundle("cannot_throw_cursed_weapon_msg")
                NO_MANA -> bundle("not_enough_mana_msg")
                NO_SOUL -> bundle("not_enough_soul_msg")
                COOLING -> bundle("skill_is_in_cooling_state_msg")
                NO_CHARGE -> bundle("not_enough_charge_msg")
                NO_ARROW -> bundle("not_enough_arrow_msg")
                NO_FLOOR -> bundle("no_floor_type_msg")
                NO_POTION -> bundle("need_healing_potion_msg")
                AVAILABLE -> ""
            }
    }

    /**
     * With no containType the result is true. When containType is set but the owner or its floor
     * is null, the result is false. An unknown type string passes.
     */
    fun checkType(owner: UnitModel?): Boolean {
        return info.containType?.let { type ->
            owner?.floor()?.let { random->
                when(type) {
                    "Rock"-> random.floorTerrainType == FloorModel.EFloorTerrainType.Rock
                    "Soil"->random.floorTerrainType == FloorModel.EFloorTerrainType.Soil
                    "Water"->random.waterTerrain!=null
                    "NotWater"->random.waterTerrain==null
                    else->true
                }
            } ?: false
        } ?: true
    }

    /**
     * With no argument the full cooling time of the current level is used.
     */
    fun setCoolingState(t: Int? = null) {
        if( t!=null) coolingTimeNeed=t
        else coolingTimeNeed = coolingTime
    }

    /**
     * Abilities without cooling time never gain waiting turns here.
     */
    fun increaseCoolingTime() {
        if(coolingTime>0) { coolingTimeNeed++ }
    }

    /**
     * Clamped so the count never goes below 0.
     */
    fun decreaseCoolingTime() {
        coolingTimeNeed--
        if(coolingTimeNeed<0) { coolingTimeNeed = 0 }
    }

    open fun onCancel(caster: UnitModel?) {
        raged = false
    }

    fun isUpgradable(): Boolean { return ownerItem==null && info.isUpgradable(baseLevel) }

    fun minRange() = info.rangeInfo.minRange
    /**
     * Depends on both level and raged. The next* variants use level + 1 to preview the following
     * level.
     */
    fun maxRange() = info.rangeInfo.maxRange(level, raged)

    fun rectangularRange() = info.rangeInfo.rectangular(level)
    fun nextRectangularRange() = info.rangeInfo.rectangular(level+1)
    fun rectangularSplash() = info.splashInfo.rectangular(level)
    fun nextRectangularSplash() = info.splashInfo.rectangular(level+1)

    fun nextMaxRange() = info.rangeInfo.maxRange(level+1, raged)

    fun minSplash() = info.splashInfo.minRange
    fun maxSplash() = info.splashInfo.maxRange(level, raged)

    fun nextMaxSplash() = info.splashInfo.maxRange(level+1, raged)

    /**
     * Needs a positive ragedCost that the current party's soul covers, and no rage already active.
     * A missing party counts as 0 soul.
     */
    fun isRageable(): Boolean {
        if(info.ragedCost>0 && info.ragedCost <= (Global.mc.currentParty?.soul ?: 0)) {
            return !raged
        }
        return false
    }

    fun removeCoolingState() {
        coolingTimeNeed = 0
    }

    fun useRage() {
        raged = true
    }

    /**
     * The yellow "unavailable" line is added only when addAvail is set, the status is not
     * AVAILABLE and the state is Battle. NO_WEAPON never gets the line.
     */
    fun getDesc(unit: UnitModel? = null, addDesc:Boolean=true, addAvail:Boolean=false): String {

        return if(addAvail) {
            getAvailableType(unit).let { t->
                if(t != ESkillAvailType.NO_WEAPON && (t == ESkillAvailType.AVAILABLE || Global.mc.metaState != Environment.EMetaState.Battle )) {
                    info.getDesc(unit, addDesc)
                }
                else {
                    "[YELLOW]${bundle("unavailable_skill")}: ${t.desc}[]\n\n${info.getDesc(unit, addDesc)}"
                }
            }
        } else {
            info.getDesc(unit, addDesc)
        }
    }

    fun getKnowledgeInfo(): String {
        return if(info.schoolLevel>0 && info.school != SchoolOfAbility.Etc) {
            I18NManager.getBundle("memorize_info_message", info.school.getName(), info.schoolLevel.toString())
        }
        else {
            I18NManager.getBundle("no_knowledge_message")
        }
    }

    fun getDescAndDmgDesc(unit: UnitModel?, addAvail: Boolean=true): String {
        // trimEnd drops the trailing newline that getAmountString always appends.
        return (getDesc(unit, true, addAvail)+"\n"+getDmgDesc(unit)).trimEnd()
    }

    /**
     * Returns empty for a null unit or for Passive and Reaction abilities. For conditional infos
     * it temporarily points statChangeInfos at each conditional array so the primary and
     * penetrated lookups read it. It then sets the field to null so the Else line uses the info's
     * array, which also clears any choice made by setStatChangeInfos.
     */
    fun getDmgDesc(unit: UnitModel?): String {
        return if(unit != null && !info.slotType.equalsAmong(EAbilitySlotType.Passive, EAbilitySlotType.Reaction)) {
            if(info.conditionalStatChangeInfos != null) {
                var conditionalStr = "\n"
                info.conditionalStatChangeInfos?.forEach {
                    statChangeInfos = it.value
                    conditionalStr += "[GREEN]* ${bundle(it.key)}" +
                            "[]\n    => ${(getPrimaryStatChangeInfo() ?: getPenetratedStatChangeInfo()).let { getDmgInfo(it, unit, false)} }"
                }
                statChangeInfos = null

                conditionalStr += "[GREEN]* ${bundle("Else")}" +
                        "[]\n    => ${(getPrimaryStatChangeInfo() ?: getPenetratedStatChangeInfo()).let { getDmgInfo(it, unit, false)} }"

                conditionalStr
            }
            else {
                getDmgInfo(getPrimaryStatChangeInfo() ?: getPenetratedStatChangeInfo(), unit)
            }
        }
        else ""
    }

    /**
     * Branches are tried in order: magical or healing, then MainWeapon or OffWeapon amounts, then
     * melee or ranged physical, then other attacks, and finally a perk effect named by arg. A
     * weapon-based amount whose matching weapon is not wielded falls through to the empty string.
     * showMods appends the matching damage stat's modifier info.
     */
    fun getDmgInfo(primaryStatInfo: StatChangeInfo?, unit: UnitModel, showMods:Boolean=true): String {
        if (primaryStatInfo != null) {
            val amount = StatChangeComputer.getMinAmount(null, unit, primaryStatInfo)
            val acc = StatChangeComputer.getAcc(null, unit, primaryStatInfo, false)
            val crit = StatChangeComputer.getCrit(null, unit, primaryStatInfo)
            val minRange = minRange()
            val maxRange = maxRange()
            var str = ""

            // Crit is passed as null when it is 0 or less. getAmountString drops a crit of 0 or
            // less anyway, so the other branches, which pass crit directly, print the same way.
            if (primaryStatInfo.isMagicalAttack() || primaryStatInfo.statChangeType == EStatChangeType.Healing) {
                str = getAmountString(amount, acc, if (crit > 0) crit else null, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)
                if(showMods) {
                    unit.getStat(EStat.MAGIC_DAM)?.let{
                        str += it.getModInfo() ?: ""
                    }
                }

                return str
            } else if (primaryStatInfo.amountType == AbilityInfoStatChangeInfo.EAmountType.MainWeapon) {
                if(unit.isWieldingMeleeMainWeapon)
                {

                    str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                    if(showMods) {
                        unit.getStat(EStat.MAIN_HAND_DAM)?.let{
                            str += it.getModInfo() ?: ""
                        }
                    }

                    return str
                }
                else if (unit.isWieldingRangedMainWeapon)
                {

                    str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                    if(showMods) {
                        unit.getStat(EStat.MAIN_HAND_RANGED_DAM)?.let{
                            str += it.getModInfo() ?: ""
                        }
                    }

                    return str
                }
            } else if (primaryStatInfo.amountType == AbilityInfoStatChangeInfo.EAmountType.OffWeapon) {
                if(unit.isWieldingMeleeOffWeapon)
                {
                    str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                    if(showMods) {
                        unit.getStat(EStat.OFF_HAND_DAM)?.let{
                            str += it.getModInfo() ?: ""
                        }
                    }

                    return str
                }
                else if (unit.isWieldingRangedOffWeapon)
                {
                    str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                    if(showMods) {
                        unit.getStat(EStat.OFF_HAND_RANGED_DAM)?.let{
                            str += it.getModInfo() ?: ""
                        }
                    }

                    return str
                }

            } else if (primaryStatInfo.dmgType == EDmgType.PhysicalMelee) {
                str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                if(showMods) {
                    unit.getStat(EStat.ABS_PHY_DAM)?.let{
                        str += it.getModInfo() ?: ""
                    }
                }

                return str
            } else if (primaryStatInfo.dmgType == EDmgType.PhysicalRanged) {
                str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)

                if(showMods) {
                    unit.getStat(EStat.ABS_PHY_RANGED_DAM)?.let{
                        str += it.getModInfo() ?: ""
                    }
                }

                return str
            }
            else if (primaryStatInfo.isAttack()) {
                str = getAmountString(amount, acc, crit, if (minRange > 0) minRange else null, maxRange, primaryStatInfo)
                // Generic attacks get a leading newline and never show modifier info.
                return "\n" + str
            }
            else {
                primaryStatInfo.arg?.let {
                    str = ""

                    // The perk level is taken from amount, with 1 used when amount is 0 or less.
                    // The perk description comes from the asset perk map keyed by arg.
                    val perkLevel = if(primaryStatInfo.amount>0) primaryStatInfo.amount else 1
                    val perkDesc = Global.assets.perkInfoMap.getOrNull(it)?.getPerkInfoDescription(perkLevel) ?: ""

                    val perkType = PerkGenerator.getStatusEffectType(it)


                    str += " " + (if(perkType != null && perkType!=Perk.EStatusEffectType.None) " ${I18NManager.getBundle("type")}: [GREEN]${perkType.getName()}[] " else "") +
                            (if (primaryStatInfo.accuracy > 0) " ${I18NManager.getBundle("acc")}: ${primaryStatInfo.accuracy}% " else "") +
                            (if (primaryStatInfo.duration > 0) " ${I18NManager.getBundle("duration")}: ${primaryStatInfo.duration} " else "") + "\n" + perkDesc

                    return str

                }
            }
        }
        return ""
    }

    /**
     * Builds one line that ends in a newline. For example, amount 12, acc 90, crit 5 and range 2
     * to 4 give the damage label, then " : 12  ", then the acc label with "90% ", then the crit
     * label with "5%", then the range label with "2 ~ 4". "%" follows the amount only for
     * RelativeToMAXHP.
     */
    fun getAmountString(amount: Int, acc: Int, crit: Int?, minRange: Int?, maxRange: Int?, statInfo: StatChangeInfo): String {
        val dmgType = if(statInfo.statChangeType == EStatChangeType.Healing) I18NManager.getBundle("heal") else  I18NManager.getBundle("damage")
        val critStr = if (crit != null && crit > 0) bundle("crit") + ": " + crit.toString() + "%" else ""

        // When minRange is null or 0 or less, only the maximum range is printed. When maxRange is
        // null or 0 or less, the range part is empty.
        val rangeStr = if (maxRange != null && maxRange > 0) {
            if (minRange == null || minRange <= 0)
                I18NManager.getBundle("range") + ": " + maxRange.toString()
            else I18NManager.getBundle("range") + ": " + minRange.toString() + " ~ " + maxRange.toString()
        } else {
            ""
        }

        return  dmgType + " : " + amount.toString() + " " + (if (statInfo.amountType == AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP) "%" else "") + " " +
                I18NManager.getBundle("acc") + ": " + acc.toString() + "% " + critStr + " " + rangeStr + "\n"
    }

    fun getUpgradeInfo(): String {
        return "[RED]${I18NManager.getBundle("upgrade_cost")}:${getUpgradeCost()} ${I18NManager.getBundle("soul")}[]\n\n"
    }

    /**
     * The index is min(level, size) - 1 for level 1 and up, and 0 otherwise; soul is then
     * subtracted. For example, costs [3, 5, 8], level 2 and soul 1 give 5 - 1 = 4, and any level
     * of 3 or more uses 8. Without a cost list the result is -1.
     */
    fun getUpgradeCost() = info.soulCostForUpgrade?.run {
        get(if(level>=1) { min(level, size).let { if(it<size) it else size } -1 } else 0) - soul
    } ?: -1

    /**
     * Pays only when the cost is positive and the party's soul covers it. A cost of 0 or -1
     * returns false. incBaseLevel resets soul after the payment.
     */
    fun upgradeUsingSoul(unit: UnitModel?=null): Boolean {
        val cost = getUpgradeCost()
        if(cost>0 && (unit?.party?.soul ?: 0) >= cost ) {
            unit?.party?.addSoul(-cost)
            incBaseLevel()
            unit?.let {
                LogManager.addLog(LogManager.ELogType.LOG_UpgradeSkill,
                    it, this
                )
            }

        }
        else {
            return false
        }
        return true
    }

    /**
     * Raises the base level without any soul check or payment, and soul is reset through
     * incBaseLevel.
     */
    fun upgrade(times:Int=1, unit: UnitModel?=null) {
        incBaseLevel(times)
        unit?.let {
            LogManager.addLog(LogManager.ELogType.LOG_UpgradeSkill,
                it, this
            )
        }
    }

    fun checkWeaponType(owner: UnitModel?): Boolean {
        return info.checkWeaponType(owner)
    }
    /**
     * Picks the stat change infos whose condition matches the model's floor, its item and its unit
     */
    fun setStatChangeInfos(model: Model?) {
        // The unit and the item found on the model's floor are what the conditions test against.
        val floor = model?.floor()
        val pusherModel = floor?.content as? UnitModel
        var pusherItemModel: ItemModel? = floor?.let { it.itemSlot }?.itemModel

        // The getter already falls back to info.statChangeInfos, so this branch runs only when
        // both are null.
        if(statChangeInfos==null) {
            statChangeInfos = info.statChangeInfos
        }

        // The first key whose condition holds, in the map's iteration order, wins. When none
        // matches, the field keeps its current value.
        info.conditionalStatChangeInfos?.forEach {
            if(checkCondition(it.key, floor, pusherItemModel, pusherModel)) {
                statChangeInfos = it.value
                return
            }
        }


    }


    /**
     * A per-instance override that the JVM transient flag keeps out of field serialization. Reads
     * fall back to info.statChangeInfos whenever it is null, so assigning null restores the info's
     * own array.
     */
    @Transient
    var statChangeInfos: Array<AbilityInfoStatChangeInfo>?  = null
        get() = field ?: info.statChangeInfos

    /**
     * Filled once by the itemModel setter and read by restoreStatChangeInfos.
     */
    @VersionFieldSerializer.Since(260307)
    var statChangeInfoBackup: Array<AbilityInfoStatChangeInfo>? = null


    /**
     * find returns the first entry targeting Primary, resolved at the current level. The Skill
     * variant below returns the raw entry without resolving it.
     */
    fun getPrimaryStatChangeInfo() = statChangeInfos?.find{
        it.targetType == AbilityInfoStatChangeInfo.ETargetType.Primary} ?.getStatChangeInfo(level, false)

    fun getPrimarySkillStatChangeInfo() = statChangeInfos?.find{
        it.targetType == AbilityInfoStatChangeInfo.ETargetType.Primary}

    fun getSecondaryStatChangeInfo() = statChangeInfos?.find{
        it.targetType == AbilityInfoStatChangeInfo.ETargetType.Secondary} ?.getStatChangeInfo(level, false)

    fun getPenetratedStatChangeInfo() = statChangeInfos?.find{
        it.targetType == AbilityInfoStatChangeInfo.ETargetType.Penetrated} ?.getStatChangeInfo(level, false)

    fun getPushInfo() = statChangeInfos?.find{
        it.statChangeType  == EStatChangeType.Push} ?.getStatChangeInfo(level, false)


    /**
     * Only the first Damaging entry with an Absolute amount counts. Per-level numbers, when
     * present, are read at index level - 1 through getBounded, so level 3 reads index 2; otherwise
     * the flat amount is used. Any other case gives 0.
     */
    fun getDmg(): Int {
        val amountInfo = statChangeInfos?.find{
            it.statChangeType  == EStatChangeType.Damaging} ?: return 0

        return if (amountInfo.amountType == AbilityInfoStatChangeInfo.EAmountType.Absolute) {

            if (amountInfo.numbers != null) {
                amountInfo.numbers?.getBounded(level - 1)?.let {
                    it.amount
                } ?: 0
            } else {
                amountInfo.amount
            }
        } else {
            0
        }
    }

    fun getPrimaryDamageType(): EDmgType? {
        val amountInfo = statChangeInfos?.find{
            it.statChangeType  == EStatChangeType.Damaging}
        return amountInfo?.dmgType
    }

    /**
     * A running tutorial can veto the selection. While an in-game tip is running, nothing happens.
     * Otherwise the ability either opens its window or goes straight to setSkill.
     */
    fun setPlayerSkill() {
        if(TutorialManager.isRunning) {
            if(!TutorialManager.onSetAbility(Global.mc.selectedModel, this))
                return
        }
        else if(InGameTipManager.isRunning) {
            return
        }

        Global.mc.selectedModel.let { unit->
            if(info.showWindow && unit != null)
                openWindow(unit)
            else
                setSkill(unit)
        }
    }

    /**
     * Each branch configures the presenter's mode and data before calling open. ChooseItem and
     * ChooseUnit do nothing when no selection info exists for this level, and they clear the
     * pending temp slot or unit first.
     */
    open fun openWindow(unit: UnitModel) {
        Global.hud?.pieMenu?.close()
        when(info.windowType) {

            SkillInfo.EWindowType.ChooseItem ->{
                info.getSelectItemInfo(level)?.let{
                    Global.cm.tempSlot = null

                    Windows.useInventoryPresenter.useType = UseInventoryPresenter.UseType.EChoose
                    Windows.useInventoryPresenter.setItems(it)
                    Windows.useInventoryPresenter.ability = this
                    Windows.useInventoryPresenter.unit = unit
                    Windows.useInventoryPresenter.open()
                }

            }

            SkillInfo.EWindowType.QuickSlot -> {
                Global.hud?.pieMenu?.close()

                Windows.useInventoryPresenter.useType = UseInventoryPresenter.UseType.EQuick
                Windows.useInventoryPresenter.setParty(unit.party)
                Windows.useInventoryPresenter.open()
            }

            SkillInfo.EWindowType.PlayingCard -> {
                (unit.findPerk { it is PlayingCardDeck }).let {
                    Windows.useInventoryPresenter.useType = UseInventoryPresenter.UseType.ECard
                    Windows.useInventoryPresenter.setItems((it as? PlayingCardDeck)?.drawnCards)
                    Windows.useInventoryPresenter.ability = this
                    Windows.useInventoryPresenter.unit = unit
                    Windows.useInventoryPresenter.open()
                }

            }

            SkillInfo.EWindowType.ChooseUnit ->{
                info.getSelectUnitInfo(level)?.let{
                    Global.cm.tempUnit = null

                    Windows.chooseUnitPresenter.setUnits(it)
                    Windows.chooseUnitPresenter.ability = this
                    Windows.chooseUnitPresenter.unit = unit
                    Windows.chooseUnitPresenter.open()
                }

            }

            else -> { //ThrowWindow
                Windows.useInventoryPresenter.useType = UseInventoryPresenter.UseType.EThrow
                Windows.useInventoryPresenter.unit = unit //UnitModel 가 caster
                Windows.useInventoryPresenter.setParty(unit.party)
                Windows.useInventoryPresenter.open()
            }
        }

    }

    /**
     * A StaticAbility executes at once on the selected model. A noRanges ability builds its
     * TargetData and runs it immediately under PlayerActingState. Any other ability computes its
     * range from unit and waits in ChooseTargetState. In PrePareBattle the AP, mana and cooling
     * costs are zeroed.
     */
    fun setSkill(unit: UnitModel?) {
        if(this is StaticAbility) {
            ChooseTargetState.targetData = TargetData(this)
            execute(Global.mc.selectedModel)
        }
        else if(info.noRanges) {

            unit?.let {
                ChooseTargetState.targetData = TargetData(this).apply {
                    caster = unit
                    if(Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                        apCost = 0
                        manaCost = 0
                        coolingTime = 0
                    }
                }
                PlayerActingState.mainAbility = this
                Global.gsm?.currentState = PlayerActingState
                Global.cm.runTargetData(*arrayOf(ChooseTargetState.targetData!!))
                // Needs Global.cm.tempSlot to be set, since the slot is force-unwrapped when
                // queuing its removal.
                if(disposableItemAbility) {
                    Global.cm.addDerivedCommand(*arrayOf<Command>(CItem(CItem.EItemCommand.REMOVE, null, Global.cm.tempSlot!!)))
                }
            }

        }
        else {
            // Weapons are swapped before the range is computed, so the range reflects the swapped
            // gear.
            if(info.needSwapWeapons(unit)) {
                unit?.inventory?.swapWeapons()
            }
            unit?.let {
                ChooseTargetState.targetData = TargetData(this).apply {
                    // The caster comes from the selected model, which must be non-null here, while
                    // the range is computed from unit. selectedModel is then set to unit.
                    caster = Global.mc.selectedModel!!
                    rangeList = TargetComputer.computeRange(unit, this@Ability)
                    if(Global.mc.metaState == Environment.EMetaState.PrePareBattle) {
                        apCost = 0
                        manaCost = 0
                        coolingTime = 0
                    }
                }
                Global.gsm?.currentState = ChooseTargetState
                Global.mc.selectedModel = unit

            }
        }

    }

    /**
     * Returns false for every owner.
     */
    fun isOverUseAvailable(owner: UnitModel): Boolean {
        return false
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun onInputReceived(input: GameInput):Boolean {
        return false
    }

    /**
     * Each change recomputes the stat and then rebuilds the passive perk at the new value. With no
     * skill set, only the recompute happens.
     */
    class SkillLevelStat(): Stat(EStat.LVL) {
        var skill: Ability? = null
        override fun changed(init: Boolean, log: Boolean) {
            computeStat()
            skill?.updatePassiveCustomPerk(value())
        }
    }
}
