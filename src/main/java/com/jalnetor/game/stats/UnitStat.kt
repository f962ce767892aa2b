/*
 * Keeps a unit's statistics in an insertion-ordered map from EStat to Stat, builds and links them,
 * and offers clamped accessors for the values that change during play. assignUnitStats must run
 * first. It creates a Stat for each unit-level type and seeds MAXHP, HP, CRIT_MAG and COLLIED_MAG.
 * It then wires parent-child links (MAXHP over HP, MAXAP over AP, EXP over LVL, masteries over
 * damage and accuracy) and calls update(true). Writes go through set followed by computeStat, so
 * nested subclasses' rules apply at once: HP capped by MAXHP, AP floored at zero, LVL rolling over
 * EXP.
 */
package com.jalnetor.game.stats

import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.UnitModel

class UnitStat(val owner: UnitModel) {
    /**
     * Insertion order follows EStat.values as assignUnitStats walks them, and that order drives
     * update and getInfoString. A type missing here reads as 0, or 1 for MAXHP, through get.
     */
    var stats: LinkedHashMap<EStat, Stat> = linkedMapOf()
    /**
     * Falls back to HP itself as the divisor when MAXHP is absent; HP 30 of MAXHP 40 gives 0.75.
     */
    fun hpRatio(): Double {
        return get(EStat.HP).toDouble() / (stats[EStat.MAXHP]?.value() ?: get(EStat.HP))
    }
    /**
     * Multiplies before dividing so integer division keeps precision: HP 30, MAXHP 40 gives
     * 3000/40 = 75, while HP 1, MAXHP 3 truncates to 33.
     */
    fun hpPercent(): Int {
        return (get(EStat.HP) * 100) / (stats[EStat.MAXHP]?.value() ?: get(EStat.HP))
    }

    /**
     * The setter floors negatives to 0 and measures diff against the old value before writing.
     * HP.computeStat then caps the result at MAXHP.
     */
    var currHP:Int
        get() = stats[EStat.HP]?.value() ?: 0
        set(value){
            val diff = maxOf(0, value) - get(EStat.HP)
            stats[EStat.HP]?.set(maxOf(0, value) )
            stats[EStat.HP]?.computeStat()
            // diff is taken before the MAXHP cap, so a write above MAXHP at full health still
            // counts as healing. Example: HP 0 on deathsDoor, set to 5, gives diff 5, which clears
            // deathsDoor and activated.
            if(diff > 0) { //healing.
                if (owner.deathsDoor) {
                    owner.deathsDoor = false
                    owner.activated = false
                }
            }
        }
    /**
     * Skips the write and recompute when the floored value is unchanged; -4 is stored as 0.
     */
    var currAP:Int
        get() = stats[EStat.AP]?.value() ?: 0
        set(value){
            if(stats[EStat.AP]?.value() != maxOf(0, value) ){
                stats[EStat.AP]?.set(maxOf(0, value) )
                stats[EStat.AP]?.computeStat()
            }
        }
    /**
     * Until addArrowsStat has run, the setter does nothing and the getter returns 0.
     */
    var currArrows:Int
        get() = stats[EStat.Arrows]?.value() ?: 0
        set(value){
            if(stats[EStat.Arrows]?.value() != maxOf(0, value) ){
                stats[EStat.Arrows]?.set(maxOf(0, value) )
                stats[EStat.Arrows]?.computeStat()
            }
        }

    /**
     * A null type gives 0. A missing MAXHP gives 1, so the ratio methods never divide by zero on
     * that path.
     */
    operator fun get(stat: EStat?): Int {
        if (stat == null) return 0
        return stats[stat]?.value() ?: if(stat == EStat.MAXHP) 1 else 0
    }
    fun getStat(stat: EStat): Stat? {
        return stats[stat]
    }
    /**
     * Ignored for types not in the map. It always recomputes, so a subclass rule such as the HP
     * cap applies to the stored value.
     */
    operator fun set(stat: EStat, value:Int ){
        stats[stat]?.set(value)
        stats[stat]?.computeStat()
    }

