package com.jalnetor.game.model

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Array as GdxArray
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.StatModifier
import com.jalnetor.game.stats.UnitStat

open class UnitModel : Model {

    var abilities: GdxArray<Ability>? = null
    var careless: Boolean = false
    var coolDeathEffect: Boolean = false
    var deadAbility: Ability? = null
    var deathAgonyName: String?= null
    var drawRipple: Boolean? = null
    var drops: Array<Dungeon.OddsPair>? = null
    var hideArmor: Boolean = false
    var noCorpse: Boolean = false
    var raceName: String? = null
    var sacrificial: Boolean = false
    var slimeWalk: Boolean = false
    var waterMaskName: String? = null
    var sex = ESex.Undefined
    var unitRole: EUnitRole? = null

    var controlled: EControlled? = null
    var equipType: EEquipType? = null
    var aiIntelligence: EAIIntelligence? = null
    var moveType: EMoveType? = null
    var perception: EPerception? = null
    private val stats: UnitStat
    var strategy: EStrategy? = null
    var hatred: EHatred? = null
    var weight: Float = 0f

    class UnitClass: UnitTemplate() {

        var classBefore: String? = null
        var raceName: String? = null

        //todo caching somehow
        fun getClassHistory(): GdxArray<ClassConstraint> {
            val classT = GdxArray<ClassConstraint>()
            var curTemplate: UnitClass? = this
            do {
                val classC = ClassConstraint()
                classC.className = curTemplate!!.name
                var minLevel = 1
                classC.minLevel = minLevel
                classT.add(classC)
                //get up prev class
                curTemplate = Global.assets.unitClassMap.getOrNull(curTemplate.classBefore)
                if (curTemplate != null && curTemplate.changeableClasses != null) {
                    val curernt = curTemplate.changeableClasses!!.firstOrNull {
                        it.className == classC.className
                    }
                    if (curernt != null)
                        minLevel = curernt!!.minLevel
                }
                // Reassigned after the lookup because minLevel was first stored as 1 before the
                // predecessor was known.
                classC.minLevel = minLevel
            } while (curTemplate != null)
            // Entries were added newest first; reversing puts the root class at index 0.
            classT.reverse()
            return classT
        }

        enum class EClassType {
            NormalClass,
            EnemyClass,
            EtcClass
        }

        fun removeClassTraits(unit: UnitModel) {
            val perks = unit.perks
            if (perks != null) {
                // iterate over a snapshot, since detaching modifies the perk list
                perks.begin().forEach {
                    // Only perks whose className equals this class's name are detached; other
                    // perks stay.
                    if (it?.className == name)
                        it!!.dettach()
                }
                // Pairs with begin() above; every begin() needs a matching end().
                perks.end()
            }
        }

        fun removeClassStatModsForRebirth(unit: UnitModel) {
            val perkName = "class_$name"
            // Looks for the "class_" + name perk, the name setClassStatMods gives it. Subclass
            // perks use a different prefix, so the two never match each other.
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                // Unlike removeClassStatMods, the perk stays attached and only its non-knowledge
                // mods go.
                perk.removeNonKnowledgeMods()
            }
        }

