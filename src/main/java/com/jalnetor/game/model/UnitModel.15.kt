package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.ParseResult
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.RegexUtil
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.parseSkillInfo
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SkillShowPerk

open class UnitModel : Model() {

    var abilities: com.badlogic.gdx.utils.Array<Ability>? = null
    var drops: Array<Dungeon.OddsPair>? = null

    var price = 0
    var size: EUnitSize? = null

    private var unitCategories : ArrayList<EUnitCategory>? = null
    private var className: String? = null
    var deadAbility: Ability? = null
    var inventory: UnitInventory? = null
    val learnableAbilities = SnapshotArray<UnitTemplate.AbilityConstraint>()


    open class UnitTemplate(private val name: String) {

        private var abilities: Array<String>? = null
        private var abilitiesToLearn: Array<AbilityConstraint>? = null
        private var classSkill: String? = null
        private var deadAbility:String? = null
        private var equipments: Array<EquipmentLevelConstraint>? = null
        private var traits: Array<String>? = null
        private var categories: Array<EUnitCategory>? = null
        private var drops: Array<Dungeon.OddsPair>? = null
        private var size: EUnitSize? = null

        class EquipmentLevelConstraint : LevelConstraint() {
            var content: HashMap<String, String>? = null
            var contents: Array<HashMap<String, String>>? = null

            fun get(): HashMap<String, String>? {
                return content ?: getRandom(contents!!)
            }
        }

        var parentName: String? = null
            private set

        fun assignEquipmentsRecursively(unit: UnitModel, level: Int): Boolean {
            var assigned = false
            val itemLevel = (EconomyManager.getItemLevel(level) - 1) % 8 + 1
            val tier = (level - 1) / 12 + 1
            val upgradedTier = tier >= 2

            val equipment = equipments?.pickOneLevelOf(level)?.get()
            equipment?.forEach { entry ->
                if (entry.key == "GEAR_MAIN_HAND_ALT") {
                    val value = entry.value
                    unit.inventory?.let { inventory->
                        if (inventory.altMain.itemModel != null) {
                            return@forEach
                        }
                        var equipType = Global.assets.getItemTemplate(value)
                        if (upgradedTier) {
                            equipType = Global.assets.getCorrespondingGearForItemLevel(equipType, itemLevel)
                        }
                        inventory.altMain.itemModel = equipType?.createItem(tier)
                        assigned = true
                    }
                } else if (entry.key == "GEAR_OFF_HAND_ALT") {
                    val value = entry.value
                    unit.inventory?.let { inventory->
                        if (inventory.altOff.itemModel != null) {
                            return@forEach
                        }
                        var equipType = Global.assets.getItemTemplate(value)
                        if (upgradedTier) {
                            equipType = Global.assets.getCorrespondingGearForItemLevel(equipType, itemLevel)
                        }
                        inventory.altOff.itemModel = equipType?.createItem(tier)
                        assigned = true
                    }
                } else {
                    val equipType = UnitInventory.EInventorySlots.values().firstOrNull{ it.name == entry.key  }
                    if(equipType!=null) {
                        // Body gear is only given to units that can equip everything
                        if((equipType == UnitInventory.EInventorySlots.ACC && unit.equipType != Model.EEquipType.None)
                            || equipType != UnitInventory.EInventorySlots.GEAR_BODY
                            || unit.equipType == Model.EEquipType.All) {
                            val value = entry.value
                            unit.inventory?.let { inventory ->
                                if (inventory[equipType] != null) {
                                    return@forEach
                                }
                                var itemTemplate = Global.assets.getItemTemplate(value)
                                if (upgradedTier) {
                                    itemTemplate = Global.assets.getCorrespondingGearForItemLevel(itemTemplate, itemLevel)
                                }
                                inventory[equipType] = itemTemplate?.createItem(tier)
                                assigned = true
                            }
                        }
                    }
                }
            }
            if(!assigned) {
                parentName?.let { pName -> assigned = Global.assets.getUnitTemplate(pName)?.assignEquipmentsRecursively(unit, level) ?: assigned }
            }
            return assigned
        }

        fun assignClassSkill(unit: UnitModel) {
            classSkill?.let { cSkill ->
                var abilityInfo = Global.assets.abilityInfoMap[cSkill]
                var abilityLevel = 1
                if ((abilityInfo == null) && cSkill.contains('/')) {
                    val split = cSkill.split('/')
                    abilityInfo = Global.assets.abilityInfoMap[split[0]]
                    if (abilityInfo != null) {
                        abilityLevel = split[1].toIntOrNull() ?: 1
                    }
                }
                if (abilityInfo != null) {
                    unit.setClassSkill(abilityInfo, abilityLevel)
                }
            }
        }

