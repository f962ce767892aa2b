/*
 * Each stat keeps a base range (baseStat to baseStatMax) and a cached final range, which it
 * rebuilds by applying its sorted modifiers to the base and then clamping to optional limits. Most
 * mutators go through changed. It recomputes the stat, lets subclasses rebuild the modifiers
 * pushed onto child stats, recomputes those children, logs visible changes and refreshes gear
 * modifiers for weapon and armor masteries. Reads either return the cached range or first
 * recompute it for a caster, target and ability, so a conditional read overwrites the cache until
 * the next recompute. getModInfo turns the modifiers and mastery effects into tooltip text.
 */
package com.jalnetor.game.stats

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.StatModifier.ModOwner
import java.util.LinkedList

/**
 * Implements ModOwner so the stat can own the modifiers it creates for its children; setChildMod
 * passes this as the first StatModifier argument.
 */
open class Stat(val statType: EStat, val owner : UnitModel? = null) : ModOwner {
    var lock = false
    var rangedValue = false
    var mods = mutableListOf<StatModifier>()
    /**
     * Modifiers this stat has placed on its children, at most one per child and mod type, reused
     * by setChildMod and cleared per child by removeChild.
     */
    var childrenMods : LinkedList<StatModifier>? = null
    var children: LinkedList<Stat>? = null
    /**
     * Limits clamp both final ends after all modifiers, max first and min second, so if min
     * exceeds max the min wins: limits 10 and 12 turn a final 15 into 10 and then 12.
     */
    var statLimitMax: Int? = null
    var statLimitMin: Int? = null
    /**
     * The base pair is the unmodified range; the final pair caches the result of the last
     * computeStat call of either kind.
     */
    var baseStatMax = 0
    var baseStat = 0
    var finalStat = 0
    var finalStatMax = 0
    override var name = statType.name

    /**
     * Writes base and final values directly without calling changed, so modifiers, limits,
     * children and logs are not applied until the next recompute; the early return compares only
     * baseStat.
     */
    fun set(amount :Int){
        if(amount==baseStat) return
        baseStat = amount
        baseStatMax =amount
        finalStat =amount
        finalStatMax =amount
    }

    fun setBase(amount: Int, init : Boolean = false) {
        // Returns early when amount already equals both baseStat and baseStatMax.
        if(amount==baseStat && amount==baseStatMax) return
        baseStat = amount
        baseStatMax =amount
        changed(init)
    }
    /**
     * Sets a range rather than a point, with init left false so a visible change is logged.
     */
    fun setBase(min : Int, max : Int) {
        if(baseStat == min && baseStatMax == max) return
        baseStat = min
        baseStatMax = max
        changed()
    }
    /**
     * Shifts both ends by the same delta and does nothing for zero; EXP gains are logged here
     * because changed leaves EXP out of its own stat-change log.
     */
    fun addBaseStat(amount : Int, init : Boolean = false){
        if(amount != 0) {
            baseStat += amount
            baseStatMax += amount
            if(statType == EStat.EXP){
                LogManager.addLog(LogManager.ELogType.LOG_XP_Gain,owner,amount)
            }
            changed(init)
        }
    }

    /**
     * Returns finalStat when the range is a point or inverted, e.g. 5..5 gives 5 and 8..4 gives 8;
     * otherwise the Randomizer picks a value between the two ends.
     */
    fun value(): Int {
        if(finalStat >= finalStatMax) return finalStat
        val result = Randomizer.static.nextIntFromTo(finalStat,finalStatMax)
        return result
    }
    /**
     * The conditional recompute stays cached, so later plain value, min or max calls see this
     * caster's result until something calls computeStat again.
     */
    fun value(caster : Model?,target: Model?, ability: Ability? = null): Int {
        computeStat(caster as? UnitModel ,target as? UnitModel,ability)
        return value()
    }
    fun min(): Int {
        return finalStat
    }
    fun max(): Int {
        return finalStatMax
    }
    fun min(caster : Model?,target: Model?, ability: Ability? = null): Int {
        computeStat(caster as? UnitModel ,target as? UnitModel,ability)
        val result = finalStat
        return result
    }
    fun max(caster : Model?,target: Model?, ability: Ability? = null): Int {
        computeStat(caster as? UnitModel ,target as? UnitModel,ability)
        val result = finalStatMax
        return result
    }

