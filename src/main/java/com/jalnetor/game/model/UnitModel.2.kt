package com.jalnetor.game.model

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.command.CAddPerk
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.traits.DeathsDoor
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.UnitView

import java.util.LinkedList

open class UnitModel : Model() {

    /**
     * A new color refreshes the unit view when one is attached.
     */
    override var color = baseColor()
        set(value) {

            field = value
            (view as? UnitView)?.updateViewUnits()
        }

    var summonedType = ESummonType.None

    val restrictions = LinkedList<ERestrictType>()

    var gold: Int = 0

    private var sex = ESex.Undefined
    private val stats = UnitStat()


    var isGuest = false

    var state: EUnitState = EUnitState.ACTIVE
    var stateBefore: EUnitState = EUnitState.ACTIVE

    private var restrictedSchools: LinkedList<SchoolOfAbility>? = null
    var weight = 0f

    private val restrictedMagAbilities = LinkedList<EAbilityType>()
    private val restrictedPhyAbilities = LinkedList<EAbilityType>()
    var tempInventory : ArrayList<ItemModel>? = null
    var temporal = false
    private var party: Party? = null
    var inventory: UnitInventory? = null
    var unitType = EUnitType.CHAR

    var markedTarget: UnitModel? = null
    var attacker: UnitModel? = null
    /**
     * Setting PLAYER clears markedTarget, so an AI target does not carry over to player control.
     */
    var controlled: EControlled = EControlled.PLAYER
        set(value) {
            field = value
            if (field == EControlled.PLAYER) {
                markedTarget = null
            }
        }
    var controlledBackup : EControlled = EControlled.PLAYER
    var aiType: EAIType = EAIType.BASIC
    var aiIntelligence: EAIIntelligence = EAIIntelligence.Mindless
    var perception = EPerception.All
    var strategy = EStrategy.All
    var defaultPerception = EPerception.All
    var defaultStrategy = EStrategy.All
    var hatred = EHatred.None
    var unitRole = EUnitRole.NoRole
    /**
     * Kryo reads this field only from data written at this version or later; older data keeps the
     * default.
     */
    @VersionFieldSerializer.Since(251228)
    var skillStrategy = ESkillStrategy.UseAll
    var unitName: String? = null
    var equipType : EEquipType = EEquipType.NA
    var hideArmor: Boolean = false
    var hideHeadGear: Boolean = false

    enum class ERestrictType {
        CannotBePushed,
        CannotAvoid,
        CannotBlock,
        Confused,
        Charmed,
        Panicked,
        CannotAct,
        Animation;

        fun getName(): String = I18NManager.getBundle("ERestrictType.$name")
    }

    /**
     * The old appearance is removed before the switch so class and race can assign the one for the
     * new sex. Setting the current sex does nothing.
     */
    fun changeSex(sex: ESex) {
        if (this.sex != sex) {
            removeAppearance()
            this.sex = sex
            unitClass?.assignAppearanceRecursively(this)
            unitRace?.assignAppearanceRecursively(this)
        }
    }

    fun levelUp(amount: Int = 1) {
        for (i in 0 until amount)
            // Each pass adds the gap between MAXEXP and EXP. EXP 40 with MAXEXP 100 adds 60. An
            // amount of 0 or less does nothing.
            getStat(EStat.EXP)?.plus(get(EStat.MAXEXP) - get(EStat.EXP))
    }

    fun isBowEquipping(): Boolean {
        return inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Bow
    }

    fun isGunEquipping(): Boolean {

        if (inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType == ItemModel.EWeaponType.Gun
            || inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Gun)
            return true
        return false
    }

    fun enableUnitStats() {
        stats.assignUnitStats()
    }

    fun addArrowsStat(){
        stats.addArrowsStat()
    }

    fun addLCK() = stats.addLCK()

    fun addSubClassLVLStat(){
        stats.addSubClassLVL()
    }

    fun limitDefStats(amount: Int) {
        stats.limitDefStats(amount)
    }

    fun removeDefStatLimits() {
        stats.removeDefStatLimits()
    }

    fun getStats(): LinkedHashMap<EStat, Stat> {
        return stats.getStats()
    }

    fun getUpgradeStat(): Array<EStat> {
        return when (unitRole) {
            EUnitRole.Striker ->        arrayOf(EStat.STR, EStat.DEX, EStat.AGI)
            EUnitRole.Protector ->      arrayOf(EStat.STR, EStat.DEX, EStat.CON)
            EUnitRole.Assassin ->       arrayOf(EStat.STR, EStat.DEX, EStat.AGI)
            EUnitRole.Sniper ->         arrayOf(EStat.DEX, EStat.AGI)
            EUnitRole.Blaster ->        arrayOf(EStat.INT, EStat.CON)
            EUnitRole.Supporter ->      arrayOf(EStat.INT, EStat.CON)
            EUnitRole.NoRole ->         arrayOf(EStat.STR, EStat.DEX, EStat.CON)
            EUnitRole.Leader ->         arrayOf(EStat.STR, EStat.DEX, EStat.CON, EStat.INT)
            EUnitRole.Generalist ->     arrayOf(EStat.STR, EStat.DEX, EStat.CON, EStat.AGI, EStat.INT)
        }
    }

