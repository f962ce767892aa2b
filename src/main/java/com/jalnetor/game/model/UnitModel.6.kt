package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.stats.UnitStat
import kotlin.math.abs

open class UnitModel : com.jalnetor.game.model.Model {
    var size: EUnitSize
    private var moveAbility: Ability? = null
    private val stats: UnitStat
    /**
     * Kryo skips these fields when reading data written before this version, so they stay null and
     * no strategy filter applies.
     */
    @VersionFieldSerializer.Since(251228) private var skillStrategy: ESkillStrategy? = null
    @VersionFieldSerializer.Since(251228) private var resourceStrategy: EResourceStrategy? = null
    private var unitCategories: java.util.ArrayList<com.jalnetor.game.model.EUnitCategory>? = null
    var quest: com.jalnetor.game.quest.QuestNode? = null
    private var unitType: EUnitType? = null
    private val learnableAbilities: SnapshotArray<UnitTemplate.AbilityConstraint>
    var currentTargetData: TargetData? = null
    var skillPoint: Int = 0
    constructor() : this(-1, -1, -1.0f, 1.0f)
    fun learnSkill(abConstraint: UnitTemplate.AbilityConstraint, equipIfPossible:Boolean = false, showInfo:Boolean = false, upgradeIfExist:Boolean = false): Boolean {
        val (abilityInfo, quality, ability, level) = abConstraint.parseInfo();
        // The constraint leaves the learnable list only when learning succeeds. Removal matches by
        // identity, so an equal but different constraint object stays.
        if(abilityInfo != null && learnSkill(abilityInfo, level, equipIfPossible, showInfo, upgradeIfExist, abConstraint.setMax)) {
            learnableAbilities.removeValue(abConstraint, true);
            return true;
        }
        return false;
    };
    /**
     * The supplied info replaces whatever the constraint would parse. Only the level and setMax
     * come from the constraint.
     */
    fun learnSkill(abInfo: SkillInfo, abConstraint: UnitTemplate.AbilityConstraint, equipIfPossible:Boolean = false, showInfo:Boolean = false, upgradeIfExist:Boolean = false): Boolean {
        val (abilityInfo, quality, ability, level) = abConstraint.parseInfo();
        if(learnSkill(abInfo, level, equipIfPossible, showInfo, upgradeIfExist, abConstraint.setMax)) {
            learnableAbilities.removeValue(abConstraint, true);
            return true;
        }
        return false;
    }
    fun setClassSkill(info: SkillInfo, level: Int = 1): Boolean {
        val newAbility = Ability(info, level);
        inventory?.classSkillSlot?.ability = newAbility
        getPerks()?.forEach { it.onSkillAdded(newAbility) }
        return true;
    }
    fun fixClassSkill() {
        val ability = inventory?.classSkillSlot?.ability
        if(ability != null) {
            // The slot is emptied before relearning, so the skill moves out of the class slot
            // instead of being held twice.
            inventory?.classSkillSlot?.ability = null
            learnSkill(ability, true, false, setMax = true);
        }
    }
    open var className: String? = null
    /**
     * The resource strategy filters first, then the skill strategy. No_Actions yields null, and so
     * does a missing inventory.
     */
    fun getActiveAbilities(shuffle: Boolean= true, includeBasicAttack: Boolean = true, ai: Boolean = false): List<Ability>? {
        var abilityList = inventory?.getActiveAbilities(shuffle, includeBasicAttack, ai)
        when(resourceStrategy) {
            EResourceStrategy.No_Delayed_Spells -> abilityList = abilityList?.filterNot { it.info.delayed }
            EResourceStrategy.No_Mana -> abilityList = abilityList?.filter { !it.info.delayed && it.info.manaCost <= 0 }
            else -> {
            }
        }
        when(skillStrategy) {
            ESkillStrategy.Damage -> abilityList = abilityList?.filter { !equalsAmong(it.info.abilityType, EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Displace) }
            ESkillStrategy.Melee -> abilityList = abilityList?.filter { it.info.abilityType == EAbilityType.Melee }
            // Displace counts as ranged only when it reaches beyond one tile.
            ESkillStrategy.Ranged -> abilityList = abilityList?.filter { it.info.abilityType == EAbilityType.Ranged || (it.info.abilityType == EAbilityType.Displace && it.maxRange() > 1) }
            ESkillStrategy.Control -> abilityList = abilityList?.filter { equalsAmong(it.info.abilityType, EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Displace) }
            ESkillStrategy.No_Actions ->  abilityList = null
            else -> {

            }
        }
        return abilityList;
    }

