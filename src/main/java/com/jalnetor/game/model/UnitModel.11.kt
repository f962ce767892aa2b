package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier
import com.jalnetor.game.stats.UnitStat
import com.jalnetor.game.view.UnitView

open class UnitModel(level: Int) : Model() {
    public var classHistory: LinkedHashMap<String, Int>? = null

    lateinit var stats: UnitStat
    public var noCorpse = false

    public var raceName: String? = null

    public var size: EUnitSize? = null

    class Race : UnitTemplate() {
        public var baseLevel = 1
        public var skins: Array<UnitTemplate.Outfit>? = null
        public var femaleSkins: Array<UnitTemplate.Outfit>? = null
        public var possibleOutfits: UnitTemplate.Outfits? = null
        public var possibleFemaleOutfits: UnitTemplate.Outfits? = null

        public fun changeRace(unit: UnitModel): Boolean {
            val currentRace = unit.unitRace
            val currentClassInfo = unit.unitClass

            // Same race: nothing changes and false is returned.
            if (currentRace == this) return false

            unit.raceName = name

            assignEquipType(unit)
            assignHideArmor(unit)
            // The class hide-armor setting is applied after the race's.
            currentClassInfo?.assignHideArmor(unit)

            // The old race's perk is detached before the new one is added, so the two never stack.
            currentRace?.removeRaceStatMods(unit)
            setRaceStatMods(unit)
            unit.slimeWalk = slimeWalk
            unit.noCorpse = noCorpse ?: false

            var size: EUnitSize? = null
            var template: UnitTemplate? = this
            // Appearance is rebuilt from scratch: class layers first, then the race's.
            unit.removeAppearance()

            currentClassInfo?.assignAppearanceRecursively(unit)

            assignAppearanceRecursively(unit)
            (unit.view as? UnitView)?.updateAnims()

            currentRace?.removeCategories(unit)
            currentRace?.removeTraits(unit)
            // The class's variant for the new race assigns its skills and traits before the race's
            // own.
            currentClassInfo?.getRaceVariant(this.name)?.assignSkillsAndTraitsRec(unit)
            assignSkillsAndTraitsRec(unit)
            currentRace?.removeLearnableAbilities(unit)
            unit.unitClass?.getRaceVariant(this.name)?.removeLearnableAbilities(unit)
            assignLearnableAbilities(unit)

            // the size comes from the nearest template in the parent chain that defines one
            while (template?.size == null && template?.parentName != null) {
                template = Global.assets.getUnitTemplate(template!!.parentName!!)
            }
            if (size ?: template?.size != null) {
                unit.size = template!!.size!!
            }

            // If no template in the chain defines a size, the unit keeps its previous size. Only a
            // unit still without one gets Medium.
            if (unit.size == null) unit.size = EUnitSize.Medium

            unit.updateWeight()

            return true
        }

        public fun removeRaceStatMods(unit: UnitModel) {
            // Must match the name built in setRaceStatMods. Only the first matching perk is
            // detached, and nothing happens if none exists.
            val modName = "race_$name"
            var m = unit.perks?.firstOrNull { p -> p.name == modName }

            if (m != null) m.dettach()
        }

        public fun setRaceStatMods(unit: UnitModel) {
            setUnitSize(unit)

            val modName = "race_$name"
            val m = Perk()
            m.name = modName
            m.perkType = Perk.EPerkType.Class

            // For each stat, the nearest template up the parent chain that lists it supplies an
            // Add modifier, e.g. no entry here but 2 in the parent gives +2. The walk moves on to
            // the parent only when no modifier was registered.
            for (p in unit.stats.stats) {
                var template: UnitTemplate? = this
                while (template != null) {
                    val num = template!!.baseStats?.get(p.value.statType.name)

                    if (num != null) {
                        m.enrollMod(p.key.toString(), num, StatModifier.EModType.Add)
                        val mod = m.getMod(p.key.toString())
                        if (mod != null) {
                            p.value.addMod(mod, true)
                            break
                        }
                    }

                    if (template!!.parentName != null) {
                        template = Global.assets.getUnitTemplate(template!!.parentName!!)
                    } else {
                        template = null
                    }
                }
            }

            // The perk is added even when no stat received a modifier.
            unit.addPerk(m, false)
            setAIVariables(unit)
            setMoveType(unit)
        }
    }