    fun updateWeight() {
        if (unitRace != null) {
            weight = unitRace!!.getWeightResursively()
        }
    }

    fun isAbilityTypeAvailable(phymagType: EPhyMagType, abilityType: EAbilityType, school: SchoolOfAbility?): Boolean {
        // CannotAct and a restricted school block every ability, including Etc.
        if (isRestricted(ERestrictType.CannotAct)) {
            return false
        }
        if (isRestricted(school)) {
            return false
        }
        return when (phymagType) {
            EPhyMagType.Physical -> !restrictedPhyAbilities.contains(abilityType)
            EPhyMagType.Magical -> !restrictedMagAbilities.contains(abilityType)
            EPhyMagType.PhyAndMag -> !restrictedPhyAbilities.contains(abilityType) && !restrictedMagAbilities.contains(abilityType)
            EPhyMagType.Etc -> true
        }
    }

    fun restrictAbilityType(phymagType: EPhyMagType, abilityType: EAbilityType): Boolean {
        return when (phymagType) {
            EPhyMagType.Physical -> {
                restrictedPhyAbilities.add(abilityType) }
            EPhyMagType.Magical -> {
                restrictedMagAbilities.add(abilityType) }
            EPhyMagType.PhyAndMag -> {
                // A LinkedList add always returns true, so duplicates are kept; each add needs its
                // own removal.
                restrictedPhyAbilities.add(abilityType) && !restrictedMagAbilities.add(abilityType) }
            EPhyMagType.Etc -> true
        }
    }

    fun restrictAbilityType(phymagType: EPhyMagType, vararg abilityTypes: EAbilityType): Boolean {
        for (atype in abilityTypes){
            restrictAbilityType(phymagType, atype)
        }
        return true
    }

    fun removeRestriction(phymagType: EPhyMagType, abilityType: EAbilityType): Boolean {
        return when (phymagType) {
            EPhyMagType.Physical -> {
                restrictedPhyAbilities.remove(abilityType) }
            EPhyMagType.Magical -> {
                restrictedMagAbilities.remove(abilityType) }
            EPhyMagType.PhyAndMag -> {
                restrictedPhyAbilities.remove(abilityType) && !restrictedMagAbilities.remove(abilityType) }
            EPhyMagType.Etc -> true
        }
    }

    fun removeRestriction(phymagType: EPhyMagType, vararg abilityTypes: EAbilityType): Boolean {
        for (atype in abilityTypes){
            removeRestriction(phymagType, atype)
        }
        return true
    }

    fun clearMagRestrictions(){
        restrictedMagAbilities.clear()
    }

    /**
     * Adds every ability type to the chosen list. Etc changes nothing, and repeat calls add
     * duplicates.
     */
    fun restrictPhyMagType(phymagType: EPhyMagType): Boolean {
        for (abilityType in EAbilityType.values()){
            when (phymagType) {
                EPhyMagType.Physical -> {
                    restrictedPhyAbilities.add(abilityType)
                }
                EPhyMagType.Magical -> {
                    restrictedMagAbilities.add(abilityType)
                }
                EPhyMagType.PhyAndMag -> {
                    restrictedPhyAbilities.add(abilityType)
                    restrictedMagAbilities.add(abilityType)
                }
                else -> {}
            }
        }
        return true
    }

    /**
     * Removes one occurrence per ability type, so a type that was added twice stays restricted.
     */
    fun removePhyMagRestriction(phymagType: EPhyMagType){
        for (abilityType in EAbilityType.values()){
            when (phymagType) {
                EPhyMagType.Physical -> {
                    restrictedPhyAbilities.remove(abilityType)
                }
                EPhyMagType.Magical -> {
                    restrictedMagAbilities.remove(abilityType)
                }
                EPhyMagType.PhyAndMag -> {
                    restrictedPhyAbilities.remove(abilityType)
                    restrictedMagAbilities.remove(abilityType)
                }
                else -> {}
            }
        }
    }

    /**
     * The school list is created on first use.
     */
    fun restrictSchool(school: SchoolOfAbility) {
        if (restrictedSchools == null) {
            restrictedSchools = LinkedList()
        }
        restrictedSchools?.add(school)
    }

    fun removeRestriction(school: SchoolOfAbility) {
        restrictedSchools?.let {
            it.remove(school)
        }
    }

    /**
     * A null school is never restricted.
     */
    fun isRestricted(school: SchoolOfAbility?): Boolean {
        return school != null && restrictedSchools?.contains(school) == true
    }