    fun getSlotAbilities(): List<Ability>? {
        return inventory?.getSlotAbilities();
    }

    fun isMovable():Boolean {
        return moveAbility?.isAvailable(this) ?: false
    }
    /**
     * A unit that has not moved needs only an available move ability. After moving it needs at
     * least 2 AP.
     */
    fun isAIMovable(): Boolean {
        if (isMovable()) {
            if(!moved) return true
            else if(get(EStat.AP) > 1) return true
        }
        return false
    }

    class CharInfo(): UnitTemplate() {
        var className: String? = null
        var raceName: String? = null
        var charDescription: String? = null
        var level: Int = 0
        var levelVarients:HashMap<Int, UnitTemplate>? = null
    }
    var charInfoName: String? = null
    val charInfo: CharInfo?
        get() {
            return charInfoName?.let { Global.assets.charInfoMap[it] }
        }
    open var subClassName: String? = null
    val unitClass:UnitClass?
        get() {
            return className?.let { Global.assets.unitClassMap[it] }
        }
    val subClass:UnitClass?
        get() {
            return subClassName?.let { Global.assets.unitClassMap[it] }
        }

    var raceName:String? = null
    val unitRace:Race?
        get() {
            return raceName?.let { Global.assets.unitRaceMap[it] }
        }

    fun isInCategory(c: EUnitCategory?): Boolean = unitCategories?.contains(c)  == true
    val categories:java.util.ArrayList<com.jalnetor.game.model.EUnitCategory>?
        get() {
            return unitCategories
        }
    fun addCategory(c: EUnitCategory) {
        // The list is created on first use. A duplicate add is ignored, so onCategoryAdded fires
        // once per category.
        val categories = unitCategories ?: java.util.ArrayList<com.jalnetor.game.model.EUnitCategory>().apply { unitCategories = this }
        if (!categories.contains(c)) {
            categories.add(c)
            val category = Global.assets.unitCategoryMap[c]
            category?.onCategoryAdded(this)
        }
    }
    /**
     * onCategoryRemoved fires only when the category was actually present.
     */
    fun removeCategory(c: EUnitCategory) {
        if (unitCategories != null && unitCategories!!.contains(c)) {
            unitCategories!!.remove(c)
            val category = Global.assets.unitCategoryMap[c]
            category?.onCategoryRemoved(this)
        }
    }
    fun getCategoryString(): String {
        // An empty list also gives "", since the loop adds nothing.
        if (unitCategories == null) {
            return ""
        }
        var s = ""
        for (category in unitCategories!!) {
            s += "[" + I18NManager.getObjName(category.name) + "]"
        }
        return s
    }
    var expWeight: Float = 0f

    /**
     * Transient fields are not serialized, so they are reset after loading.
     */
    @Transient
    var containerPushed: java.util.LinkedList<com.jalnetor.game.model.Model>? = null
    var drops: Array<Dungeon.OddsPair>? = null