    /**
     * Order matters: the old value is captured, this stat is recomputed, the subclass hook
     * rebuilds child modifiers from the new value, and only then are the children recomputed.
     * Logging is skipped for init, for log false, for HP and EXP, and when there is no owner.
     */
    open fun changed(init : Boolean = false, log : Boolean = true) {
        val oldFinal = finalStat
        computeStat()
        setChildrenMod()
        if (children != null) {
            for (c in children!!) {
                c.computeStat()
            }
        }
        val currentStat = finalStat
        if (!init && log && statType != EStat.HP && statType != EStat.EXP) {
            if (oldFinal != currentStat) {
                if (owner != null) {
                    LogManager.addLog(LogManager.ELogType.LOG_StatChange, owner, statType, oldFinal, currentStat)
                }
            }
        }
        // mastery changes refresh the equipment mods of the affected slots
        when (statType) {
            EStat.SWORD_MASTERY, EStat.AXE_MASTERY, EStat.CLUB_MASTERY,
            EStat.SPEAR_MASTERY, EStat.BOW_MASTERY,EStat.DUAL_WIELD_MASTERY,
            EStat.GUN_MASTERY,EStat.DUAL_GUN_MASTERY
            ,EStat.TWO_HANDED_MASTERY-> {
                owner?.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.updateEquipMods()
                owner?.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.updateEquipMods()
            }
            EStat.SHIELD_MASTERY -> owner?.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.updateEquipMods()
            EStat.ARMOR_MASTERY -> owner?.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)?.updateEquipMods()
            else -> {
            }
        }
    }

    /**
     * Modifiers fold in list order, which addMod keeps sorted by order. With base 10, Add 5 then
     * Multiply 150 gives 22, while Multiply first gives 20. A Set discards everything before it,
     * but later modifiers still apply.
     */
    open fun computeStat(): Int {
        finalStat = baseStat
        finalStatMax = baseStatMax
        for (m in mods) {
            when (m.modType) {
                StatModifier.EModType.Add -> {
                    finalStat += m.value()
                    finalStatMax += m.valueMax()
                }
                StatModifier.EModType.Multiply -> {
                    // multiply mods are percentages
                    finalStat = (finalStat * m.value() * .01f).toInt()
                    finalStatMax = (finalStatMax * m.valueMax() * .01f).toInt()
                }
                StatModifier.EModType.Set -> {
                    finalStat = m.value()
                    finalStatMax = m.valueMax()
                }
                else -> {
                }
            }
        }

        statLimitMax?.let {
            finalStat = Math.min(it, finalStat)
            finalStatMax = Math.min(it, finalStatMax)
        }
        statLimitMin?.let {
            finalStat = Math.max(finalStat, it)
            finalStatMax = Math.max(finalStatMax, it)
        }
        return finalStat
    }
    // only mods whose condition holds for this caster, target and ability are applied
    open fun computeStat(caster : UnitModel?,target: UnitModel?,ability: Ability?){
        finalStat = baseStat
        finalStatMax = baseStatMax
        for (m in mods) {
            if(m.checkCondition(null,caster,target,ability)) {
                when (m.modType) {
                    StatModifier.EModType.Add -> {
                        finalStat += m.value()
                        finalStatMax += m.valueMax()
                    }
                    StatModifier.EModType.Multiply -> {
                        finalStat = (finalStat * m.value() * .01f).toInt()
                        finalStatMax = (finalStatMax * m.valueMax() * .01f).toInt()
                    }
                    StatModifier.EModType.Set -> {
                        finalStat = m.value()
                        finalStatMax = m.valueMax()
                    }
                    else -> {
                    }
                }
            }
        }
        statLimitMax?.let {
            finalStat = Math.min(it, finalStat)
            finalStatMax = Math.min(it, finalStatMax)
        }
        statLimitMin?.let {
            finalStat = Math.max(finalStat, it)
            finalStatMax = Math.max(finalStatMax, it)
        }
    }

    /**
     * Changes the base, which runs changed, then returns a fresh draw from the new final range.
     */
    fun plus(value: Int) : Int{
        addBaseStat(value)
        return value()
    }
    fun minus(value: Int):Int{
        addBaseStat(-value)
        return value()
    }
    /**
     * Used by setChildMod to attach child modifiers; returns this stat so calls can chain.
     */
    operator fun plus(mod : StatModifier) : Stat {
        return addMod(mod)
    }
    /**
     * Null is ignored and self-reference throws, but duplicates are not checked. A MAXHP child
     * gets its modifiers set up at once instead of waiting for the next change.
     */
    public fun addChild(child: Stat?) {
        if(child == null ) return
        if(this == child)throw Exception("Self reference stat exception")
        if(children == null) children = LinkedList()
        children?.add(child)
        if(child.statType == EStat.MAXHP) setChildrenMod()
    }
    open fun addChild(){

    }
    /**
     * Resolves the type through the owner; with no owner or no such stat, nothing is added.
     */
    public fun addChild(statType: EStat) {
        addChild(owner?.getStat(statType))
    }
    @Throws(Exception::class)
    fun addChildren(vararg child: Stat) {
        if(children == null) children = LinkedList()
        for (stat in child){
            if(this == stat)throw Exception("Self reference stat exception")
            children?.add(stat)
        }
        setChildrenMod()
    }
    @Throws(Exception::class)
    fun addChildren(vararg child: EStat) {
        if(children == null) children = LinkedList()
        for (stat in child){
            val curStat = owner?.getStat(stat) ?: continue
            if(this == curStat)throw Exception("Self reference stat exception")
            children?.add(curStat)
        }
        setChildrenMod()
    }
    open fun setChildrenMod() {

    }
    /**
     * Also detaches every modifier this stat placed on that child and drops it from childrenMods;
     * the local list shadows the field.
     */
    fun removeChild(child : Stat){
        children?.remove(child)

        childrenMods?.let {
            val childrenMods = it.mapNotNull { mod-> if(mod.stat == child) mod else null }
            for(mod in childrenMods ) mod.removeFromStat()
            it.removeAll(childrenMods)
        }
    }
    fun removeChild(statType: EStat){
        owner?.getStat(statType)?.let { removeChild(it) }
    }

    /**
     * Does nothing unless the child is already registered. An existing modifier of the same child
     * and type is updated in place, otherwise a new one is created, and either way it is re-added
     * to the child, so repeated calls keep one modifier per pair.
     */
    fun setChildMod(child : Stat?, amount : Int, amountMax : Int, type : StatModifier.EModType = StatModifier.EModType.Add){
        if(child == null) return
        if(childrenMods == null) childrenMods = LinkedList()
        if(children?.contains(child) == true) {
            var statMod : StatModifier? = childrenMods?.firstOrNull { child == it.stat && it.modType == type }
            if(statMod == null) {
                statMod = StatModifier(this,amount,amountMax,type)
                childrenMods?.add(statMod)
            }else{
                statMod.update(this,amount,amountMax,type)
            }
            child.plus(statMod)
        }
    }

    /**
     * removeFromStat(false) first detaches the modifier from any previous stat, so each modifier
     * lives on one stat at a time. changed runs with log false, so only the check below logs, and
     * init does not suppress it.
     */
    fun addMod(mod : StatModifier, init : Boolean = false, log : Boolean = true): Stat {
        val oldFinal = finalStat
        mod.removeFromStat(false)
        mods.add(mod)
        if (mods.size > 1) mods.sortBy { it.order }
        mod.stat = this
        changed(init,false)
        if(log && oldFinal != finalStat && statType != EStat.HP) {
            if(owner != null) LogManager.addLog(LogManager.ELogType.LOG_StatChange,owner,statType,oldFinal,finalStat)
        }
        return this
    }
    /**
     * Stores both scaling values and their owners before attaching, so the first recompute already
     * uses them; modMod2 defaults to 100 with no owner.
     */
    fun addMod(mod : StatModifier, modMod : Int, modModOwner: ModOwner?,
               modMod2 : Int = 100, modMod2Owner: ModOwner? = null,log : Boolean = true): Stat {
        val oldFinal = finalStat
        mod.removeFromStat(false)
        mod.modMod = modMod
        mod.modModOwner = modModOwner
        mod.modMod2 = modMod2
        mod.modMod2Owner = modMod2Owner
        mods.add(mod)
        if (mods.size > 1) mods.sortBy { it.order }
        mod.stat = this
        changed(false,false)
        if(log && oldFinal != finalStat && statType != EStat.HP) {
            if(owner != null) LogManager.addLog(LogManager.ELogType.LOG_StatChange,owner,statType,oldFinal,finalStat)
        }
        return this
    }
    fun minus(mod : StatModifier) : Stat { return removeMod(mod) }
    /**
     * A modifier owned by another stat is left alone, but this stat is still recomputed and may
     * log.
     */
    fun removeMod(mod : StatModifier, init : Boolean = false, log : Boolean = true): Stat {
        if (mod.stat == this) {
            mods.remove(mod)
            mod.stat = null
        }
        changed(init,log)
        return this
    }
    /**
     * Empties the list without recomputing or detaching each modifier's stat link, so the final
     * values keep their old numbers until the next change.
     */
    fun clearMods(){
        for (mod in mods) mod.clearMods()
        mods.clear()
    }

    /**
     * For a ranged stat the shown number is a random draw, so two tooltips can differ.
     */
    open fun getInfo() : String{
        var statInfo = statType.getInfo(value())
        val modInfo = getModInfo()
        statInfo += if(modInfo != null && modInfo != "") "\n"+modInfo else ""
        return statInfo
    }
    /**
     * Builds a "from" section for own modifiers and an "effect" section for child modifiers or
     * mastery effects; each header is dropped when nothing was written under it.
     */
    fun getModInfo() : String{
        var hasContent = false

        var modsInfo = ""
        if (mods.isNotEmpty()) {
            modsInfo = "\n[YELLOW]"+ I18NManager.getBundle("from") +"[]\n"
            for (mod in mods) {
                val modValue = mod.value()
                // Zero Add or Multiply modifiers are hidden, but a Set to 0 still changes the
                // result, so it is shown.
                if(modValue == 0 && mod.modType != StatModifier.EModType.Set) continue

                val modOwnerName = mod.modOwner?.getNameToShow() ?: I18NManager.getBundle("base")
                val modValueString = if(mod.modType == StatModifier.EModType.Add) {
                    if(modValue > 0) "+"+modValue
                    else modValue.toString()
                }else if(mod.modType == StatModifier.EModType.Multiply) {
                    modValue.toString()+"%"
                } else "set $modValue"

                var modMod = ""
                mod.modModOwner?.let {
                    modMod = "    " + I18NManager.getBundle("percent_by",mod.modMod.toString(),it.getNameToShow()) + "\n"
                }
                var modMod2 = ""
                mod.modMod2Owner?.let {
                    modMod2 = "    " + I18NManager.getBundle("percent_by",mod.modMod2.toString(),it.getNameToShow()) + "\n"
                }
                modsInfo += "  $modOwnerName : $modValueString" +"\n"+modMod+modMod2
                hasContent = true
            }
        }
        if(!hasContent){
            modsInfo = ""
        }
        hasContent = false
        var childrenModsInfo = ""
        if (childrenMods?.isNotEmpty() == true) {
            childrenModsInfo = "\n[YELLOW]"+I18NManager.getBundle("effect")+"[]\n"

            for (mod in childrenMods!!) {
                val childStat = mod.stat
                // Child effects show the stored amount rather than value(), and they skip detached
                // or zero-amount modifiers.
                if(childStat == null || mod.amount == 0 ) continue
                val modValueString = if(mod.modType == StatModifier.EModType.Add) {
                   if(mod.amount > 0) "+"+mod.amount
                    else mod.amount.toString()
                }else if(mod.modType == StatModifier.EModType.Multiply) {
                    mod.amount.toString()+"%"
                } else mod.amount.toString()

                childrenModsInfo += "  ${childStat.statType.getName()} : $modValueString" + "\n"
                hasContent = true
            }
        }else if(statType.isMastery()) {
            var content = ""
            when (statType) {
                EStat.FIRE_MASTERY,EStat.LIGHTNING_MASTERY,EStat.POISON_MASTERY,
                EStat.ICE_MASTERY,EStat.HOLY_MASTERY,EStat.DARK_MASTERY->{
                    val elem = statType.getMasteryDmgType()
                    content = "  ${elem?.getName()} ${I18NManager.getBundle("damage")} : ${Global.assets.getMasteryAmount(this)}%\n"
                    hasContent = true
                }
                EStat.SWORD_MASTERY, EStat.AXE_MASTERY,
                EStat.CLUB_MASTERY, EStat.SPEAR_MASTERY,
                EStat.BOW_MASTERY,EStat.GUN_MASTERY->{
                    val type = statType.getMasteryWeaponType()
                    content = "  ${type?.getName()} ${I18NManager.getBundle("damage")} : ${Global.assets.getMasteryAmount(this)}%\n"
                    content += "  ${type?.getName()} ${I18NManager.getBundle("accuracy")} : ${Global.assets.getMasteryAcc(this)}%\n"
                    hasContent = true
                }
                EStat.DUAL_WIELD_MASTERY->{
                    content = I18NManager.getBundle("when_dual_wielding") + "\n"
                    content += "  ${I18NManager.getBundle("offhand")} ${I18NManager.getBundle("damage")} : ${Global.assets.getMasteryAmount(this)}%\n"
                    content += "  ${I18NManager.getBundle("offhand")} ${I18NManager.getBundle("accuracy")} : ${Global.assets.getMasteryAcc(this)}%\n"
                    hasContent = true
                }
                EStat.SHIELD_MASTERY->{
                    val type = statType.getMasteryWeaponType()
                    content += "  ${type?.getName()} ${I18NManager.getBundle("block")} : ${Global.assets.getMasteryAmount(this)}%\n"
                    hasContent = true
                }
                EStat.ARMOR_MASTERY->{
                    val type = statType.getMasteryWeaponType()
                    content += "  ${type?.getName()} HP,${I18NManager.getBundle("defense")} : ${Global.assets.getMasteryAmount(this)}%\n"
                    content += "  ${type?.getName()} ${I18NManager.getBundle("penalty")} : ${Global.assets.getMasteryReduce(this)}%\n"
                    hasContent = true
                }
                else ->{
                    hasContent = true
                }
            }
            childrenModsInfo = "\n[YELLOW]"+I18NManager.getBundle("effect")+"[]\n$content"
        }
        // Clears the effect section only when no child modifier or mastery line was produced.
        if(!hasContent) childrenModsInfo = ""
        return modsInfo+childrenModsInfo
    }
}
