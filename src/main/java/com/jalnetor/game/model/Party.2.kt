package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat

class Party() : Model() {

    private var leader: UnitModel? = null
    internal val members = SnapshotArray<UnitModel>()
    private var params: ArrayList<String>? = ArrayList()
    private var info: PartyInformation? = null
    private var leaderSkills: List<String>? = null
    private var leaderSchools: List<String>? = null
    private var leaderPerks: List<String>? = null
    var partyPerk: Perk? = null
    private var leaderLearnableSkills: List<UnitModel.UnitTemplate.AbilityConstraint>? = null
    var questFlags: HashSet<String>? = null
    private val stats = HashMap<EStat, PartyStat>()

    // -1 means the party belongs to no team
    var teamIndex = -1

    fun addLeaderAbilityPerk(unit: UnitModel) {

        var perk: CustomPerk.PerkInfo? = null
        // Any parameter equal to "SoloRun" turns on the solo extras here and in
        // assignLeaderLearnableAbilities.
        val soloParty = params?.contains("SoloRun") ?: false
        if (leaderSkills != null || leaderSchools != null || leaderPerks != null || soloParty) {
            perk = CustomPerk.PerkInfo().apply {
                perkName = "PartyLeaderPerk"
                perkType = Perk.EPerkType.LeaderTrait

                // Builds one item list in this order: leader skills, leader schools, leader perks,
                // then the solo AP bonus. Each item adds 1.
                infos = ((leaderSkills?.map {
                    val enu = EStat.values().find { e -> e.name == it }
                    CustomPerk.PerkInfo.PerkItem().apply { apply = "AddSkill/Owner/" + it; add = 1 }
                }
                    ?: listOf()) + (leaderSchools?.map {
                    // A school name must match an EStat name exactly, or this throws.
                    val enu = EStat.values().find { e -> e.name == it }!!
                    CustomPerk.PerkInfo.PerkItem().apply { statToChange = enu; add = 1 }
                }
                    ?: listOf()) + (leaderPerks?.map {
                    val enu = EStat.values().find { e -> e.name == it }
                    CustomPerk.PerkInfo.PerkItem().apply { apply = "Perk/Owner/" + it; add = 1 }
                }
                    ?: listOf()) + if (soloParty) listOf(CustomPerk.PerkInfo.PerkItem().apply {
                    statToChange = EStat.MAXAP; add = 1
                })
                else listOf()).toTypedArray()

            }
        }
        perk?.parsePerkItems()

        // Удаляем все персевки лидера, если они так или иначе созданы раннее
        unit.removePerk(partyPerk)

        // With no leader data and no solo run, perk stays null, so the old perk is removed and
        // nothing replaces it.
        partyPerk = perk?.createPerk(1, null)
        unit.addPerk(partyPerk)
    }

    fun assignLeaderLearnableAbilities(unit: UnitModel) {
        leaderLearnableSkills?.let {
            if (it.size > 0) {
                val skillList = unit.learnableAbilities
                for (skill in it) {
                    // A negative difficultyLevel means the constraint applies at every difficulty.
                    if (skill.difficultyLevel >= 0 && Global.mc.env.gameDifficultyLevel < skill.difficultyLevel) continue

                    // Constraints with a contents list are added without the duplicate check
                    if (skill.contents != null)
                        skillList.add(skill)
                    else {
                        // A non-multiple constraint is skipped when one with the same content is
                        // already learnable.
                        if (!skill.multiple) {
                            val addedSkill = skillList.find { sk -> sk.content == skill.content }
                            if (addedSkill != null) continue
                        }

                        skillList.add(skill)
                    }
                }
            }
        }

        if (params?.contains("SoloRun") ?: false) {
            val skillList = unit.learnableAbilities
            // This constraint is tagged with the party name so removeLeaderLearnableAbilities can
            // find it. Each call adds another copy.
            val skill = UnitModel.UnitTemplate.AbilityConstraint().apply {
                multiple = true
                setMax = false
                content = "ap_up"
                needClassLevel = false
                minLevel = 5
                className = info?.name
            }


            skillList.add(skill)
        }
    }

    fun removeLeaderLearnableAbilities(unit: UnitModel?) {
        // Without info there is no name to match, so nothing is removed.
        if (info == null || unit == null) return

        // Remove the abilities granted under this party's name
        val skillList = unit.learnableAbilities
        // Iterating a begin() snapshot lets removeValue change the array during the loop. Matching
        // is by identity.
        skillList?.begin()?.toList()?.mapNotNull { it }?.forEach {
            if (it.className == info!!.name) unit.learnableAbilities.removeValue(it, true)
        }
        skillList?.end()
    }

    fun setParams(s: Array<String>?) {

        if (s != null)
            for (string in s) {
                setParam(string)
            }
    }

