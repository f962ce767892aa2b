/*
 * SkillInfo holds one skill's static definition: costs, targeting, per-level stat-change tables,
 * cooldowns, weapon requirements and upgrade limits. Gameplay code asks it whether the equipped
 * weapons allow the skill, whether a gun must first move to the main hand, what a level costs or
 * cools down, and how far the skill can be upgraded. The description methods turn the same fields
 * into localized text through I18NManager and bundle. Per-level tables are indexed by level minus
 * one and clamped to their last entry. getInfoBlocks picks conditional info blocks through
 * checkCondition from the terrain and item at a target's floor, and the companion builds skill
 * books whose level is clamped to getMaxUpgrade.
 */
package com.jalnetor.game.abilities

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo.ENumber
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.diffStr
import com.jalnetor.game.basics.diffStrMul
import com.jalnetor.game.basics.getAbbreviation
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ItemModel.EWeaponType.Axe
import com.jalnetor.game.model.items.ItemModel.EWeaponType.Club
import com.jalnetor.game.model.items.ItemModel.EWeaponType.Spear
import com.jalnetor.game.model.items.ItemModel.EWeaponType.Sword
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.Difficulty
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.SnowTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.items.CorpseModel

/**
 * Most properties are open and carry defaults, so subclasses can override single values while the
 * shared methods below keep reading them through the same names.
 */
open class SkillInfo {
    open var name = ""

    var slotType: EAbilitySlotType = EAbilitySlotType.Main
    var abilityType = EAbilityType.Etc
    var phyMagType = EPhyMagType.Physical
    var secandaryAbilityType = EAbilityType.Etc
    var primaryDmgType: EDmgType = EDmgType.None
    var school: SchoolOfAbility = SchoolOfAbility.Etc
    var schoolLevel = 1

    open var iconName: String? = null

    var perkName: String? = null

    open var projType: EProjectileType = EProjectileType.None
    open var secondProjType: EProjectileType = EProjectileType.None

    open var description: String = ""

    /**
     * Defaults to one action point when a definition gives no cost.
     */
    open var apCost = 1
    open var rangeInfo: TargetingInfo = TargetingInfo()
    open var splashInfo: TargetingInfo = TargetingInfo()

    open var infoBlocks: ArrayList<CommandInfoBlock> = ArrayList<CommandInfoBlock>()
    /**
     * Starts with one entry, and getUpgradeChange, getUpgradeChange2 and removePerkOnlySkill read
     * index 0 directly, so the array must never be left empty.
     */
    open var statChangeInfos = arrayOf(AbilityInfoStatChangeInfo())
    open var rageBonus = arrayOf(StatChangeInfo())
    var spawnType = ESpawnType.Normal
    open var healingPotionCost = 0
    open var delayed = false
    open var hasRecoil = false
    open var maxCharge = 0
    open var maxChargeQuest: Int? = null
    var needSecondaryTarget = false
    open var secondaryRangeInfo: TargetingInfo = TargetingInfo()
    open var basePrice = 0
    open var manaCost = 0
    open var ragedCost = 0
    open var hpCost = 0
    open var soulCost = 0
    /**
     * Upgrade soul costs by level, read as index level minus one by getUpgradeCost; when null,
     * isUpgradable returns false at every level.
     */
    open var soulCostForUpgrade: IntArray? = null
    /**
     * When set, it replaces the flat coolingTime below for every level, and it must then hold at
     * least one entry.
     */
    private var coolingTimeForLevel: Array<Int>? = null
    private var coolingTime = 0

    open var showWindow = false
    /**
     * With Kryo's VersionFieldSerializer, a field marked Since is expected only in data written at
     * or after that version, so older saved data still loads and leaves this null.
     */
    @field:VersionFieldSerializer.Since(260220)
    var windowType: EWindowType? = null
    var battleOnly = false
    var usableOnPrepareBattle = false // Possible to use during prepare battle turn
    open var secondaryRangeCasterCenter = false // Secondary Range is centered on user
    var skillLevel = 0
    var needToDisplay = false
    var system = false
    var containType: String? = null
    open var summonLimitForLevel: IntArray? = null
    var customPerkInfo: CustomPerk.PerkInfo? = null

    var needArrow = false // must equipped with Arrow
    /**
     * A null list puts no requirement on that hand; when both lists are null, checkWeaponType
     * passes even without an owner.
     */
    open var offWeaponType: Array<ItemModel.EWeaponType>? = null
    open var mainWeaponType: Array<ItemModel.EWeaponType>? = null
    open var needTwoHanded = false

