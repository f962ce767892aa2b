package com.jalnetor.game.model

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.stats.EStat
import java.util.HashMap

open class UnitModel : Model {
    open class UnitTemplate {
        class EquipmentLevelConstraint : LevelConstraint() {
            var content: HashMap<String, String>? = null
            var contents: kotlin.Array<HashMap<String, String>>? = null
            fun get(): HashMap<String, String> {
                // A non-null content wins; otherwise one entry of contents is picked at random, so
                // contents must then be set and non-empty.
                return content ?: contents!!.getRandom()
            }
        }

        class ClassConstraint : LevelConstraint() {
            lateinit var className: String
        }

        companion object {

            /**
             * Does not perform as constructor. Just use by calling.
             */
            fun assignRaceAndClass(charInfo: CharInfo?, race: Race?, unitClass: UnitClass?, unit: UnitModel) {
                unit.raceName = race?.name
                unit.className = unitClass?.name
                race?.assignEquipType(unit)
                race?.assignHideArmor(unit)
                unitClass?.assignHideArmor(unit)
                charInfo?.assignHideArmor(unit)
                // With no race, the variant is looked up under an empty name.
                val raceVarient = unitClass?.getRaceVariant(race?.name ?: "")
                unit.slimeWalk = race?.slimeWalk ?: false
                unit.noCorpse = race?.noCorpse ?: false

                unit.coolDeathEffect = charInfo?.coolDeathEffect ?: unitClass?.coolDeathEffect
                ?: race?.coolDeathEffect
                        ?: false
                race?.setRaceStatMods(unit)
                // The unit's previous class mods and traits are removed before the new class's
                // mods are applied, so switching classes does not stack bonuses. Race mods are set
                // first and are left in place.
                unit.unitClass?.removeClassStatMods(unit)
                unit.unitClass?.removeClassTraits(unit)
                unitClass?.setClassStatMods(unit)
                charInfo?.assignStats(unit)
                charInfo?.assignAppearanceRecursively(unit)
                unitClass?.assignAppearanceRecursively(unit)
                race?.assignAppearanceRecursively(unit)
                charInfo?.assignSkillsAndTraitsRec(unit)
                raceVarient?.assignSkillsAndTraitsRec(unit)
                unitClass?.assignSkillsAndTraitsRec(unit)
                race?.assignSkillsAndTraitsRec(unit)
                charInfo?.assignLearnableAbilities(unit)
                race?.assignLearnableAbilities(unit)
                unitClass?.assignLearnableAbilities(unit)
                unit.raceName?.let {
                    unit.unitClass?.getRaceVariant(unit.raceName!!)?.assignLearnableAbilities(unit)
                }
                // Walk up the race's parent templates until one defines a size
                var sizeassigner: UnitTemplate? = race
                // Stops at the first ancestor with a size, or at a template with no parent. If
                // none is found, the unit keeps its current size, or Medium if it had none.
                while (sizeassigner?.size == null && sizeassigner?.parentName != null) {
                    sizeassigner = Global.assets.getUnitTemplate(sizeassigner.parentName!!)
                }
                unit.size = sizeassigner?.size ?: unit.size
                unit.size ?: run { unit.size = EUnitSize.Medium }
                unitClass?.run {
                    // The class level is reset to 1 only when a class is given. A race-only
                    // assignment leaves CLASSLVL as it was.
                    unit.set(EStat.CLASSLVL, 1)
                    unit.addClassHistory()
                }
                (charInfo?.controlled ?: unitClass?.controlled ?: race?.controlled)?.let {
                    unit.controlled = it
                }
                unit.updateWeight()
            }

            fun levelUp(unit: UnitModel, level: Int, skillAssign: Boolean = true) {
                var baseLevel = 1
                unit.className?.let {
                    baseLevel = Global.assets.unitClassMap[it].baseLevel
                }
                // Each pass grants MAXEXP experience. The loop depends on that grant raising LVL
                // by one.
                while (unit[EStat.LVL]<level) {
                    unit.getStat(EStat.EXP)?.addBaseStat(unit[EStat.MAXEXP])
                    if (skillAssign) {
                        // Levels up to the class's baseLevel learn stats; later levels learn
                        // abilities.
                        if (unit[EStat.LVL] > baseLevel)
                            unit.learnLevelUpAbility()
                        else unit.learnLevelUpStat()
                    }
                }
            }

            fun levelUpAndPromote(unit: UnitModel, levelToUp: Int, history: Array<ClassConstraint>?, skillAssign: Boolean = true, changeHigherClassIfPossible: Boolean = false) {
                // Entry 0 of history is the starting class, so the first promotion target is entry
                // 1.
                var fck = history?.getOrNull(1)
                if(fck==null && changeHigherClassIfPossible){
                    val unitClass = unit.unitClass
                    val race = unit.unitRace

                    val promotionClass = unitClass?.aConstraintToPromote ?: race?.aConstraintToPromote
                    fck=promotionClass
                }

                var baseLevel = 1

                var changeClassIfEnoughLevel = fck ?: null
                var i = 1

                while (unit[EStat.LVL] < levelToUp) {

                    unit.getStat(EStat.EXP)?.addBaseStat(unit[EStat.MAXEXP])
                    if (skillAssign) {
                        if (unit[EStat.LVL] > baseLevel) {
                            unit.learnLevelUpAbility()
                        } else unit.learnLevelUpStat()
                    }

                    // A unit with a class checks promotion against its class level, not its total
                    // level.
                    val levelStat = if (unit.unitClass != null) EStat.CLASSLVL else EStat.LVL
                    val currentLevel = unit.get(levelStat)
                    if (changeClassIfEnoughLevel != null && changeClassIfEnoughLevel.minLevel <= currentLevel) {
                        unit.fixClassSkill()

                        // On success the next history entry becomes the target. The new class's
                        // baseLevel then decides stat or ability learning, and it falls back to 1
                        // when the target is not a UnitClass.
                        if (unit.changeClassOrRace(changeClassIfEnoughLevel.className)) {
                            i++
                            changeClassIfEnoughLevel = history?.getOrNull(i)

                            if(changeClassIfEnoughLevel == null && changeHigherClassIfPossible){
                                val unitClass = unit.unitClass
                                val race = unit.unitRace

                                val promotionClass = unitClass?.aConstraintToPromote ?: race?.aConstraintToPromote
                                changeClassIfEnoughLevel=promotionClass
                            }

                            baseLevel = (Global.assets.getUnitTemplate(changeClassIfEnoughLevel?.className) as? UnitClass)?.baseLevel ?: 1
                        } else {
                            // A failed change stops all further promotion attempts in this call.
                            changeClassIfEnoughLevel = null
                        }
                    }
                }
                // If the loop ended before reaching the last history entry, for example size 3
                // with i still 1, the unit jumps straight to the last class.
                history?.run{get(size - 1)?.className }?.let{
                    if (unit.className != it && (history?.size ?: 0) - 1 >= i) {
                        unit.changeClass(it)
                    }
                }
            }

            data class UnitInfoParsed(
                    var charInfo: CharInfo? = null,
                    var race: Race? = null,
                    var unitClass: UnitClass? = null,
                    var level: Int? = null,
                    var sex: ESex? = null) {
                fun isValid(): Boolean{
                    if(hasNotEnoughtInfo()) return false
                    return isClassChangeable()
                }

                /**
                 * The info is rejected only when all three templates are missing.
                 */
                fun hasNotEnoughtInfo() = charInfo == null && unitClass ==null && race==null
                fun isClassChangeable():Boolean {
                    sex?.let {
                        if (!hasSex(race, unitClass, it)) {
                            return false
                        }
                    }

                    // A class restricted by the race is rejected even when the sex check passes.
                    if (race != null && unitClass != null && race!!.isRestricted(unitClass!!)) {
                        return false
                    }
                    return true
                }
            }
        }

    }

    class CharInfo : UnitTemplate() {
        var charDescription: String? = null
        var className: String? = null
        var level: Int = 0
        var levelVarients: HashMap<Int, UnitTemplate>? = null
        var raceName: String? = null

    }

    private var className: String? = null
    private var raceName: String? = null
    private var sex: ESex = ESex.Undefined
    private var size: EUnitSize? = null

}