    fun applyParams() {
        val room = Global.mc.currentRoom
        for (param in params ?: return) {

            // Params look like "Name/first/second". For example, "AddPerk/Poison/3" gives each
            // member that perk for 3 turns, and "HP/50" sets every member to 50% HP.
            val parts = param.split("/")
            val name = parts.getOrNull(0)
            val first = parts.getOrNull(1)
            val firstInt = parts.getOrNull(2)?.toIntOrNull()
            val firstMember = parts.getOrNull(2)

            when (name) {
                "Climate" -> {
                    val cr = Global.mc.currentRoom
                    when (first) {
                        "none" -> {
                            cr?.baseClimate = Room.EClimate.None; cr?.climate = Room.EClimate.None
                        }
                        "snow" -> {
                            cr?.baseClimate = Room.EClimate.Snow; cr?.climate = Room.EClimate.Snow
                        }
                        "rain" -> {
                            cr?.baseClimate = Room.EClimate.Rain; cr?.climate = Room.EClimate.Rain
                        }
                        "pour" -> {
                            // "pour" becomes snow in a cold room and rain otherwise.
                            if (cr?.baseTemperature == Room.ETemperature.Cold) {
                                cr?.baseClimate = Room.EClimate.Snow
                                cr?.climate = Room.EClimate.Snow
                            } else {
                                cr?.baseClimate = Room.EClimate.Rain; cr?.climate = Room.EClimate.Rain
                            }
                        }
                    }
                }
                "Temperature" -> {
                    // An unknown temperature name leaves the room unchanged.
                    val state = first?.let { name -> Room.ETemperature.values().firstOrNull { n -> n.name == name } }


                    state?.let {
                        room?.baseTemperature = it
                        room?.temperature = it
                    }
                }
                "AddPerk" -> {
                    members.forEach {
                        // Each member gets its own perk instance.
                        val perk = PerkGenerator.createPerk(first)
                        if (perk != null) {
                            if (firstMember == "#DuringBattle#") {
                                perk.apply { removeAfterBattle = true; duration = -1 }
                            } else if (firstMember == "#DuringDungeon#") {
                                perk.apply { duringDungeon = true; duration = -1 }
                            } else {
                                perk.duration = firstInt
                                        ?: 2 // Default duration when none is given
                            }
                            it.addPerk(perk)
                        }
                    }
                }
                "HP" -> {
                    first?.toIntOrNull()?.let {
                        members.forEach { unit ->
                            unit.setHPRatio(it.toFloat() * 0.01f)
                        }
                    }
                }
            }
        }
    }

    fun addTotem(dungeonLevel: Int, dungeonInfo: Dungeon.DungeonInfo?) {
        // There is a 75% chance to draw from the party's own traits. Otherwise, or when it has
        // none, the perk comes from the dungeon's enemy auras.
        val types = if (Randomizer.static.isInRatio(0.75f))
            info?.possibleTraits else null

        val perkName = (if (types != null) getRandom(types) else null)
            ?: if (dungeonInfo == null) null else
                dungeonInfo.enemyAuraMap?.let { getRandom(it) }

        val perk = PerkGenerator.createPerk(perkName)


        // The totem is only added when a perk could be created.
        if (perk != null) {
            val totem = UnitGenerator.createObstacle("totem", dungeonLevel)
            addPerk(perk)
            addMember(totem)
        }
    }

    fun isEnemyParty(party: Party?): Boolean {
        // A party with index -1 is never an enemy. Only the other party's index is checked against
        // -1.
        return if (party == null || party.teamIndex == -1) false
        else {
            teamIndex != party.teamIndex
        }
    }

    fun isEnemy(unit: Model?): Boolean {
        if (unit !is UnitModel) return false

        // Only CHAR units on a different team with a real team index count as enemies.
        return unit.unitType == EUnitType.CHAR &&
                (unit.party == null || teamIndex != unit.party?.teamIndex) &&
                (unit.party?.teamIndex ?: -1) != -1
    }

    fun getAllies(): List<UnitModel>? {

        // During inspection every member counts as an ally
        if (Global.mc.metaState == Environment.EMetaState.Inspection) {
            // This list is unfiltered, unlike the team-based list below.
            return members.toList()
        }

        // Returns null rather than an empty list when the party has no team.
        if (teamIndex == -1) return null

        // This includes this party's own members but drops non-CHAR units and those whose state is
        // ignored.
        return (Global.mc.parties?.flatMap { p -> if (p.teamIndex == teamIndex) p.members.toList() else listOf() }
                ?: listOf()).filter { it.unitType == EUnitType.CHAR && !it.state.ignore() }
    }

    fun getEnemies(room: Room? = Global.mc.currentRoom): List<UnitModel>? {

        if (teamIndex == -1) return null

        val playerParty = Global.mc.playerParty

        return (Global.mc.parties?.flatMap { p -> if (p.teamIndex != teamIndex) p.members.toList() else listOf() }
                ?: listOf()).filter { it.unitType == EUnitType.CHAR && !it.state.ignore() }
    }

    fun getEnemyParties(): List<Party>? {
        if (teamIndex == -1) return null
        return Global.mc.parties?.filter { p -> isEnemyParty(p) } ?: listOf()
    }

    fun findRaceName(): UnitModel.Race? {
        for (model in members) {
            // Returns the race of the first non-leader Gnome or Humanoid member with All or
            // NoArmor equipment.
            if (model == leader) continue
            if (model.unitRace?.isA("Gnome") != true && model.unitRace?.isA("Humanoid") != true) continue
            if (equalsAmong(model.equipType, EEquipType.All, EEquipType.NoArmor)) return model.unitRace
        }
        return null
    }

}