    @Transient var activated = false
    /**
     * Also queues this model in the change list that Global.cm processes.
     */
    fun activateAndAddToCM() {
        activated = true
        Global.cm.modelsChanged.add(this)
    }
    open fun activate() {
        activated = true
    }
    override fun canBeActivated(): Boolean {
        val q = quest ?: party?.quest
        // True for explosive obstacles and devices in any state. Any other unit qualifies only
        // during Inspection, and only if it has a quest (its own or its party's) or a device. A
        // quest named "hostile_filler" counts only until it has been visited.
        return !(
                (unitType != EUnitType.OBS_EXPLOSIVE &&
                        unitType != EUnitType.DEVICE)
                        && (Global.mc.metaState != Environment.EMetaState.Inspection
                        || (!(q != null && (q.questInfo?.name != "hostile_filler" || !q.visited))
                        && device == null))
                )
    }

    override val activationIconType: PathComputer.EIconType
        get() = if (unitType == EUnitType.CHAR) PathComputer.EIconType.Talk else PathComputer.EIconType.Operate

    fun nearEnoughFloorToActivate(m: Model?): Boolean {
        val floor = m?.floor()
        // The floor must sit at distance exactly 1, with a height-step gap of at most 1. For
        // example, steps 3 and 5 fail.
        return !(floor == null || dist1(floor) != 1 || abs(floor.topHeight.hStep - bottomHeight.hStep) > 1)
    }

    fun canActivate(content: Model?): Boolean {
        // Activation costs AP, so a unit with none cannot activate. Only unit content can be
        // activated.
        if(content != null && get(EStat.AP) > 0) {
            val model = content as? UnitModel;
            if(model != null) {
                return model.hasQuestOrOperatableDevice() && nearEnoughFloorToActivate(content);
            }
        }
        return false;
    }

    fun hasQuestOrOperatableDevice(): Boolean {
        val q = quest ?: party?.quest
        // An obstacle with an activation skill counts as operable even without a quest or device.
        if((q != null || device != null || unitType == EUnitType.DEVICE
                        || (this is ObstacleModel && activationSkill != null))) {
            return true;
        }
        return false;
    }

    private var moved: Boolean = false
    private var inventory: UnitInventory? = null
    private var device: com.jalnetor.game.model.Model? = null
    private var party: com.jalnetor.game.model.Party? = null
    operator fun get(stat: EStat?): Int {
        return stats[stat];
    }
    fun get(stat:EStat,owner: Model?,target: Model?, ability: Ability?=null): Int {
        // A stat the unit lacks reads as 0.
        return stats.getStat(stat)?.value(owner, target, ability)?:0;
    }
    fun getStat(stat:EStat): Stat? {
        return stats.getStat(stat)
    }
    /**
     * The stat is recomputed right after the raw set. A stat the unit lacks is ignored.
     */
    operator fun set(stat: EStat, value: Int) {
        stats.getStat(stat)?.let {
            it.set(value);
            it.computeStat();
        }
    }
    operator fun get(outfitType: UnitTemplate.Outfit.EOutfitType): UnitTemplate.Outfit? {
        return getOutfit(outfitType);
    }

    /**
     * MAXHP is recomputed before HP is filled from it, so HP starts at the new maximum.
     */
    fun setStats() {
        stats.getStat(EStat.MAXHP)?.computeStat();
        stats.getStat(EStat.HP)?.set(get(EStat.MAXHP));
        stats.getStat(EStat.MAXAP)?.computeStat();
        stats.getStat(EStat.MaxArrows)?.computeStat();
    }
    operator fun get(slotPos: UnitInventory.EInventorySlots): com.jalnetor.game.model.items.ItemModel? {
        return inventory?.get(slotPos)
    }

    val isWieldingMeleeMainWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]?.isMeleeWeapon ?: false
    val isWieldingMeleeOffWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_OFF_HAND]?.isMeleeWeapon ?: false
    val isWieldingRangedMainWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]?.isRangedWeapon ?: false
    val isWieldingRangedOffWeapon: Boolean
        get() = this[UnitInventory.EInventorySlots.GEAR_OFF_HAND]?.isRangedWeapon ?: false

}