        fun removeClassStatMods(unit: UnitModel) {
            val perkName = "class_$name"
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                perk.dettach()
            }
        }

        fun setClassStatMods(unit: UnitModel) {
            val classPerk = Perk()
            classPerk.name = "class_$name"
            classPerk.perkType = Perk.EPerkType.Class
            val raceVariant = unit.raceName?.let { getRaceVariant(it) }
            // Every stat of the unit is visited. A stat with no base value in the race variant or
            // in any template ancestor gets no mod.
            for (entry in unit.stats.stats.entries) {
                // the race variant's base stat wins over the class chain
                if (raceVariant != null) {
                    // Race variant and template base stats are both keyed by the stat type's name.
                    val value = raceVariant.baseStats?.get(entry.value.statType.name)
                    if (value != null) {
                        classPerk.enrollMod(entry.key.toString(), value, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(entry.key.toString())
                        // The mod counts as applied only if getMod returns it; otherwise the
                        // template chain is tried next.
                        if (statMod != null) {
                            entry.value.addMod(statMod, true)
                            continue
                        }
                    }
                }
                // otherwise take the first base stat found up the template parents
                var template: UnitTemplate? = this
                while (template != null) {
                    val value = template.baseStats?.get(entry.value.statType.name)
                    if (value != null) {
                        // The same key is used for enrollMod and getMod, so each stat gets at most
                        // one mod in this perk.
                        classPerk.enrollMod(entry.key.toString(), value, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(entry.key.toString())
                        if (statMod != null) {
                            entry.value.addMod(statMod, true)
                            break
                        }
                    }
                    // Moves to the parent template; the loop ends when parentName is null or no
                    // template is found for it.
                    template = template.parentName?.let { Global.assets.getUnitTemplate(it) }
                }
            }
            // The perk is added after its mods are already attached to the stats.
            unit.addPerk(classPerk, false)
            // AI variables are set only here, not by setSubClassStatMods.
            setAIVariables(unit)
        }

        fun removeSubClassStatMods(unit: UnitModel) {
            val perkName = "subclass_$name"
            val perk = unit.perks?.firstOrNull { it.name == perkName }
            if (perk != null) {
                perk.dettach()
            }
        }

        fun setSubClassStatMods(unit: UnitModel) {
            val perkName = "subclass_$name"
            val classPerk = Perk()
            classPerk.name = perkName
            classPerk.perkType = Perk.EPerkType.Class
            val raceVariant = unit.raceName?.let { getRaceVariant(it) }
            // only knowledge stats are affected by a subclass
            for (stat in unit.stats.stats.filter { it.key.isKnowledge }) {
                if (raceVariant != null) {
                    val baseValue = raceVariant.baseStats?.get(stat.value.statType.name)
                    if (baseValue != null) {
                        classPerk.enrollMod(stat.key.toString(), baseValue, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(stat.key.toString())
                        if (statMod != null) {
                            stat.value.addMod(statMod, true)
                            continue
                        }
                    }
                }
                // Same fallback as setClassStatMods: the nearest template ancestor with a base
                // value for the stat wins.
                var templ: UnitTemplate? = this
                while (templ != null) {
                    val baseValue = templ.baseStats?.get(stat.value.statType.name)
                    if (baseValue != null) {
                        classPerk.enrollMod(stat.key.toString(), baseValue, StatModifier.EModType.Add)
                        val statMod = classPerk.getMod(stat.key.toString())
                        if (statMod != null) {
                            stat.value.addMod(statMod, true)
                            break
                        }
                    }
                    templ = templ.parentName?.let { Global.assets.getUnitTemplate(it) }
                }
            }
            unit.addPerk(classPerk, false)
        }

        fun modifyStatModForRebirth(unit: UnitModel) {
        }


    }


    open class UnitTemplate {
        val name = "NAN"

        override fun toString(): String {
            return I18NManager.getObjName(name)
        }

        var parentName: String? = null

        /**
         * Resolved through Global.assets on every access rather than stored.
         */
        val parent: UnitTemplate?
            get() = Global.assets.getUnitTemplate(parentName)

        var genericNames: Array<String>? = null
        var basePrice: Int = 50
        var baseTint: Color? = null

        var strategy: EStrategy? = null
        var hatred: EHatred? = null
        var unitRole: EUnitRole? = null
        var abilities: Array<String>? = null
            private set
        /**
         * Defaults to male only unless a template sets other values.
         */
        open var possibleSex: Array<ESex> = arrayOf(ESex.Male)
        var sex: ESex? = null
        var baseItems: Array<String>? = null
        var baseStats: HashMap<String, Int>? = null
            private set
        var baseResources: HashMap<String, Int>? = null
        var statGrowth: HashMap<String, Int>? = null
            private set
        var statMods: HashMap<String, Int>? = null
            private set
        var categories: Array<EUnitCategory>? = null
            private set
        var cards: Array<String>? = null
        private var traits: Array<String>? = null
        var companions: Array<String>? = null
        var slimeWalk: Boolean = false
        var defaultPromote: String? = null
        var deadAbility: String? = null
            private set
        var equipType: EEquipType? = null
            private set
        var controlled: EControlled? = null
        var abilitiesToLearn: Array<AbilityConstraint>? = null
        var changeableClasses: ArrayList<ClassConstraint>? = null
        private var restrictedUnitRoles: Array<String>? = null

        private var restrictedClasses: Array<String>? = null
        var classesBefore: ArrayList<ClassConstraint>? = null
        var perception: EPerception? = null
        var moveType: EMoveType? = null
        var ai: EAIType? = null
        var aiIntelligence: EAIIntelligence? = null
        var drops: Array<Dungeon.OddsPair>? = null
        var equipments: Array<EquipmentLevelConstraint>? = null
        var outfits: HashMap<String, String>? = null
            private set
        var anims: HashMap<String, String>? = null
            private set
        var deathAgonyName: String? = null
        var noCorpse: Boolean? = null
        var coolDeathEffect: Boolean? = null

        var careless: Boolean? = null

        var classSkill: String? = null
            private set

        var femaleOutfits: HashMap<String, String>? = null
            private set
        var femaleDeathAgonyName: String? = null
        var femaleAppearance: HashMap<String, String>? = null
            private set
        var femaleDeadAppearance: HashMap<String, String>? = null
            private set
        var sacrificial: Boolean? = null
        var drawRipple: Boolean? = null
        private var size: EUnitSize? = null
        var leftR: Float? = null
            private set
        var rightR: Float? = null
            private set
        var frontR: Float? = null
            private set
        var backR: Float? = null
            private set
        var weight: Float? = null
        var height: Float? = null
            private set
        var appearance: HashMap<String, String>? = null
            private set
        var deadAppearance: HashMap<String, String>? = null
            private set
        var hideArmor: Boolean? = null
        var waterMaskName: String? = null

        /**
         * Names a class that can be reached once its level constraint is met.
         */
        class ClassConstraint: LevelConstraint() {
            lateinit var className: String
        }

        class EquipmentLevelConstraint: LevelConstraint() {
            var content: HashMap<String, String>? = null
            var contents: Array<HashMap<String, String>>? = null
            /**
             * A fixed content takes precedence. Otherwise one map is picked at random from
             * contents, which must then be non-null, or the !! throws.
             */
            fun get(): HashMap<String, String> {
                if (content == null) {
                    return getRandom(contents!!)
                } else {
                    return content!!
                }
            }
        }

    }
}