    @field:VersionFieldSerializer.Since(260227)
    open var conditionalStatChangeInfos: HashMap<String, Array<AbilityInfoStatChangeInfo>>? = null
    /**
     * Keys are condition names understood by checkCondition. If several keys match, getInfoBlocks
     * returns the first one in HashMap iteration order.
     */
    @field:VersionFieldSerializer.Since(260227)
    open var conditionalInfoBlocks: HashMap<String, ArrayList<CommandInfoBlock>>? = null


    var aiSkipArg: String? = null
    var aiSkipCondition: EAIRestriction? = null
    var aiForbidden = false
    var noRanges = false

    @Transient
    var learnableClasses = ArrayList<String>()

    enum class EWindowType {
        Inventory,
        ChooseItem,
        ChooseUnit,
        QuickSlot,
        PlayingCard
    }

    // Levels past the end of the per-level table use its last entry
    fun coolingTime(level: Int): Int {
        val coolingTimeForLevel = this.coolingTimeForLevel
        if (coolingTimeForLevel != null) {
            // Level 0 or below reads the first entry. For the table [3, 2, 1], level 2 reads index
            // 1 and gives 2, while level 5 gives index 4, which is past the end, so it falls back
            // to 1.
            val index = if (level >= 1) level - 1 else 0
            return if (index < coolingTimeForLevel.size) coolingTimeForLevel[index]
            else coolingTimeForLevel[coolingTimeForLevel.size - 1]
        }
        // Without a per-level table, every level shares this one value.
        return coolingTime
    }

    /**
     * Returns true when the owner's current hands satisfy mainWeaponType, offWeaponType and
     * needTwoHanded, with one allowance for a gun held in the off hand.
     */
    fun checkWeaponType(owner: UnitModel?): Boolean {
        val inventory: UnitInventory? = if (owner == null) null else owner.inventory
        val mainWeaponTypes = this.mainWeaponType
        val offWeaponTypes = this.offWeaponType
        // No requirement at all means the check passes, even for a null owner.
        if (mainWeaponTypes == null && offWeaponTypes == null) return true

        // Once a weapon is required, a missing owner or inventory fails the check.
        if (inventory == null) return false
        if (this.needTwoHanded) {
            // An empty main hand counts as not two-handed and fails here.
            if (!(inventory.get(EInventorySlots.GEAR_MAIN_HAND)?.isTwoHanded ?: false)) return false
        }

        // An empty slot reads as the Empty type, so a list that contains Empty accepts a bare
        // hand.
        val weaponTypeMainHand = inventory.get(EInventorySlots.GEAR_MAIN_HAND)?.weaponType ?: ItemModel.EWeaponType.Empty
        val weaponTypeOffHand = inventory.get(EInventorySlots.GEAR_OFF_HAND)?.weaponType ?: ItemModel.EWeaponType.Empty
        // An empty slot counts as available; only an occupied slot can mark itself unavailable.
        val mainHandAvailable = (inventory.get(EInventorySlots.GEAR_MAIN_HAND)?.available ?: true)
        val offHandAvailable = (inventory.get(EInventorySlots.GEAR_OFF_HAND)?.available ?: true)


        var mainOK = true
        var offOK = true

        if (mainWeaponTypes != null) {
            // The main hand fails if it is unavailable or its type is missing from the allowed
            // list.
            val notCompatibleMainHand = !mainHandAvailable || !mainWeaponTypes.contains(weaponTypeMainHand)
            if (notCompatibleMainHand) {
                if (offWeaponTypes == null) {
                    // This exception applies only to skills with main-hand requirements alone.
                    // Example: the main list is [Gun], the main hand holds a Sword and the off
                    // hand holds an available Gun, so mainOK stays true and needSwapWeapons
                    // reports that the gun must move first.
                    if (mainWeaponTypes.contains(ItemModel.EWeaponType.Gun) &&
                        weaponTypeMainHand != ItemModel.EWeaponType.Gun &&
                        weaponTypeOffHand == ItemModel.EWeaponType.Gun &&
                        offHandAvailable
                    ) {
                        // a gun held in the off hand can be swapped to the main hand
                    } else
                        mainOK = false
                } else
                    mainOK = false
            }
        }

        // The off-hand check is independent and has no swap allowance.
        if (offWeaponTypes != null) {
            if (!offHandAvailable || !offWeaponTypes.contains(weaponTypeOffHand))
                offOK = false
        }


        return mainOK && offOK
    }