    /**
     * Every restriction except Animation resets the undo counter. The AI switch checks the list
     * before this call adds the new entry, so only the first of Confused, Charmed or Panicked
     * saves the control mode; stacking a second one never overwrites the backup with AI.
     */
    fun restrict(type: ERestrictType) {
        when (type) {
            ERestrictType.CannotAct -> {
                Global.cm.undoCounter = 0
            }
            ERestrictType.Confused,
            ERestrictType.Charmed,
            ERestrictType.Panicked -> {
                Global.cm.undoCounter = 0
                if (!isRestricted(ERestrictType.Charmed)
                    && !isRestricted(ERestrictType.Confused)
                    && !isRestricted(ERestrictType.Panicked)) {
                    controlledBackup = controlled
                    controlled = EControlled.AI
                }
            }
            ERestrictType.Animation -> {
                pauseAnim = true
            }
            else -> {
                Global.cm.undoCounter = 0
            }
        }
        restrictions.add(type)
    }

    /**
     * The entry is removed before the check, so control is restored only once no Confused, Charmed
     * or Panicked entry is left. The list can hold duplicates and remove drops just one, so
     * Animation stays paused until every copy is gone.
     */
    fun removeRestriction(type: ERestrictType) {
        restrictions.remove(type)
        when (type) {
            ERestrictType.Confused,
            ERestrictType.Charmed,
            ERestrictType.Panicked -> {
                if (!isRestricted(ERestrictType.Charmed)
                    && !isRestricted(ERestrictType.Confused)
                    && !isRestricted(ERestrictType.Panicked)) {
                    controlled = controlledBackup
                }
            }
            ERestrictType.Animation -> {
                if (!restrictions.contains(ERestrictType.Animation)) {
                    pauseAnim = false
                }
            }
            else -> {}
        }
    }

    fun isRestricted(type: ERestrictType): Boolean {
        return restrictions.contains(type)
    }

    /**
     * True if any of the given types is present; with no types it is false.
     */
    fun isRestricted(vararg types: ERestrictType): Boolean {
        for (r in restrictions) {
            for (type in types) {
                if (type == r) {
                    return true
                }
            }
        }
        return false
    }

    fun isPanicked() = restrictions.contains(ERestrictType.Panicked)
    fun checkAndApplyPanicked() {
        // Only living CHAR units that have an HP stat and are not already panicked can become
        // panicked.
        if (unitType != EUnitType.CHAR || isDead || stats.getStat(EStat.HP) == null || isPanicked())
            return

        // FEAR is a percentage of HP. With FEAR 30 the threshold is 0.3, so an hpRatio of 0.25
        // triggers panic. Both perks are queued with runAfter and are added only if the unit is
        // still alive then.
        if (stats.hpRatio() <=  get(EStat.FEAR) * 0.01f) {
            // A unit with Dread is also stunned when it panics.
            val stunned =  hasPerk("Dread")
            Global.cm.runAfter(CAddPerk(this, null, "Panicked").also { it.addOnlyIfAlive = true })
            if (stunned)
                Global.cm.runAfter(CAddPerk(this, null, "Stunned").also { it.addOnlyIfAlive = true })
        }
    }

    var deathsDoorPerk : DeathsDoor? = null
    /**
     * The same DeathsDoor instance is created once and reused on each switch. Clearing the flag
     * also resets ENDURE to 0.
     */
    var deathsDoor = false
        set(value) {
            field = value
            if (field){
                if (deathsDoorPerk == null)
                    deathsDoorPerk =  DeathsDoor()
                addPerk(deathsDoorPerk)
            }
            else {
                removePerk(deathsDoorPerk)
                getStat(EStat.ENDURE)?.set(0)
            }
        }

    /**
     * Only units in the current party can be selected. A unit not under player control also needs
     * perception above None.
     */
    fun isSelectable(): Boolean {
        return unitType == EUnitType.CHAR && !ignoreState() && !isGuest
                && Global.mc.currentParty == party
                && (controlled == EControlled.PLAYER || perception.smarterThan(EPerception.None))
    }

    fun isInventoryControllable(): Boolean {
        // Outside battle no AP is needed. In battle the unit must be player-controlled and have AP
        // above 0, because && binds tighter than ||.
        return (unitType == EUnitType.CHAR) && (Global.mc.metaState != Environment.EMetaState.Battle || controlled == EControlled.PLAYER && this[EStat.AP] > 0)
                &&
                state == EUnitState.ACTIVE && summonedType != ESummonType.Summon && !isGuest
                && !isRestricted(ERestrictType.Charmed, ERestrictType.Confused, ERestrictType.CannotAct, ERestrictType.Panicked)
    }

    fun isInventoryOpenable(): Boolean {
        return (unitType == EUnitType.CHAR) && (!ignoreState() && summonedType != ESummonType.Summon && !isGuest)
                && Global.mc.currentParty == party
    }

    /**
     * Temporal units can use their inventory but cannot change their equipment.
     */
    fun isEquipAndUnEquippable(): Boolean{
        return isInventoryControllable() && !temporal
    }

    fun ignoreState(): Boolean {
        return state.ignore()
    }

    fun isNotActive(): Boolean {
        return state == EUnitState.NOTACTIVE
    }


}