    class UnitCategory : UnitTemplate() {
        public var colliedDamage: Int? = null
        public var colliedDamagePercent: Int? = null
        public var fallDamage: Int? = null
        public var fallDamagePercent: Int? = null

        public fun onCategoryAdded(unit: UnitModel) {
            setCategoryStatMods(unit)
            assignSkillsAndTraitsRec(unit)
            assignLearnableAbilities(unit)

            // Only obstacle units take these damage values. A null field leaves the unit's current
            // value unchanged.
            if (unit is ObstacleModel) {
                if (this.colliedDamage != null) {
                    unit.colliedDamage = colliedDamage!!
                }
                if (this.colliedDamagePercent != null) {
                    unit.colliedDamagePercent = colliedDamagePercent!!
                }
                if (this.fallDamage != null) {
                    unit.fallDamage = fallDamage!!
                }
                if (this.fallDamagePercent != null) {
                    unit.fallDamagePercent = fallDamagePercent!!
                }
            }
        }

        public fun onCategoryRemoved(unit: UnitModel) {
            removeCategoryStatMods(unit)
            removeLearnableAbilities(unit)
            removeTraits(unit)
        }

        public fun removeCategoryStatMods(unit: UnitModel) {
            val modName = "category_$name"
            var m = unit.perks?.firstOrNull { p -> p.name == modName }

            if (m != null) m.dettach()
        }

        public fun setCategoryStatMods(unit: UnitModel) {
            val modName = "category_$name"
            val m = Perk()
            m.name = modName
            m.perkType = Perk.EPerkType.Class

            // Same nearest-template rule as for races, but the walk stops at the first template
            // that lists the stat, whether or not a modifier came back.
            for (p in unit.stats.stats) {
                var template: UnitTemplate? = this
                while (template != null) {
                    val num = template!!.baseStats?.get(p.value.statType.name)

                    if (num != null) {
                        m.enrollMod(p.key.toString(), num, StatModifier.EModType.Add)
                        val mod = m.getMod(p.key.toString())
                        if (mod != null) {
                            p.value.addMod(mod, true)
                        }
                        break
                    }

                    if (template!!.parentName != null) {
                        template = Global.assets.getUnitTemplate(template!!.parentName!!)
                    } else {
                        template = null
                    }
                }
            }

            unit.addPerk(m, false)
        }
    }

    class UnitClass : UnitTemplate() {
        public enum class EClassType {
            NormalClass,
            EnemyClass,
            EtcClass
        }

        public var raceName: String? = null
        public var raceVariants: HashMap<String, UnitTemplate>? = null
        @VersionFieldSerializer.Since(251231)
        public var unlocked = false

        public var baseLevel:Int = 1
        public var masterLevel:Int = 4

        public var classBefore: String? = null
        public var classType = EClassType.NormalClass
        public override var possibleSex: Array<ESex> = arrayOf(ESex.Male, ESex.Female, ESex.Undefined)

        // looks up a variant for the race, falling back along the race's parent chain
        public fun getRaceVariant(raceName: String?): UnitTemplate? {
            var raceName  = raceName
            do {
                Global.assets.unitRaceMap.getOrNull(raceName)

                // Example: with variants only for "Elf", a race "HighElf" whose parent is "Elf"
                // gets the Elf variant. The walk returns null once a race is absent from
                // unitRaceMap or has no parent.
                val uc = this.raceVariants?.getOrNull(raceName)
                if (uc != null) {
                    return uc
                }
                val race = raceName?.let { Global.assets.unitRaceMap.getOrNull(it) }
                raceName = race?.parentName
            } while (raceName != null)

            return null
        }

        public val isMaleOnlyClass:Boolean
        get() {
            // Undefined is not considered, so a class allowing Male and Undefined is still
            // male-only.
            return possibleSex.contains(ESex.Male) && !possibleSex.contains(ESex.Female)
        }

        public val isFemaleOnlyClass:Boolean
        get() {
            return !possibleSex.contains(ESex.Male) && possibleSex.contains(ESex.Female)
        }