    /**
     * True only in the case that checkWeaponType lets through by swapping: a main-hand-only gun
     * skill, a non-gun main hand and an available gun in the off hand.
     */
    fun needSwapWeapons(owner: UnitModel?): Boolean {
        val inventory: UnitInventory? = if (owner == null) null else owner.inventory
        val mainWeaponTypes = this.mainWeaponType
        val offWeaponTypes = this.offWeaponType

        // A null owner or inventory never needs a swap.
        if (inventory == null) return false

        val weaponTypeMainHand = inventory.get(EInventorySlots.GEAR_MAIN_HAND)?.weaponType ?: ItemModel.EWeaponType.Empty
        val weaponTypeOffHand = inventory.get(EInventorySlots.GEAR_OFF_HAND)?.weaponType ?: ItemModel.EWeaponType.Empty
        val mainHandAvailable = (inventory.get(EInventorySlots.GEAR_MAIN_HAND)?.available ?: true)
        val offHandAvailable = (inventory.get(EInventorySlots.GEAR_OFF_HAND)?.available ?: true)

        // Skills with off-hand requirements, or with no main-hand list, never swap.
        if (mainWeaponTypes == null || offWeaponTypes != null) return false
        // This mirrors the allowance in checkWeaponType, so both methods agree on which loadouts
        // pass only after a swap.
        if (!mainHandAvailable || !mainWeaponTypes.contains(weaponTypeMainHand))
            if (mainWeaponTypes.contains(ItemModel.EWeaponType.Gun) &&
                weaponTypeMainHand != ItemModel.EWeaponType.Gun &&
                weaponTypeOffHand == ItemModel.EWeaponType.Gun &&
                offHandAvailable
            ) return true

        return false
    }

    /**
     * Only the off-hand list is checked for Bow.
     */
    fun isBowSkill(): Boolean {
        return offWeaponType?.contains(ItemModel.EWeaponType.Bow) ?: false
    }

    /**
     * True if either hand's list accepts a gun; isDualGunSkill needs both.
     */
    fun isGunSkill(): Boolean {
        val mainHandGun = mainWeaponType?.contains(ItemModel.EWeaponType.Gun) ?: false
        val offHandGun = offWeaponType?.contains(ItemModel.EWeaponType.Gun) ?: false
        return mainHandGun || offHandGun
    }

    fun isDualGunSkill(): Boolean {
        val mainHandGun = mainWeaponType?.contains(ItemModel.EWeaponType.Gun) ?: false
        val offHandGun = offWeaponType?.contains(ItemModel.EWeaponType.Gun) ?: false
        return mainHandGun && offHandGun
    }

    /**
     * The getter rebuilds the text from the localized name on every read and never reads the
     * backing field.
     */
    open var shortName: String = ""
        get() = I18NManager.getAbName(name).getAbbreviation()

    /**
     * A curse here means a magical skill whose type is Nerf.
     */
    fun isCurse(): Boolean {
        return phyMagType == EPhyMagType.Magical && abilityType == EAbilityType.Nerf
    }

    /**
     * Requires a main-hand list, no off-hand list and no gun in either list, and excludes the
     * Ranged type even when a weapon is listed.
     */
    fun isMainMeleeSkill(): Boolean {
        return (mainWeaponType != null &&
                offWeaponType == null && !isGunSkill() &&
                abilityType != EAbilityType.Ranged)
    }

    /**
     * Builds the full description by concatenation: the localized description, then separate
     * paragraphs for each special property, then the weapon requirement from
     * getWeaponTypeDescription.
     */
    fun getDesc(unit: UnitModel? = null, addDesc: Boolean = true): String {
        // The range's containType wins; the splash value is used only when the range has none.
        var containType = rangeInfo.containType
        if (containType == null)
            containType = splashInfo.containType

        // "Origin" and "NoItem" add no paragraph, and Rock or Soil use the material template
        // instead of the container one. Only the first stat change is checked for demolish. Each
        // cost paragraph passes its number to the template, so hpCost 3 fills blood_magic_desc
        // with "3".
        val desc =
            (if (addDesc) I18NManager.getAbDesc(name) + "\n" else "") +
                    (if (containType != null && containType != "Origin" && containType != "NoItem") {
                        "\n" + (if (arrayOf(
                                "Rock",
                                "Soil"
                            ).contains(containType)
                        ) {
                            // The "_specific" bundle string is looked up first and passed as the
                            // argument of the outer template.
                            I18NManager.getBundle(
                                "material_type_desc", I18NManager.getBundle(containType + "_specific")
                            )
                        } else
                            I18NManager.getBundle("contain_type_desc", I18NManager.getBundle(containType + "_specific"))) + "\n"
                    } else "") +
                    (if (statChangeInfos.getOrNull(0)?.arg == "demolish") "\n" + I18NManager.getBundle(
                        "demolish_skill_desc"
                    ) + "\n" else "") +
                    (if (delayed) "\n" + I18NManager.getBundle("desperation_move_desc") + "\n" else "") +
                    (if (hasRecoil) "\n" + I18NManager.getBundle("recoil_magic_desc") + "\n" else "") +
                    (if (maxCharge > 0) "\n" + I18NManager.getBundle("limited_magic_desc") + "\n" else "") +
                    (if (hpCost > 0) "\n" + I18NManager.getBundle("blood_magic_desc", "$hpCost") + "\n" else "") +
                    (if (soulCost > 0) "\n" + I18NManager.getBundle("soul_magic_desc", "$soulCost") + "\n" else "") +
                    (if (healingPotionCost > 0) "\n" + I18NManager.getBundle("need_potion_desc", "$healingPotionCost") + "\n" else "") +
                    getWeaponTypeDescription()

        return desc
    }

