/*
 * Exports game asset data held in Global.assets to CSV and text files in the libGDX local storage
 * directory, overwriting a fixed file name per export. Each export gathers values from one or more
 * asset maps, turns each value into a row through a row formatter or a local function, puts a
 * fixed header in front and writes the whole string at once. getMissingI18N instead walks
 * abilities, perks, races, classes and quests, and lists each name that has no key in the matching
 * I18NManager bundle. The helper functions format stat maps into compact single-cell strings. No
 * export depends on another having run first, and each one reads Global.assets at the moment it is
 * called.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat
import java.io.FileWriter

object DataFileWriter {
    /**
     * Ability names grouped by tier. attackSpellsToCSV turns each group's index into the
     * innerLevel label, for example 2 into "1d" and 5 into "3", so the order of the groups sets
     * the labels. Any group past the eighth is labelled "?".
     */
    val attackSkillNames = arrayOf(
        arrayOf("fairy_fire", "shock", "frost_claw", "poison_shot", "twister"),
        arrayOf("fire_bolt", "burn", "inferno", "explosion", "zap_bolt", "lightning",
            "ice_bolt", "poison_bolt", "dark_spirit", "decay", "hands_of_dead_men",
            "wind_blast", "earthquake", "cyclone", "lightning_ray", "dark_explosion"),
        arrayOf("blazing_snake", "energy_ray", "ice_prison", "spirit_ray", "spirit_nova", "poison_field"),
        arrayOf(
            "fire_ball", "chain_lightning", "frost_nova", "corpse_explosion",
            "spirit_blast", "poison_blast", "lightning_bolt", "volcano_eruption",
            "thunder_ray", "dark_volcano", "ice_crystal", "land_slice"
        ),
        arrayOf("incinerate", "frozen_orb", "spirit_cannon", "dark_snake", "falling_rock", "thorned_vine"),
        arrayOf("flame_wave", "glacial_spear", "hail_storm", "field_of_fire", "field_of_ice", "lightning_storm"),
        arrayOf("meteor_strike", "thunder_storm", "blizzard", "apocalypse"),
        arrayOf("summon_phoenix", "summon_fenrir", "summon_lightning_snake")
    )

    /**
     * Three groups whose indexes 0 to 2 meleeSpecialsToCSV labels "1" to "3". A fourth group would
     * be labelled "?".
     */
    val meleeSpecialNames = arrayOf(
        arrayOf(
            "flame_strike", "ice_strike", "lightning_strike", "holy_strike",
            "dark_strike", "poison_strike", "lightning_spear", "holy_spear",
            "dark_spear", "poison_spear", "falling_sword", "bash", "maul", "cleave"
        ),
        arrayOf(
            "inferno_strike", "thunder_clap", "thunder_spear", "frost_blade",
            "terror_slash", "radiant_smash", "death_blade", "venomous_blow",
            "shield_charge", "retaliation_strike", "fan_of_blades", "sonic_blade",
            "mighty_bash", "axe_tornado", "double_attack"
        ),
        arrayOf(
            "ignition_blow", "glacial_blade", "storm_serpent", "abyssal_sunder",
            "night_fall", "sacred_punishment", "frenzy"
        )
    )

    fun outfitsToCSV() {
        // Headwear, tops and bottoms are joined in that order, so rows come out grouped by source
        // map, and within each map in its iteration order.
        val outfits = Global.assets.headWaresMap.values().toList() + Global.assets.topWaresMap.values().toList() + Global.assets.bottomWaresMap.values().toList()
        // Sets the order of the per-part columns. The same array goes to both the header and
        // OutfitCsvRow, which keeps each cell under its heading.
        val parts = arrayOf(
            UnitInventory.BODY_PARTS.OUTFIT_HEAD,
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_FRONT,
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_BACK,
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_ACC,
            UnitInventory.BODY_PARTS.HEAD_ACC,
            UnitInventory.BODY_PARTS.OUTFIT_BODY,
            UnitInventory.BODY_PARTS.OUTFIT_ARM_MAIN,
            UnitInventory.BODY_PARTS.OUTFIT_ARM_OFF,
            UnitInventory.BODY_PARTS.OUTFIT_HAND_MAIN,
            UnitInventory.BODY_PARTS.OUTFIT_HAND_OFF,
            UnitInventory.BODY_PARTS.OUTFIT_LEGS
        )
        // Gives each body part its header label. HEAD_ACC is written as "temple_acc", and any part
        // missing from this list gets "?".
        fun outfitPartName(part: UnitInventory.BODY_PARTS) = when (part) {
            UnitInventory.BODY_PARTS.OUTFIT_HEAD -> "head"
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_FRONT -> "head_front"
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_BACK -> "head_back"
            UnitInventory.BODY_PARTS.OUTFIT_HEAD_ACC -> "head_acc"
            UnitInventory.BODY_PARTS.HEAD_ACC -> "temple_acc"
            UnitInventory.BODY_PARTS.OUTFIT_BODY -> "body"
            UnitInventory.BODY_PARTS.OUTFIT_ARM_MAIN -> "arm_main"
            UnitInventory.BODY_PARTS.OUTFIT_ARM_OFF -> "arm_off"
            UnitInventory.BODY_PARTS.OUTFIT_HAND_MAIN -> "hand_main"
            UnitInventory.BODY_PARTS.OUTFIT_HAND_OFF -> "hand_off"
            UnitInventory.BODY_PARTS.OUTFIT_LEGS -> "legs"
            else -> "?"
        }

        // The three fixed header columns are separated by ", " with a space, while the part
        // columns use "," alone. Rows are joined with "\n", so the file has no newline after the
        // last row, and an empty asset set leaves only the header line.
        val content = "id, display_name, type, " + parts.joinToString(",") { outfitPartName(it) } + "\n" + outfits.joinToString("\n", transform = OutfitCsvRow(parts))

        // fw is declared outside the try so the catch can close a writer that opened but then
        // failed to write. If the constructor itself throws, fw stays null and nothing is closed.
        // The exception is dropped either way.
        var fw: FileWriter? = null
        try {
            // false opens the file for overwrite rather than append. The file name is appended
            // directly to localStoragePath.
            fw = FileWriter(Gdx.files.localStoragePath + "outfits.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
            fw?.close()
        }
    }

    /**
     * One row per unit class. The header columns must follow the order of the array built in
     * UnitClassCsvRow.
     */
    fun classToCSV() {
        val instances = Global.assets.unitClassMap.values()

        // With no unit classes, the file holds only the header line, because the header ends in
        // "\n" and the rows add nothing.
        val content = "id,displayName,classType,baseLevel,weight,parentName,classBefore,unitRole,categories,baseStats(STR/DEX/INT/CON/AGI/CHAR),statGrowth,traits,masteries,knowledge,basePrice,skills,classTrait,skills_to_learn,changeableClasses\n" + instances.joinToString("\n", transform = UnitClassCsvRow)

        var fw: FileWriter? = null
        try {
            fw = FileWriter(Gdx.files.localStoragePath + "unit_class.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
            fw?.close()
        }
    }

    /**
     * Writes "key:value" pairs in the map's iteration order, joined by "/ ". For example {a=1,
     * b=2} gives "a:1/ b:2", and an empty map gives "".
     */
    fun <K, V> toString(map: Map<K, V>): String {
        return map.entries.map { "${it.key}:${it.value}" }.joinToString("/ ")
    }

    /**
     * One "shortName:value" pair per basic stat, space separated, in EStat.basicStats order, with
     * absent stats read as 0. Ratio stats print as "n/100" whatever their sign. Other stats print
     * "-" when negative, e.g. -1 → "-" and 7 → "7".
     */
    fun getBaseStatInfo(data: Map<String, Int>): String {
        return EStat.basicStats.joinToString(" ") {
            val text: String = if (it.isRatioStat) {
                "${data.getOrDefault(it.name, 0)}/100"
            } else {
                val v = data.getOrDefault(it.name, 0)
                if (v < 0) {
                    "-"
                } else {
                    v.toString()
                }
            }
            "${it.getShortName()}:$text"
        }
    }

    /**
     * Keeps only the masteries whose value is above zero, in EStat.masteryStats order, as
     * "shortName:value" joined by "/ ". A missing entry is read as 0 and is therefore dropped, so
     * a map with one entry at 3 and one at 0 yields a single pair.
     */
    fun getMasteryInfo(masteries: Map<String, Int>): String {
        return EStat.masteryStats.filter {
            (masteries.getOrNull(it.name) ?: 0) > 0
        }.map {
            "${it.getShortName()}:${masteries.getOrNull(it.name) ?: 0}"
        }.joinToString("/ ")
    }

    /**
     * Works like getMasteryInfo but walks EStat.knowledgeStats. A map whose values are all zero or
     * absent yields "".
     */
    fun getKnowledgeInfo(knowledge: Map<String, Int>): String {
        return EStat.knowledgeStats.filter {
            (knowledge.getOrNull(it.name) ?: 0) > 0
        }.map {
            "${it.getShortName()}:${knowledge.getOrNull(it.name) ?: 0}"
        }.joinToString("/ ")
    }

    /**
     * One row per race, in the same layout as UnitClassCsvRow but without the classType field.
     */
    fun raceToCSV() {
        val races = Global.assets.unitRaceMap.values()

        // The column order of this header must match the cells that RaceCsvRow produces.
        val content = "id,displayName,baseLevel,weight,parentName,unitRole,categories,baseStats(STR/DEX/INT/CON/AGI/CHAR),statGrowth,traits,masteries,knowledge,basePrice,skills,classTrait,skills_to_learn,changeableClasses\n" + races.joinToString("\n", transform = RaceCsvRow)

        var fw: FileWriter? = null
        try {
            fw = FileWriter(Gdx.files.localStoragePath + "races.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
            fw?.close()
        }
    }

    fun itemsToCSV() {
        // Item templates, legendaries and relics are combined, then sorted with ItemTemplateOrder,
        // so the row order does not depend on the order of the maps.
        val items = Global.assets.itemTemplateMap.values() + Global.assets.legendaryMap.values() + Global.assets.relicsMap.values()

        val content = "id,displayName,itemType,weaponType,grade,itemLevel,basePrice,dmg,acc,crit\n" + items.sortedWith(ItemTemplateOrder()).joinToString("\n", transform = ItemCsvRow)

        // Here the writer is local to the try. Any exception is dropped silently, and close runs
        // only on the success path.
        try {
            val fw = FileWriter(Gdx.files.localStoragePath + "items.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    fun getMissingI18N() {
        // The report is built by repeated string concatenation, one section header and then one
        // missing key per line.
        var term = "Skills missing\n\n"
        Global.assets.abilityInfoMap.values().forEach {
            if (!I18NManager.abilities_bundle.hasKey(it.name, true)) {
                term +=  it.name + "\n"
            }
        }
        term += "\n\nPerks missing\n\n"
        Global.assets.perkInfoMap.values().forEach { info ->
            if (!I18NManager.perks_bundle.hasKey(info.perkName ?: "", true)) {
                term +=  info.perkName + "\n"
            }
            if (info.subPerkInfo != null) {
                if (!I18NManager.perks_bundle.hasKey(info.subPerkInfo?.perkName ?: "", true)) {
                    // When the sub-perk has no name, a placeholder naming the parent perk is
                    // written, so the entry can still be traced.
                    term +=  info.subPerkInfo?.perkName ?: "???subPerkInfo of ${info.perkName}???"
                    term += "\n"
                }
            }
            if (info.infos != null) {
                info.infos!!.forEach { item ->
                    if (item.subPerkInfo != null) {
                        if (!I18NManager.perks_bundle.hasKey(item.subPerkInfo?.perkName ?: "", true)) {
                            term +=  item.subPerkInfo?.perkName ?: "???subPerkInfo of ${info.perkName} in infos???"
                            term += "\n"
                        }
                    }
                    if (item.perkItems != null) {
                        // An entry with perkItems expects the key made of the parent name plus
                        // "SubPerk", for example "burn" becomes "burnSubPerk". The check runs once
                        // per such entry, so the same name can be listed several times.
                        val perkName = (info.perkName ?: "") + "SubPerk"
                        if (!I18NManager.perks_bundle.hasKey(perkName, true)) {
                            term +=  perkName + "\n"
                        }
                    }
                }
            }
        }

        // Ability perk names are appended before the "Objs missing" header, so they appear in the
        // perks section and may repeat names already listed there.
        Global.assets.abilityInfoMap.values().forEach {
            val perkName = it.perkName
            if (perkName != null) {
                if (!I18NManager.perks_bundle.hasKey(perkName, true)) {
                    term +=  perkName + "\n"
                }
            }
        }

        term += "\n\nObjs missing\n\n"
        Global.assets.unitRaceMap.values().forEach {
            // Races and then classes are both checked against obj_bundle, and a null name is
            // checked as "".
            if (!I18NManager.obj_bundle.hasKey(it.name ?: "", true)) {
                term +=  it.name + "\n"
            }
        }

        Global.assets.unitClassMap.values().forEach {
            if (!I18NManager.obj_bundle.hasKey(it.name ?: "", true)) {
                term +=  it.name + "\n"
            }
        }

        // Collects the quest content ids of every dungeon. Dungeons with no quests are skipped by
        // mapNotNull, and the set keeps each id at most once per section below.
        val quests = Global.assets.dungeonInfoMap.values().mapNotNull { it.quests?.toList() }.flatten().map { it.content }.toSet()
        term += "\n\nQuest missing Title\n\n"
        quests.forEach {
            // The key is the id plus a suffix, for example "q1" is checked as "q1_title". The same
            // pattern follows for "_text" and "_summary".
            if (!I18NManager.quest_bundle.hasKey("${it}_title", true)) {
                term +=  it + "\n"
            }
        }

        term += "\n\nQuest missing Text\n\n"
        quests.forEach {
            if (!I18NManager.quest_bundle.hasKey("${it}_text", true)) {
                term +=  it + "\n"
            }
        }

        term += "\n\nQuest missing Summary\n\n"
        quests.forEach {
            if (!I18NManager.quest_bundle.hasKey("${it}_summary", true)) {
                term +=  it + "\n"
            }
        }

        term += "\n"

        // Checks the "_summary" key of each non-null choice of every quest and of its direct
        // children only. These entries have no heading of their own and follow the Summary section
        // after a blank line.
        Global.assets.questMap.values().forEach {
            it.choices?.filterNotNull()?.forEach {
                if (!I18NManager.quest_bundle.hasKey("${it.name}_summary", true)) {
                    term += "${it.name}\n"
                }
            }

            it.children?.forEach {
                it.choices?.filterNotNull()?.forEach {
                    if (!I18NManager.quest_bundle.hasKey("${it.name}_summary", true)) {
                        term += "${it.name}\n"
                    }
                }
            }
        }

        try {
            // All sections go into one file, missing_text.txt, overwritten on each run.
            val fw = FileWriter(Gdx.files.localStoragePath + "missing_text.txt", false)
            fw.write(term)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    fun perksToCSV() {
        val perks = Global.assets.perkInfoMap.values()

        // The display name and description are wrapped in double quotes, so commas in the text
        // stay in one cell. A null perkName looks up "" and is written as "null" in the id column.
        fun perkRow(perk: CustomPerk.PerkInfo): String {
            return arrayOf(
                perk.perkName,
                "\"" + I18NManager.getPerkName(perk.perkName ?: "") + "\"",
                "\"" + I18NManager.getPerkDesc(perk.perkName ?: "") + "\"",
                perk.perkType,
                perk.statusEffectType
            ).joinToString(",")
        }

        // Each row gets its own trailing "\n", so unlike the joined exports above, this file ends
        // with a newline.
        val content = "id,nameDisplay,descDiplay,perkType,statusType\n" + perks.joinToString("") { perkRow(it) + "\n" }

        try {
            val fw = FileWriter(Gdx.files.localStoragePath + "perks.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    fun skillsToCSV() {
        val skills = Global.assets.abilityInfoMap.values()

        // Per-level values are slash separated within one cell, levels 1–3 for the cooling time and
        // 1–5 for the other columns.
        fun skillRow(it: SkillInfo): String {
            // The cell order must follow the header built below, with the last five
            // slash-separated groups matching dmg, acc, range, splash and upgradeCost.
            return arrayOf(
                it.name,
                "\"" + I18NManager.getAbName(it.name) + "\"",
                "\"" + I18NManager.getAbDesc(it.name) + "\"",
                it.spawnType.name,
                it.skillLevel,
                it.school,
                it.schoolLevel,
                it.delayed,
                it.projType,
                it.manaCost,
                arrayOf(1, 2, 3).joinToString("/", transform = SkillCoolingTimeCsv(it)),
                arrayOf(1, 2, 3, 4, 5).joinToString("/", transform = SkillStatAmountCsv(it)),
                arrayOf(1, 2, 3, 4, 5).joinToString("/", transform = SkillStatAccuracyCsv(it)),
                arrayOf(1, 2, 3, 4, 5).joinToString("/", transform = SkillRangeCsv(it)),
                arrayOf(1, 2, 3, 4, 5).joinToString("/", transform = SkillSplashCsv(it)),
                arrayOf(1, 2, 3, 4, 5).joinToString("/", transform = SkillSoulCostCsv(it))
            ).joinToString(",")
        }

        // The upgradeCost column is filled by SkillSoulCostCsv. A file with no skills holds only
        // the header.
        val content = "id,nameDisplay,descDiplay,spawnType,skillLevel,school,schoolLevel,delayed,projType,manacost,coolingTime,dmg,acc,range,splash,upgradeCost\n" + skills.joinToString("") { skillRow(it) + "\n" }

        try {
            val fw = FileWriter(Gdx.files.localStoragePath + "skills.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    fun attackSpellsToCSV() {
        // Each name is resolved through getAbilityInfo while the tier grouping is kept. What
        // happens with an unknown name depends on getAbilityInfo.
        val attackSpells = attackSkillNames.map { it.map { Global.assets.getAbilityInfo(it) } }

        // Each group is turned into its rows joined by "\n", and every group then gets a trailing
        // "\n". All rows of one group share the innerLevel label taken from the group's index.
        val content = "innerLevel,id,skillLevel,school,schoolLevel,delayed,projType,manacost,coolingTime,dmg,acc,range,splash,upgradeCost\n" + attackSpells.mapIndexed { level, it ->
            it.joinToString("\n", transform = AttackSpellCsvRow(
                    when (level) {
                        // Labels ending in "d" mark the odd-numbered groups between whole tiers,
                        // so index 3 is "2" and index 4 is "2d".
                        0 -> "0"
                        1 -> "1"
                        2 -> "1d"
                        3 -> "2"
                        4 -> "2d"
                        5 -> "3"
                        6 -> "3d"
                        7 -> "4"
                        else -> "?"
                    }))
        }.joinToString("") { it + "\n" }

        try {
            val fw = FileWriter(Gdx.files.localStoragePath + "attack_spells.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    fun meleeSpecialsToCSV() {
        // Resolves the melee special names the same way as attackSpellsToCSV, keeping their
        // three-group structure.
        val meleeSpecials = meleeSpecialNames.map { it.map { Global.assets.getAbilityInfo(it) } }

        // Uses the same header and layout as attack_spells.csv, but the labels start at "1", so
        // index 1 becomes "2".
        val content = "innerLevel,id,skillLevel,school,schoolLevel,delayed,projType,manacost,coolingTime,dmg,acc,range,splash,upgradeCost\n" + meleeSpecials.mapIndexed { level, it ->
            it.joinToString("\n", transform = MeleeSpecialsCsvRow(
                    when (level) {
                        0 -> "1"
                        1 -> "2"
                        2 -> "3"
                        else -> "?"
                    }))
        }.joinToString("") { it + "\n" }
        try {
            // Writes the result to melee_specials.csv, overwriting any earlier export. Exceptions
            // are dropped.
            val fw = FileWriter(Gdx.files.localStoragePath + "melee_specials.csv", false)
            fw.write(content)
            fw.flush()
            fw.close()
        } catch (e: Exception) {
        }
    }

    // Entries are ordered by the declaration order of the constant of T named like the key
    inline fun <reified T : Enum<T>, K, V> Map<K, V>.toSortedString(): String {
        // A key that matches no constant name gets index -1 and sorts first, and sortedBy is
        // stable, so such keys keep their map order. For example, with constants A, B, C, the map
        // {C=1, A=2} gives "A:2/ C:1".
        return toList()
                .sortedBy { pair -> enumValues<T>().indexOfFirst { it.name == pair.first.toString() } }
                .map {
                    "${it.first}:${it.second}"
                }.joinToString("/ ")
    }
}