        fun getNameForEnemySkillLevel(initialString: String): String {
            var ability = initialString
            val currentDifficulty = if (Global.isMCInitialized()) Difficulty.amount(Difficulty.EDifficultyElt.EnemySkillLevel) else 1
            var contentHasTrigger = false
            if (ability.startsWith("")) {
                contentHasTrigger = true
                ability = ability.substring(1)
            }
            if (contentHasTrigger) {
                val split = ability.split(' ')
                var hadMatch = false
                for (str in split) {
                    if (str.startsWith('D')) {
                        val difficulty = str[1].digitToIntOrNull()
                        if (difficulty != null && (currentDifficulty >= difficulty)) {
                            ability = str.substring(3)
                            hadMatch = true
                            break
                        }
                    } else {
                        ability = str
                        hadMatch = true
                        break
                    }
                }
                if (!hadMatch) {
                    return ""
                }
            }

            return ability
        }
        fun assignSkillsAndTraitsRec(unit: UnitModel, isSubClass : Boolean = false) {
            if(deadAbility !=null && (!isSubClass)) {
                unit.deadAbility = Ability(deadAbility!!)
                unit.addPerk(SkillShowPerk(unit.deadAbility!!), false)
            }
            abilities?.forEach { unprocessedAbilityName ->
                var saveableAbilityName = unprocessedAbilityName
                if(saveableAbilityName.startsWith("#Among")) {
                    saveableAbilityName = saveableAbilityName.trimStart().trimEnd()
                    val split = saveableAbilityName.split(RegexUtil.spaces)
                    saveableAbilityName = split[Randomizer.static.nextInt(1, split.size)]
                }
                val abilityName = getNameForEnemySkillLevel(saveableAbilityName)
                var abilityInfo = Global.assets.abilityInfoMap[abilityName]
                var abilityLevel = 1
                if ((abilityInfo == null) && abilityName.contains('/')) {
                    val split = abilityName.split('/')
                    abilityInfo = Global.assets.abilityInfoMap[split[0]]
                    if (abilityInfo != null) {
                        abilityLevel = split[1].toIntOrNull() ?: 1
                    }
                }
                if (abilityInfo != null) {
                    unit.learnSkill(abilityInfo, abilityLevel, true, false)
                }
            }
            if(!isSubClass) {
                assignClassSkill(unit)
            }
            categories?.let { unitCategories->
                if(unit.unitCategories==null) {
                    unit.unitCategories = ArrayList()
                }
                unitCategories.forEach {
                    unit.addCategory(it)
                }
            }
            traits?.forEach {
                var traitName = getNameForEnemySkillLevel(it)
                var traitLevel = 1
                if(traitName.contains('/')) {
                    val split = traitName.split('/')
                    traitName = split[0]
                    traitLevel = split[1].toIntOrNull() ?: 1
                }
                PerkGenerator.createPerk(traitName, traitLevel)?.let { perk ->
                    perk.perkType = Perk.EPerkType.Trait
                    unit.addPerk(perk, false)
                }
            }

            parentName?.let { name -> Global.assets.getUnitTemplate(name)?.assignSkillsAndTraitsRec(unit, isSubClass) }
        }

        fun assignClassNameForLearnables() {
            abilitiesToLearn?.forEach {
                it.className = name
            }
        }

        fun removeLearnableAbilities(unit: UnitModel) {
            val items = unit.learnableAbilities.begin()
            for (constraint in items) {
                if (constraint != null && constraint.className == name) {
                    unit.learnableAbilities.removeValue(constraint, true)
                }
            }
            unit.learnableAbilities.end()
        }

        fun removeTraits(unit: UnitModel) {
            unit.perks?.let { perks->
                traits?.forEach {
                    val traitName = getNameForEnemySkillLevel(it)
                    perks.find { it.name == traitName }?.dettach()
                }
            }
        }

        fun removeCategories(unit: UnitModel) {
            categories?.forEach {
                unit.removeCategory(it)
            }
        }
        fun assignLearnableAbilities(unit: UnitModel) {
            if (abilitiesToLearn != null && abilitiesToLearn!!.size > 0) {
                val learnableAbilities = unit.learnableAbilities
                abilitiesToLearn?.forEach { constraint ->
                    val mustSpawn =
                        constraint.difficultyLevel < 0 || Difficulty.amount(Difficulty.EDifficultyElt.EnemySkillLevel) >= constraint.difficultyLevel
                    if (mustSpawn) {
                        if (constraint.contents != null) {
                            learnableAbilities.add(constraint)
                        } else {
                            if (constraint.multiple || (learnableAbilities.find { it.content == constraint.content } == null)) {
                                learnableAbilities.add(constraint)
                            }
                        }
                    }
                }
            }
            if (parentName != null) {
                val assets = Global.assets
                val unitTemplate = assets.getUnitTemplate(parentName!!)
                unitTemplate?.assignLearnableAbilities(unit)
            }
        }

        @Throws(Exception::class)
        open fun sanityCheck(assets: Assets = Global.assets) {
            equipments?.forEach { equipmentConstraint ->
                equipmentConstraint.content?.values?.forEach { value ->
                    Global.assets.getItemTemplate(value)
                        ?: if (value != "empty") throw Exception("EquipName ${value} not exist in ${name}") else null
                }
                equipmentConstraint.contents?.forEach { slots ->
                    slots.values.forEach { value ->
                        Global.assets.getItemTemplate(value)
                            ?: if (value != "empty") throw Exception("EquipName ${value} not exist in ${name}") else null
                    }
                }
            }
            drops?.forEach {
                Global.assets.getItemTemplate(it.content)
                    ?: throw Exception("Drop ${it.content} not exist")
            }
        }


        class AbilityConstraint : LevelConstraint() {
            var className: String? = null
            var multiple = false
            var difficultyLevel = -1

            var amount: Int? = null
            var setMax = false

            var content: String? = null
            var contents: Array<String>? = null
            var price = 0
            var needClassLevel = true

            override fun toString(): String {
                return content?:contents?.joinToString(separator ="/")?:""
            }

            fun parseInfo(): ParseResult {
                return parseSkillInfo(content)
            }

            fun parseInfo(index : Int): ParseResult {
                return parseSkillInfo(contents?.getOrNull(index))
            }

            override fun copy(): AbilityConstraint {
                val target = AbilityConstraint()
                target.weight = weight
                target.minLevel = minLevel
                target.maxLevel = maxLevel
                target.content = content
                target.contents = contents?.copyOf()
                target.needClassLevel = needClassLevel
                target.setMax = setMax
                target.amount = amount
                target.className = className
                target.multiple = multiple
                target.difficultyLevel = difficultyLevel
                target.price = price
                return target
            }
        }

        class ClassConstraint : LevelConstraint() {
            lateinit var className: String
        }

        companion object
    }
}