    /**
     * With showUpgrade, the next level's values are also computed so each line can show the
     * difference; otherwise the next values stay null.
     */
    fun getSimpleAmountDesc(level: Int, showUpgrade: Boolean = false): String {
        var range = rangeInfo.maxRange(level, false)
        var splash = splashInfo.maxRange(level, false)
        var count = splashInfo.getHittingTime(level)
        var range2: Int? = null
        var splash2: Int? = null
        var count2: Int? = null
        if (showUpgrade) {
            range2 = rangeInfo.maxRange(level + 1, false)
            splash2 = splashInfo.maxRange(level + 1, false)
            count2 = splashInfo.getHittingTime(level + 1)
        }

        // The hitting-times line appears when the current count is positive or a next count exists
        // and is positive; otherwise only a newline is emitted before the stat text.
        var desc = (if (count > 0 || count2 != null && count2 > 0) "    " + bundle(
            "hitting_times"
        ) + ": ${count} ${count.diffStr(count2)}\n" else "\n") +
                (getStatDesc(getPrimaryStatChangeInfo(level), if (showUpgrade) getPrimaryStatChangeInfo(level + 1) else null))
        return desc
    }

    /**
     * Formats a damage or healing stat with an accuracy line. It returns an empty string for a
     * null stat and for any other stat change type or amount type.
     */
    fun getStatDesc(statInfo: StatChangeInfo?, nextInfo: StatChangeInfo? = null): String {
        var desc = ""
        if (statInfo == null) return desc
        when (statInfo.statChangeType) {
            // Absolute shows flat numbers, RelativeToMAXHP shows a percentage of HP, the weapon
            // types show percentages of the weapon's damage and accuracy, and MaxAbsRelHP shows
            // the larger of the flat and HP-based amounts.
            EStatChangeType.Damaging -> {
                when (statInfo.amountType) {
                    AbilityInfoStatChangeInfo.EAmountType.Absolute -> {
                        desc += "    " + bundle("damage") + ": ${statInfo.amount} ${statInfo.amount.diffStr(
                            nextInfo?.amount
                        )}/ "
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${statInfo.accuracy.diffStr(
                            nextInfo?.accuracy
                        )}\n"
                    }
                    // The accuracy here stays a flat number; only the damage is a percentage.
                    AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP -> {
                        desc += "    " + bundle("damage") + ": " + ("${bundle(
                            "of_HP",
                            statInfo.amountPercent.toString() + "% ${statInfo.amountPercent.diffStrMul(nextInfo?.amountPercent)}"
                        )}") + "/ "
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${statInfo.accuracy.diffStr(
                            nextInfo?.accuracy
                        )}\n"
                    }
                    // Main-hand and off-hand scaling share one format and read accPercent instead
                    // of accuracy.
                    AbilityInfoStatChangeInfo.EAmountType.MainWeapon, AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                        desc += "    " + bundle("damage") + ": " + (statInfo.amountPercent.toString() + "% " +
                                "${statInfo.amountPercent.diffStrMul(nextInfo?.amountPercent)}") + "/ "
                        desc += "    " + bundle("acc") + ": " + (statInfo.accPercent.toString() + "% " +
                                "${statInfo.accPercent.diffStrMul(nextInfo?.accPercent)}") + "\n"
                    }
                    // The line is written as max(flat, percent of HP) so that both candidates are
                    // visible.
                    AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                        desc += "    " + bundle("damage") + ": max(${statInfo.amount} ${statInfo.amount.diffStr(
                            nextInfo?.amount
                        )} , ${
                            bundle(
                                "of_HP",
                                statInfo.amountPercent.toString() + "% ${statInfo.amountPercent.diffStrMul(nextInfo?.amountPercent)}"
                            )
                        })\n"
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${statInfo.accuracy.diffStr(
                            nextInfo?.accuracy
                        )}\n"
                    }
                    else -> {}
                }
            }
            // Healing uses the same per-type layout as damage under the "heal" label.
            EStatChangeType.Healing -> {
                when (statInfo.amountType) {
                    AbilityInfoStatChangeInfo.EAmountType.Absolute -> {
                        desc += "    " + bundle("heal") + ": ${statInfo.amount} ${statInfo.amount.diffStr(
                            nextInfo?.amount
                        )}/ "
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${statInfo.accuracy.diffStr(
                            nextInfo?.accuracy
                        )}\n"
                    }
                    AbilityInfoStatChangeInfo.EAmountType.RelativeToMAXHP -> {
                        desc += "    " + bundle("heal") + ": " + ("${bundle(
                            "of_HP",
                            statInfo.amountPercent.toString() + "% ${statInfo.amountPercent.diffStrMul(nextInfo?.amountPercent)}"
                        )}") + "/ "
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${statInfo.accuracy.diffStr(
                            nextInfo?.accuracy
                        )}\n"
                    }
                    AbilityInfoStatChangeInfo.EAmountType.MainWeapon, AbilityInfoStatChangeInfo.EAmountType.OffWeapon -> {
                        desc += "  " + bundle("heal") + ": " + statInfo.amountPercent.toString() + "% ${
                            statInfo.amountPercent.diffStrMul(
                                nextInfo?.amountPercent
                            )
                        }/ "
                        desc += "  " + bundle("acc") + ": " + statInfo.accPercent.toString() + "% ${
                            statInfo.accPercent.diffStrMul(
                                nextInfo?.accPercent
                            )
                        }\n"
                    }
                    AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP -> {
                        desc += "    " + bundle("heal") + ": max(${statInfo.amount} ${
                            statInfo.amount.diffStr(
                                nextInfo?.amount
                            )
                        } , ${
                            bundle(
                                "of_HP",
                                statInfo.amountPercent.toString() + "% ${statInfo.amountPercent.diffStrMul(nextInfo?.amountPercent)}"
                            )
                        })\n"
                        desc += "    " + bundle("acc") + ": ${statInfo.accuracy} ${
                            statInfo.accuracy.diffStr(
                                nextInfo?.accuracy
                            )
                        }\n"
                    }
                    else -> {}
                }
            }
            else -> {}
        }
        return desc
    }

    /**
     * An attached customPerkInfo takes priority. The "#Custom" marker with no attached info yields
     * null, and any other name is looked up in the global perk map.
     */
    fun getPerkInfo(): CustomPerk.PerkInfo? {
        return if (customPerkInfo != null)
            customPerkInfo
        else if (perkName == null || perkName == "#Custom")
            null
        else
            Global.assets.perkInfoMap.getOrNull(this.perkName)
    }

    /**
     * Lists the values that differ between currentLV and currentLV + 1, one "old -> new" line
     * each. Example: range 3 at level 2 and 4 at level 3 gives "range: 3 -> 4".
     */
    fun getUpgradeChange(currentLV: Int): String {
        var changeStr = ""
        val currentRange = rangeInfo.maxRange(currentLV, false)
        val nextRange = rangeInfo.maxRange(currentLV + 1, false)
        if (currentRange != nextRange) {
            changeStr += I18NManager.getBundle("range") + ": $currentRange -> $nextRange\n"
        }
        val currentSplash = splashInfo.maxRange(currentLV, false)
        val nextSplash = splashInfo.maxRange(currentLV + 1, false)
        if (currentSplash != nextSplash) {
            changeStr += I18NManager.getBundle("splash") + ": $currentSplash -> $nextSplash\n"
        }

        // Going through coolingTime means that levels past the end of the table repeat the last
        // entry and report no change.
        val currentCoolingTime = this.coolingTime(currentLV)
        val nextCoolingTime = this.coolingTime(currentLV + 1)
        if (currentCoolingTime != nextCoolingTime) {
            changeStr += I18NManager.getBundle("cooling_time") + ": $currentCoolingTime -> $nextCoolingTime\n"
        }

        // The perk's own upgrade text is appended when it is present and not empty.
        getPerkInfo()?.let { perkInfo ->
            val changePerk = perkInfo.getPerkUpgradeInfo(currentLV)
            if (changePerk != null && changePerk != "")
                changeStr += changePerk
        }

        // Stat numbers come only from the first stat-change entry. Plain numbers and percentage
        // numbers are printed separately so that only the percentages get "%". Any other ENumber
        // value is skipped.
        for (numberType in AbilityInfoStatChangeInfo.ENumber.values()) {
            when (numberType) {
                ENumber.Amount, ENumber.AmountMax, ENumber.Crit,
                ENumber.Accuracy, ENumber.Duration -> {
                    val currentNum = statChangeInfos[0].getNumber(currentLV, numberType, false)
                    val nextNum = statChangeInfos[0].getNumber(currentLV + 1, numberType, false)
                    if (currentNum != nextNum) {
                        changeStr += "${numberType.getName()}: $currentNum -> $nextNum\n"
                    }
                }
                ENumber.AmountPercent, ENumber.CritPercent,
                ENumber.AccuracyPercent,
                -> {
                    val currentNum = statChangeInfos[0].getNumber(currentLV, numberType, false)
                    val nextNum = statChangeInfos[0].getNumber(currentLV + 1, numberType, false)
                    if (currentNum != nextNum) {
                        changeStr += "${numberType.getName()}: $currentNum% -> $nextNum%\n"
                    }
                }
                else -> {}
            }
        }
        return changeStr
    }

    /**
     * Shows the values at currentLV for the items that changed from the previous level; at level 1
     * every item is shown. It uses fixed English labels and raw enum names instead of bundle text.
     */
    fun getUpgradeChange2(currentLV: Int): String {
        var changeStr = ""
        val currentRange = rangeInfo.maxRange(currentLV - 1, false)
        val nextRange = rangeInfo.maxRange(currentLV, false)
        if (currentLV == 1 || currentRange != nextRange) {
            changeStr += "Range: $nextRange\n"
        }
        val currentSplash = splashInfo.maxRange(currentLV - 1, false)
        val nextSplash = splashInfo.maxRange(currentLV, false)
        // A splash of 0 is never printed, even at level 1.
        if ((currentLV == 1 || currentSplash != nextSplash) && nextSplash > 0) {
            changeStr += "Splash: $nextSplash\n"
        }
        // Percentage numbers are not listed here, unlike in getUpgradeChange.
        for (numberType in AbilityInfoStatChangeInfo.ENumber.values()) {
            when (numberType) {
                ENumber.Amount, ENumber.AmountMax, ENumber.Crit,
                ENumber.Accuracy, ENumber.Duration -> {
                    val currentNum = statChangeInfos[0].getNumber(currentLV - 1, numberType, false)
                    val nextNum = statChangeInfos[0].getNumber(currentLV, numberType, false)
                    if (currentLV == 1 || currentNum != nextNum) {
                        changeStr += "${numberType.name}: $nextNum\n"
                    }
                }
                else -> {}
            }
        }
        return changeStr
    }

    /**
     * Each of these lookups takes the first entry matching its target or change type and resolves
     * it for the level. It returns null when no entry matches.
     */
    fun getPrimaryStatChangeInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.targetType == AbilityInfoStatChangeInfo.ETargetType.Primary
        }?.getStatChangeInfo(level, false)
    }

    /**
     * Returns the unresolved entry so callers can query it at any level.
     */
    fun getPrimarySkillStatChangeInfo(): AbilityInfoStatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.targetType == AbilityInfoStatChangeInfo.ETargetType.Primary
        }
    }

    fun getSecondaryStatChangeInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.targetType == AbilityInfoStatChangeInfo.ETargetType.Secondary
        }?.getStatChangeInfo(level, false)
    }

    fun getPenetratedStatChangeInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.targetType == AbilityInfoStatChangeInfo.ETargetType.Penetrated
        }?.getStatChangeInfo(level, false)
    }

    /**
     * Matched by change type instead of target type, so a push entry is found whatever it targets.
     */
    fun getPushInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.statChangeType == EStatChangeType.Push
        }?.getStatChangeInfo(level, false)
    }

    /**
     * Only item entries whose arg is "choose" match, which is the case that needs a selection
     * window.
     */
    fun getSelectItemInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.statChangeType == EStatChangeType.Item && statInfo.arg == "choose"
        }?.getStatChangeInfo(level, false)
    }

    /**
     * The same "choose" rule applies to summon entries.
     */
    fun getSelectUnitInfo(level: Int): StatChangeInfo? {
        return statChangeInfos.firstOrNull { statInfo ->
            statInfo.statChangeType == EStatChangeType.Summon && statInfo.arg == "choose"
        }?.getStatChangeInfo(level, false)
    }

    /**
     * The level cap depends on where the game is at call time. In game in Dungeon mode it is 4, or
     * 10 for CreepOnly; everywhere else it is 10, or 25 for CreepOnly.
     */
    fun isUpgradable(currentLevel: Int): Boolean {
        val maxLevel = if (InputManager.inGame && Global.mc.env.gameMode == Environment.EGameMode.Dungeon)
            if (spawnType == ESpawnType.CreepOnly) 10 else 4
        else if (spawnType == ESpawnType.CreepOnly) 25 else 10
        if (currentLevel >= maxLevel) return false
        // Without a soul cost table the skill is never upgradable.
        soulCostForUpgrade?.let {
            // A cost exists at index currentLevel minus one. Example: with three costs, levels 1
            // to 3 pass here, and level 4 falls through to the stat check.
            if (it.size > currentLevel - 1) {
                return true
            }
            // Past the cost table, the skill stays upgradable only while some stat entry still
            // reports itself upgradable.
            var statUpgradable = false
            statChangeInfos.forEach {
                if (it.amountUpgradable())
                    statUpgradable = true
            }
            if (statUpgradable)
                return true
        }
        return false
    }

    /**
     * Climbs from currentLevel until isUpgradable fails, stopping at 30, and returns the highest
     * reachable level. Example: in Dungeon mode a normal skill with enough costs stops at 4,
     * because isUpgradable(4) hits the cap.
     */
    fun getMaxUpgrade(currentLevel: Int = 1): Int {
        var lastLevel = currentLevel
        while (lastLevel < 30) {
            if (!isUpgradable(lastLevel))
                break
            lastLevel++
        }
        return lastLevel
    }

    /**
     * Index level minus one is clamped at both ends. For costs [5, 10, 20], level 2 gives 10,
     * level 7 gives 20 and level 0 gives 5. Without a table it returns -1, and an empty table has
     * no valid index.
     */
    fun getUpgradeCost(level: Int): Int {
        soulCostForUpgrade?.let {
            val index = if (level >= 1)
                if (level >= it.size) it.size - 1
                else level - 1
            else 0
            return it[index]
        }
        return -1
    }

    /**
     * True only when the single stat change removes a perk.
     */
    fun removePerkOnlySkill(): Boolean {
        return statChangeInfos.size == 1 && statChangeInfos[0].statChangeType == EStatChangeType.RemovePerk
    }

    /**
     * A short weapon label whose check order matters. Gun is tested before melee, all three of
     * Sword, Axe and Club give the general melee label, and otherwise the first of Sword, Axe,
     * Club and Spear wins. A main list with none of these gives an empty string.
     */
    fun getWeaponTypeNeed(): String {
        val mainWeaponTypes = this.mainWeaponType
        val offWeaponTypes = this.offWeaponType

        var description = ""

        if (mainWeaponTypes != null) {
            if (offWeaponTypes != null) { // 2 weapon skills (dual wield or dual gun)
                // The dual gun label needs guns in both lists, through isDualGunSkill.
                description = if (isDualGunSkill()) {
                    I18NManager.getBundle("dual_gun_skill")
                } else
                    I18NManager.getBundle("dual_melee_skill")
            } else { // 1 weapon skills
                if (isGunSkill()) {
                    description = I18NManager.getBundle("gun_skill")
                } else {
                    val hasSword = mainWeaponTypes.contains(ItemModel.EWeaponType.Sword)
                    val hasAxe = mainWeaponTypes.contains(ItemModel.EWeaponType.Axe)
                    val hasClub = mainWeaponTypes.contains(ItemModel.EWeaponType.Club)
                    if (hasSword && hasAxe && hasClub)
                        description = I18NManager.getBundle("melee_skill")
                    else if (hasSword) // sword_skill
                        description = I18NManager.getBundle("sword_skill")
                    else if (hasAxe) // axe_skill
                        description = I18NManager.getBundle("axe_skill")
                    else if (hasClub) // club_skill
                        description = I18NManager.getBundle("club_skill")
                    else if (mainWeaponTypes.contains(ItemModel.EWeaponType.Spear)){
                        description = I18NManager.getBundle("spear_skill")
                    }
                }
            }
        } else if (offWeaponTypes != null) {
            // With only an off-hand list, Bow is checked before Shield.
            if (isBowSkill())
                description = I18NManager.getBundle("bow_skill")
            else if (offWeaponTypes.contains(ItemModel.EWeaponType.Shield))
                description = I18NManager.getBundle("shield_skill")
        }

        return description
    }

    /**
     * The requirement paragraph for getDesc, each text wrapped in newlines. Here the dual branch
     * decides gun or wield from the off-hand list alone.
     */
    fun getWeaponTypeDescription(): String {
        val mainWeaponTypes = this.mainWeaponType
        val offWeaponTypes = this.offWeaponType

        var description = ""
        if (mainWeaponTypes != null) {
            if (offWeaponTypes != null) { // 2 weapon skills (dual wield or dual gun)
                description = if (offWeaponTypes.contains(ItemModel.EWeaponType.Gun)) {
                    "\n" + I18NManager.getBundle("need_dual_gun") + "\n"
                } else
                    "\n" + I18NManager.getBundle("need_dual_wield") + "\n"
            } else { // 1 weapon skills
                // The green two-handed marker is appended to every single-weapon requirement
                // except spear.
                val twoHandedDesc = if (needTwoHanded) "[GREEN](${bundle("two_handed")})[]" else ""
                if (mainWeaponTypes.contains(
                        ItemModel.EWeaponType.Gun
                    )
                ) {
                    description = "\n" + I18NManager.getBundle("need_gun") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Sword) && mainWeaponTypes.contains(Axe) && mainWeaponTypes.contains(Club)) {
                    description = "\n" + I18NManager.getBundle("need_melee") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Sword) && mainWeaponTypes.contains(Axe)) {
                    description = "\n" + I18NManager.getBundle("need_bladed") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Sword)) { // sword_skill
                    description = "\n" + I18NManager.getBundle("need_sword") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Axe)) { // axe
                    description = "\n" + I18NManager.getBundle("need_axe") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Club)) { // club
                    description = "\n" + I18NManager.getBundle("need_club") + twoHandedDesc + "\n"
                } else if (mainWeaponTypes.contains(Spear)) {
                    description = "\n" + I18NManager.getBundle("need_spear") + "\n"
                }
            }
        } else if (offWeaponTypes != null) {
            if (offWeaponTypes.contains(ItemModel.EWeaponType.Bow))
                description = "\n" + I18NManager.getBundle("need_bow") + "\n"
            else if (offWeaponTypes.contains(ItemModel.EWeaponType.Shield))
                description = "\n" + I18NManager.getBundle("need_shield") + "\n"
        }

        return description
    }

    /**
     * Resolves the model's floor, its content as a unit and the item in the floor's item slot,
     * returns the first conditional list whose key matches, and otherwise returns infoBlocks. The
     * list returned is the stored one itself. With a null model every argument is null; "Else" and
     * "NotWater" still match, because the safe call compares null with null.
     */
    fun getInfoBlocks(model: Model?): ArrayList<CommandInfoBlock>{
        val effectTargetFloor = model?.floor()
        val effectTarget = effectTargetFloor?.content
        val unitTarget = effectTarget as? UnitModel
        val itemTarget = effectTargetFloor?.itemSlot?.itemModel

        conditionalInfoBlocks?.forEach { info ->
            if (checkCondition(info.key, effectTargetFloor, itemTarget, unitTarget))
                return info.value
        }
        return infoBlocks
    }

    companion object {
        /** Level of the skill that books found at dungeonDifficulty teach. */
        fun getSkillBookLvl(dungeonDifficulty: Int): Int = EconomyManager.getSkillLevel(dungeonDifficulty)

        /**
         * Delegates by skill name.
         */
        fun getSkillBook(level: Int, info: SkillInfo): BookModel = getSkillBook(level, info.name)

        /** A book of the named skill whose ability is at level, within the skill's upgrade range. */
        fun getSkillBook(level: Int, name: String): BookModel = BookModel(name).also { book ->
            book.ability?.let { it.baseLevel = level.coerceIn(1, it.info.getMaxUpgrade()) }
            // The price is set after the level, so the pricing call receives the book with its
            // clamped level. getMaxUpgrade returns at least 1, so the coerceIn range is never
            // inverted.
            book.price = EconomyManager.getBookPrice(book)
        }
    }
}