        public open fun changeClass(unit: UnitModel, rebirth:Boolean = false): Boolean {
            if (unit.unitClass == this) return false

            if (rebirth) {
                LogManager.addLog(LogManager.ELogType.LOG_Rebirth, unit, this)
                // Rebirth keeps only the first entry of classHistory, reset to level 1. A
                // LinkedHashMap keeps insertion order, so this is the earliest class recorded.
                // first() throws on an empty key set, so a rebirth needs at least one history
                // entry.
                val firstClassName = unit.classHistory?.keys?.first()
                unit.classHistory?.clear()
                if (firstClassName != null) {
                    unit.classHistory?.put(firstClassName, 1)
                }
            }
            else {
                LogManager.addLog(LogManager.ELogType.LOG_ClassChange, unit, this)
            }

            // Logging is paused while the old class is torn down and resumed just before the new
            // class's stat mods are set.
            LogManager.stopLogging()
            assignHideArmor(unit)
            unit.removeOutfits(false)
            var template: UnitTemplate? = this
            template.changeAppearanceRecursively(unit)

            //if level >= masterLevel of the current class, then fix the class skill
            unit.unitClass?.removeLearnableAbilities(unit)
            // With no current class the threshold is -1, so fixClassSkill runs for any class level
            // of -1 or more.
            if (unit.get(EStat.CLASSLVL) >= (unit.unitClass?.masterLevel?:-1)) {
                unit.fixClassSkill()
            }

            (unit.view as? UnitView)?.updateViewUnits()

            if (rebirth) {
                unit.unitClass?.removeClassStatModsForRebirth(unit)
            }
            else {
                unit.unitClass?.removeClassStatMods(unit)
            }
            unit.unitClass?.removeClassTraits(unit)

            unit.className = name
            unit.unitClass?.removeClassStatMods(unit)
            LogManager.resumeLogging()
            setClassStatMods(unit)

            // Returning to a class restores its level from classHistory, e.g. {"Warrior": 3} gives
            // CLASSLVL 3 back. A class never held, and every rebirth, start at 1.
            val level = if (!rebirth) {
                unit.classHistory?.getOrNull(name)?:1
            }
            else {
                1
            }
            unit.getStat(EStat.CLASSLVL)?.set(level)
            unit.addClassHistory()
            // Current HP refills to the new MAXHP once the new class's stat mods are in place.
            unit.stats.currHP = unit.get(EStat.MAXHP)
            val currentVariant = unit.unitClass?.getRaceVariant(unit.raceName)

            template.assignSkillsAndTraitsRec(unit)
            currentVariant?.assignSkillsAndTraitsRec(unit)
            template.assignLearnableAbilities(unit)
            currentVariant?.assignLearnableAbilities(unit)

            unit.updateWeight()

            // Rebirth also drops the subclass.
            if (rebirth) unit.removeSubClass()

            unit.getStat(EStat.MAXEXP)?.changed()

            return true
        }

        public open fun changeSubClass(unit: UnitModel) {
            if (unit.subClass == this) return
            LogManager.addLog(LogManager.ELogType.LOG_SubClassChange, unit, this)
            unit.removeSubClass()
            unit.subClassName = name
            setSubClassStatMods(unit)
            // A new subclass always starts at level 1 and refills HP.
            unit.getStat(EStat.SUB_CLASSLVL)?.set(1)
            unit.stats.currHP = unit.get(EStat.MAXHP)
            val currentVariant = unit.unitClass?.getRaceVariant(unit.raceName)

            assignSkillsAndTraitsRec(unit, true)
            currentVariant?.assignSkillsAndTraitsRec(unit, true)
            assignLearnableAbilities(unit)
            currentVariant?.assignLearnableAbilities(unit)

            unit.getStat(EStat.MAXEXP)?.changed()
        }

        override fun assignAppearanceRecursively(unit: UnitModel, tint: Color?) {
            var race = unit.raceName
            var uc = getRaceVariant(race)
            // The race variant's appearance goes on before this class's own, and both use
            // baseTint.
            uc?.assignAppearanceRecursively(unit, baseTint)
            super.assignAppearanceRecursively(unit, baseTint)
        }

        override fun changeAppearanceRecursively(unit: UnitModel, tint: Color?) {
            if (unit.raceName != null) {
                var race = unit.raceName!!
                var uc = getRaceVariant(race)
                uc?.changeAppearanceRecursively(unit, baseTint)
            }
            super.changeAppearanceRecursively(unit, baseTint)
        }
    }
}