    /**
     * Guarded on MaxArrows, so repeat calls keep existing counts. Both stats are built without an
     * owner, and MaxArrows starts at base 1.
     */
    fun addArrowsStat(){
        if(stats[EStat.MaxArrows] == null){
            stats[EStat.Arrows] = Stat(EStat.Arrows)
            stats[EStat.MaxArrows] = Stat(EStat.MaxArrows)

            stats[EStat.MaxArrows]?.setBase(1)
            stats[EStat.MaxArrows]?.computeStat()
            // Reapplies the quick_draw ability's passive perk at its current level, if the unit
            // has that ability.
            owner.abilities.firstOrNull { it.name == "quick_draw" }?.let { it.updatePassiveCustomPerk(it.level) }
        }
    }
    /**
     * Returns true only when LCK was newly created, with the same -50..50 bounds assignUnitStats
     * uses.
     */
    fun addLCK():Boolean{
        if(stats[EStat.LCK] == null){
            val stat = BaseStat(EStat.LCK, owner)
            stat.statLimitMax = 50
            stat.statLimitMin = -50
            stats[EStat.LCK] = stat
            return true
        }
        return false
    }
    fun addSubClassLVL(){
        if(stats[EStat.SUB_CLASSLVL] == null){
            stats[EStat.SUB_CLASSLVL] = Stat(EStat.SUB_CLASSLVL, owner)
        }
    }
    /**
     * A limit of 0 or more caps each defensive stat present, so 0 caps them at 0. A negative limit
     * lifts the cap, the same as removeDefStatLimits. changed(false) recomputes outside init mode.
     */
    fun limitDefStats(limit:Int){
        for (stat in EStat.defStats){
            val tstat = stats[stat]
            if(limit >= 0) {
                tstat?.statLimitMax = limit
            }else{
                tstat?.statLimitMax = null
            }
            tstat?.changed(false)
        }
    }
    fun removeDefStatLimits(){
        for (stat in EStat.defStats){
            val tstat = stats[stat]
            tstat?.statLimitMax = null
            tstat?.changed(false)
        }
    }
    fun assignUnitStats() {
        for (stat in EStat.values) {
            // Party and skill stats are never stored on a unit.
            if(!stat.isPartyStat() && !stat.isSkillStat()) {
                when (stat) {
                    EStat.HP -> {
                        stats[stat] = HP(owner)
                    }
                    EStat.AP -> {
                        stats[stat] = AP(owner)
                    }
                    EStat.EXP -> {
                        val stat1 = Stat(stat, owner)
                        stat1.statLimitMin = 0
                        stats[stat] = stat1
                    }
                    EStat.MAXEXP -> {
                        stats[stat] = MAXEXP(owner)
                    }
                    EStat.LVL -> {
                        stats[stat] = LVL(owner)
                    }
                    EStat.FEAR -> {
                        stats[stat] = FEAR(owner)
                    }
                    EStat.STR,EStat.DEX,EStat.INT,EStat.AGI,EStat.CON -> {
                        val stat1 = BaseStat(stat, owner)
                        stat1.statLimitMax = 9999
                        stats[stat] = stat1
                    }
                    EStat.LCK -> {
                        val stat1 = BaseStat(stat, owner)
                        stat1.statLimitMax = 50
                        stat1.statLimitMin = -50
                        stats[stat] = stat1
                    }
                    EStat.CHA -> {
                        stats[stat] = CHA(owner)
                    }
                    EStat.MAGIC_DAM -> {
                        stats[stat] = MAGIC_DMG(owner)
                    }
                    EStat.MAGIC_ACC -> {
                        stats[stat] = MAGIC_ACC(owner)
                    }
                    EStat.ATTACK_RANGE -> {
                        stats[stat] = ATTACK_RANGE(owner)
                    }
                    EStat.ATTACK_SPLASH -> {
                        stats[stat] = ATTACK_SPLASH(owner)
                    }
                    // These types get no entry, so reads return 0 and set ignores them.
                    EStat.DAMAGE, EStat.HIT_RATE, EStat.CRIT, EStat.WEAPON_MASTERY, EStat.MAGIC_MASTERY,
                    EStat.MAGIC_PROTECTION, EStat.EQUIP_DAM, EStat.EQUIP_ACC, EStat.EQUIP_CRIT, EStat.Mana, EStat.Gold,
                    EStat.Soul,EStat.Hire,EStat.MaxHire ,EStat.Food, EStat.BaseStat, EStat.Knowledge, EStat.Mastery, EStat.DefensiveStat,
                    EStat.ELEMENTAL_PROT-> {
                    }
                    EStat.DODGE, EStat.FIRE_PROT, EStat.ICE_PROT, EStat.LIGHTNING_PROT, EStat.BLIGHT_PROT,
                    EStat.DARK_PROT, EStat.HOLY_PROT, EStat.BLOCK, EStat.DEF -> {
                        stats[stat] = Stat(stat, owner)
                    }
                    else -> {
                        stats[stat] = Stat(stat, owner)
                    }
                }
            }
        }

        // MAXHP is linked and seeded before HP, because HP.computeStat caps against MAXHP. The
        // floor of 1 keeps MAXHP usable as a divisor.
        getStat(EStat.MAXHP)?.addChild( getStat(EStat.HP) )
        getStat(EStat.MAXHP)?.statLimitMin = 1
        getStat(EStat.MAXHP)?.set(1)
        getStat(EStat.MAXHP)?.computeStat()
        getStat(EStat.HP)?.set(1)
        getStat(EStat.HP)?.computeStat()
        getStat(EStat.CRIT_MAG)?.set(150)
        getStat(EStat.CRIT_MAG)?.computeStat()
        getStat(EStat.COLLIED_MAG)?.set(100)
        getStat(EStat.COLLIED_MAG)?.computeStat()

        getStat(EStat.MAXAP)?.addChild( getStat(EStat.AP) )
        getStat(EStat.EXP)?.addChild( getStat(EStat.LVL) )
        // Runs for each base stat that exists.
        for(stat in EStat.baseStats){
            getStat(stat)?.addChild()
        }
        // One child may have several mastery parents. Sword, axe and club feed both hands; spear
        // feeds only the main hand; bow feeds only main-hand ranged; gun feeds both ranged hands.
        getStat(EStat.SWORD_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_DAM) )
        getStat(EStat.SWORD_MASTERY)?.addChild( getStat(EStat.OFF_HAND_DAM) )
        getStat(EStat.SWORD_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_ACC) )
        getStat(EStat.SWORD_MASTERY)?.addChild( getStat(EStat.OFF_HAND_ACC) )
        getStat(EStat.AXE_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_DAM) )
        getStat(EStat.AXE_MASTERY)?.addChild( getStat(EStat.OFF_HAND_DAM) )
        getStat(EStat.AXE_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_ACC) )
        getStat(EStat.AXE_MASTERY)?.addChild( getStat(EStat.OFF_HAND_ACC) )
        getStat(EStat.CLUB_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_DAM) )
        getStat(EStat.CLUB_MASTERY)?.addChild( getStat(EStat.OFF_HAND_DAM) )
        getStat(EStat.CLUB_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_ACC) )
        getStat(EStat.CLUB_MASTERY)?.addChild( getStat(EStat.OFF_HAND_ACC) )
        getStat(EStat.SPEAR_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_DAM) )
        getStat(EStat.SPEAR_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_ACC) )
        getStat(EStat.BOW_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_RANGED_DAM) )
        getStat(EStat.BOW_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_RANGED_ACC) )
        getStat(EStat.GUN_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_RANGED_DAM) )
        getStat(EStat.GUN_MASTERY)?.addChild( getStat(EStat.OFF_HAND_RANGED_DAM) )
        getStat(EStat.GUN_MASTERY)?.addChild( getStat(EStat.MAIN_HAND_RANGED_ACC) )
        getStat(EStat.GUN_MASTERY)?.addChild( getStat(EStat.OFF_HAND_RANGED_ACC) )

        getStat(EStat.FIRE_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.FIRE_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        getStat(EStat.ICE_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.ICE_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        getStat(EStat.LIGHTNING_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.LIGHTNING_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        getStat(EStat.POISON_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.POISON_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        getStat(EStat.HOLY_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.HOLY_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        getStat(EStat.DARK_MASTERY)?.addChild( getStat(EStat.MAGIC_DAM) )
        getStat(EStat.DARK_MASTERY)?.addChild( getStat(EStat.MAGIC_ACC) )
        // Runs only after all links exist, in init mode, so FEAR skips its panic check here.
        update(true)
    }

    /**
     * Calls changed on every stored stat in map order; init is passed through unchanged.
     */
    fun update(init : Boolean = false) {
        for ((_,v) in stats){
            v.changed(init)
        }
    }

    /**
     * Builds one "type: value" line per stored stat in map order; an empty map gives "".
     */
    fun getInfoString(): String {
        var str = ""
        for (stat in stats.values) {
            str += "${stat.statType}: ${stat.value()}\n"
        }
        return str
    }
    /**
     * Reads MAXHP through the owner, caps the base to it, stores the result and returns it;
     * without an owner it returns 0. Base 50 with MAXHP 40 yields 40.
     */
    class HP(owner: UnitModel): Stat(EStat.HP, owner) {
        override fun computeStat(): Int {
            val mxHP = owner?.get(EStat.MAXHP) ?: return 0

            val currHP = minOf(baseStat, mxHP )
            set(currHP)
          return currHP
        }
    }
    /**
     * Floors the base at 0 and then applies statLimitMax if set. Base -3 gives 0; base 12 with
     * limit 10 gives 10.
     */
    class AP(owner: UnitModel): Stat(EStat.AP, owner) {
        override fun computeStat(): Int {
            var currAP = maxOf(baseStat, 0)
            if(statLimitMax != null){
                currAP = minOf(statLimitMax!!, currAP )
            }
            set(currAP)
            return currAP
        }
    }

    /**
     * Stores the experience threshold EconomyManager.getNextExp returns for the unit and its
     * party. Without an owner the value is left as it is.
     */
    class MAXEXP(owner: UnitModel): Stat(EStat.MAXEXP, owner) {
        override fun computeStat(): Int {
            //get expected exp for the current party level
            owner?.let { set(EconomyManager.getNextExp(it.party, it)) }
            return value()
        }
    }
    /**
     * Passes its own value as both modifier amounts, with Add, to a MaxHire child if one is
     * linked; CHA 3 adds 3.
     */
    class CHA(owner: UnitModel): Stat(EStat.CHA, owner) {
        override fun setChildrenMod(){
            val incStats = value()
            children?.firstOrNull { it.statType == EStat.MaxHire }?.apply {
                setChildMod(this, incStats, incStats, StatModifier.EModType.Add)
            }
        }
    }
    /**
     * Starts as a zero Add modifier with no source.
     */
    class ATTACK_RANGE(owner: UnitModel): Stat(EStat.ATTACK_RANGE, owner) {
        var primaryModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Add)
    }
    class ATTACK_SPLASH(owner: UnitModel): Stat(EStat.ATTACK_SPLASH, owner) {
        var primaryModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Add)
    }
    /**
     * Outside init, each change runs the owner's panic check, so fear raised during play can panic
     * the unit.
     */
    class FEAR(owner: UnitModel): Stat(EStat.FEAR, owner) {
        override fun changed(init: Boolean, log: Boolean) {
            super.changed(init, log)
            if(!init)
                owner?.checkAndApplyPanicked()
        }
    }
    /**
     * Starts at level 1. computeStat gains at most one level per call, and only when MAXEXP is
     * above 0, EXP has reached it, and statLimitMax is unset or above the current level. On a gain
     * it raises the class and subclass levels when those classes exist, recomputes MAXEXP, deducts
     * the old threshold from EXP, and calls onLevelUp. Example: EXP 120 with MAXEXP 100 raises LVL
     * by one and leaves EXP at 20.
     */
    class LVL(owner: UnitModel): Stat(EStat.LVL, owner) {
        init {
            set(1)
        }
        override fun computeStat(): Int {
            var currLVL = value()
            owner?.let { owner ->
                val maxEXP = owner.get(EStat.MAXEXP)
                if(maxEXP > 0) {
                    if (owner.get(EStat.EXP) >= maxEXP) {
                        val maxLevel = statLimitMax
                        if(maxLevel == null || maxLevel > currLVL) {
                            //LEVEL UP
                            set(currLVL+1)
                            if(owner.unitClass != null){
                                owner.getStat(EStat.CLASSLVL)?.addBaseStat(1)
                            }
                            if(owner.subClass != null){
                                owner.getStat(EStat.SUB_CLASSLVL)?.addBaseStat(1)
                            }
                            // EXP is reduced by the threshold captured before this recompute, so
                            // surplus experience carries into the next level.
                            owner.getStat(EStat.MAXEXP)?.computeStat()
                            owner.getStat(EStat.EXP)?.minus(maxEXP)
                            owner.onLevelUp()
                        }
                        // Re-read so that a capped level returns its unchanged value.
                        currLVL = value()
                    }
                }
            }
            return currLVL
        }
    }
    class MAGIC_ACC(owner: UnitModel): Stat(EStat.MAGIC_ACC, owner) {
        var primaryModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Add)
    }
    /**
     * Holds one Add and two Multiply modifiers, each starting at 0 with no source.
     */
    class MAGIC_DMG(owner: UnitModel): Stat(EStat.MAGIC_DAM, owner) {
        var primaryModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Add)
        var alignmentModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Multiply)
        var fearModifier: StatModifier = StatModifier(null, 0, StatModifier.EModType.Multiply)
    }


}