/**
 * Maps a condition name to a test on the floor's terrain layers or on its item. Unknown names are
 * false and "Else" is always true, so "Else" works as a catch-all key. Water also matches puddles.
 * Soil and Rock need both the water and terrain layers empty. "Corpse" rejects a non-scrap corpse
 * only when AllyCorpseVanish is off, its unit is or was a player party member, and that unit's
 * summonedType is Summon.
 */
fun checkCondition(condition: String, floor: FloorModel?, item: ItemModel?, unit: UnitModel?): Boolean {
    return when (condition) {
        "Water" -> floor?.waterTerrain is WaterTerrain || floor?.waterTerrain is WaterPuddleTerrain
        "Snow" -> floor?.waterTerrain is SnowTerrain
        "Ice" -> floor?.waterTerrain is IceTerrain
        "NotWater" -> floor?.waterTerrain == null
        "Grass" -> floor?.terrain is GrassTerrain
        "SnowOrIce" -> floor?.waterTerrain is SnowTerrain || floor?.waterTerrain is IceTerrain
        "Soil" -> floor?.waterTerrain == null && floor?.terrain == null && floor?.floorTerrainType == FloorModel.EFloorTerrainType.Soil
        "Rock" -> floor?.waterTerrain == null && floor?.terrain == null && floor?.floorTerrainType == FloorModel.EFloorTerrainType.Rock
        "Scrap" -> item is CorpseModel && item.isScrap
        "Corpse" -> item is CorpseModel && !item.isScrap && (Difficulty.has(Difficulty.EDifficultyElt.AllyCorpseVanish) || !item.unit.isOrWasPlayerPartyMember() || item.unit.summonedType != ESummonType.Summon)
        "Else" -> true
        else -> false
    }
}
