/*
 * Keeps the town's state (its buildings, unlocked building names, members, storage and party
 * upgrade counters) and runs the town's weekly turn. Building changes go through constructBuilding
 * and removeBuilding, which keep the buildings list, the floor contents, the views and the log in
 * step. A floor freed by removal gets a "build_place" again, so build slots are not lost. Costs
 * are paid in party soul and looked up by building name and level in one of two tables, chosen by
 * game mode. The quest-mode turn runs endTurnQuestMode, resets flags and then re-enters
 * TownInitState behind a lighting fade.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.command.CInitiateLighting
import com.jalnetor.game.command.CSetState
import com.jalnetor.game.command.CWait
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.buildings.BuildPlace
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.buildings.Church
import com.jalnetor.game.model.buildings.GuildModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat

class Town : Room() {
    // misc
    var builtBuilding = false

    /**
     * Per-name levels kept alongside the buildings.
     */
    var buildingLevels: HashMap<String, Int> = hashMapOf()

    /**
     * Names the player may build; unlockBuilding keeps entries unique.
     */
    val unlockedBuildings: ArrayList<String> = arrayListOf()
    /**
     * Every building in the town, including "build_place" slots; most lookups scan it by name.
     */
    var buildings: ArrayList<BuildingModel> = arrayListOf()
    /**
     * Emptied at the start of each town turn in onTownTurnInit.
     */
    var buildingsDestructedInThisWeek: ArrayList<String> = arrayListOf()

    // 건물 업그레이드 비용
    var upgradeCost: Map<String, IntArray> = mapOf(
            "potion_shop" to intArrayOf(3, 3, 3),
            "guild" to intArrayOf(3, 3, 3),

            "weapon_shop" to intArrayOf(3, 6, 9),
            "ranged_weapon_shop" to intArrayOf(3, 6, 9),
            "armor_shop" to intArrayOf(3, 6, 9),
            "acc_shop" to intArrayOf(3, 6, 9),

            "library" to intArrayOf(5, 7, 10),
            "school" to intArrayOf(5, 7, 10),

            "tavern" to intArrayOf(5, 7),
            "fel_merc_camp" to intArrayOf(5, 7),
            "taves_merc_camp" to intArrayOf(5, 7),
            "feline_merc_camp" to intArrayOf(5, 7),
            "sardil_merc_camp" to intArrayOf(5, 7),
            "hawkman_merc_camp" to intArrayOf(5, 7),
            "robot_merc_camp" to intArrayOf(5, 7),
            "temple_of_the_dead" to intArrayOf(5, 7),

            "barracks" to intArrayOf(4, 5, 7, 9, 11),
            "quest_portal" to intArrayOf(5, 7, 7),

            "magic_laboratoy" to intArrayOf(5, 7),
            "library" to intArrayOf(5, 7, 9, 11, 13),

            "scroll_shop" to intArrayOf(2, 3, 4)
    )
    /**
     * Used instead of upgradeCost when Global.gameMode is Quest. The barracks row here has six
     * steps instead of five.
     */
    var questModeUpgradeCost: Map<String, IntArray> = mapOf(
            "potion_shop" to intArrayOf(3, 3, 3),
            "guild" to intArrayOf(3, 3, 3),

            "weapon_shop" to intArrayOf(3, 6, 9),
            "ranged_weapon_shop" to intArrayOf(3, 6, 9),
            "armor_shop" to intArrayOf(3, 6, 9),
            "acc_shop" to intArrayOf(3, 6, 9),

            "library" to intArrayOf(5, 7, 10),
            "school" to intArrayOf(5, 7, 10),

            "tavern" to intArrayOf(5, 7),
            "fel_merc_camp" to intArrayOf(5, 7),
            "taves_merc_camp" to intArrayOf(5, 7),
            "feline_merc_camp" to intArrayOf(5, 7),
            "sardil_merc_camp" to intArrayOf(5, 7),
            "hawkman_merc_camp" to intArrayOf(5, 7),
            "robot_merc_camp" to intArrayOf(5, 7),
            "temple_of_the_dead" to intArrayOf(5, 7),

            "barracks" to intArrayOf(3, 5, 7, 9, 9, 9),
            "quest_portal" to intArrayOf(5, 7, 7),

            "magic_laboratoy" to intArrayOf(5, 7),
            "library" to intArrayOf(5, 7, 9, 11, 13),

            "scroll_shop" to intArrayOf(2, 3, 4)
    )

    /**
     * Reads the "town" entry on each access, and the !! throws if that entry is absent.
     */
    val dungeonInfo: Dungeon.DungeonInfo
        get() = Global.assets.dungeonInfoMap["town"]!!

    /**
     * Same lookup as getBuilding, but a null name is compared directly rather than
     * short-circuited.
     */
    fun findBuilding(name: String?): BuildingModel? {
        return buildings.firstOrNull { it.name == name }
    }

    /**
     * Set by addBuilding whenever a GuildModel is added, so the most recently added guild is the
     * one kept.
     */
    var guild: GuildModel? = null

    var members: ArrayList<UnitModel> = arrayListOf()

    /**
     * Town storage, created with a capacity argument of 35.
     */
    var storage: PartyInventory = PartyInventory(null, 35)

    // teleport
    var teleportStat: Stat = Stat(EStat.Portal).apply { setBase(3) }
    /**
     * Follows teleportStat, so upgrades show up here at once.
     */
    val nMembersToTeleport: Int
        get() = teleportStat.value()

    // member upgrades
    fun upgradeMemberNToTeleport() {
        // Each upgrade also appends a null slot to the player party's selection list, so that list
        // keeps one slot per teleportable member.
        teleportStat.addBaseStat(1)
        Global.mc.playerParty?.membersSelected?.add(null)
    }

    var nMaxMemberSize: Int = 10
    var memberUpgradeCost: Array<Int> = arrayOf(0, 0, 0, 3, 4, 5)

    /**
     * Built with one null slot per nMembersToTeleport at construction time. Slots are not added
     * here later; upgradeMemberNToTeleport grows the party's list instead.
     */
    var membersSelected: ArrayList<UnitModel?> = ArrayList<UnitModel?>().apply { repeat(nMembersToTeleport) { add(null) } }

    // mana charge & max mana upgrade
    var manaChargeUpgrade = 0
    /**
     * Indexed by manaChargeUpgrade: the first upgrade costs 5, the second costs 9. After that
     * currentManaChargeCost is null and no more upgrades apply.
     */
    var manaChargeUpgradeCost: Array<Int> = arrayOf(5, 9)

    val currentManaChargeCost: Int?
        get() = manaChargeUpgradeCost.getOrNull(manaChargeUpgrade)

    /**
     * Deducts the current step's cost, then raises party mana charge and the step counter. No
     * balance check is made here, and nothing happens for a null party or when the steps are used
     * up.
     */
    fun upgradeManaCharge(party: Party?) {
        if (party != null) {
            val manaChargeCost = currentManaChargeCost
            if (manaChargeCost != null) {
                party.addSoul(-manaChargeCost)
                ++party.manaCharge
                ++manaChargeUpgrade
            }
        }
    }

    var maxManaUpgrade = 0
    /**
     * Indexed by maxManaUpgrade: 3 for the first step, 5 for the second, then null.
     */
    var maxManaUpgradeCost: Array<Int> = arrayOf(3, 5)

    val maxManaCost: Int?
        get() {
            return maxManaUpgradeCost.getOrNull(maxManaUpgrade)
        }

    /**
     * Works the same way as upgradeManaCharge, but raises party.maxMana.
     */
    fun upgradeMaxMana(party: Party?) {
        if (party != null) {
            val maxManaCost = maxManaCost
            if (maxManaCost != null) {
                party.addSoul(-maxManaCost)
                ++party.maxMana
                ++maxManaUpgrade
            }
        }
    }


    /**
     * Advances the world turn, resets the weekly destruction list and lets each building react. It
     * then heals members with the global player party; the party parameter is passed only to the
     * buildings.
     */
    fun onTownTurnInit(party: Party?) {
        Global.mc.apply {
            ++worldTurn
            // Nothing changes on the first turn. Because when takes the first match,
            // WorldTurnLimit wins over InvasionStartWeek. Under InvasionStartWeek the counter
            // falls only once the invasion has started.
            if (world != null && worldTurn > 1) {
                when {
                    Difficulty.has(Difficulty.EDifficultyElt.WorldTurnLimit) -> {
                        world!!.addCorruptionCounter(-1)
                    }
                    Difficulty.has(Difficulty.EDifficultyElt.InvasionStartWeek) -> {
                        if (world!!.invasionStarted) {
                            world!!.addCorruptionCounter(-1)
                        }
                    }
                }
            }

            Global.hud?.updateWorldTurn()
        }

        buildingsDestructedInThisWeek.clear()
        buildings.forEach { it.onTownTurnInit(party) }

        // heal party members
        val playerParty = Global.mc.playerParty
        val membersTown = playerParty?.membersTown
        val party = if (playerParty != null) playerParty.members else null
        // church 건물의 heal ratio chk
        val church = getBuilding("church") as? Church
        // 건물의 heal ratio chk
        val healRatio = if (church != null) church.getHealRatio() ?: 25 else 25
        // When members are in town, those among the selected members are skipped. With no town
        // members (null or empty), every party member is healed instead.
        if (membersTown != null && membersTown.size > 0) {
            membersTown.forEach {
                if (playerParty?.membersSelected?.contains(it) != true) {
                    it.healRatio(healRatio * 0.01f)
                }
            }
        } else {
            party?.forEach {
                it.healRatio(healRatio * 0.01f)
            }
        }
    }

    /**
     * Level L is upgradable while the cost array has more than L-1 entries. For example,
     * weapon_shop has three steps, so levels 1 to 3 pass and level 4 fails. A name with no table
     * entry is never upgradable.
     */
    fun isUpgradable(building: BuildingModel?): Boolean {
        if (building == null) return false
        val level = building.buildingLevel
        val upgradeCost = if (Global.gameMode == Environment.EGameMode.Quest) {
            questModeUpgradeCost[building.name]
        } else upgradeCost[building.name]

        // check maxLevel
        if (upgradeCost != null && upgradeCost.size > level - 1) {
            return true
        }
        return false
    }

    fun getUpgradeCost(building: BuildingModel): Int {
        val level = building.buildingLevel
        val upgradeCost = if (Global.gameMode == Environment.EGameMode.Quest) {
            questModeUpgradeCost[building.name]
        } else upgradeCost[building.name]

        // The cost of going up from level L is at index L-1; for example, weapon_shop at level 2
        // costs 6. The result is -1 when the name or step is missing.
        return upgradeCost?.getOrNull(level - 1) ?: -1
    }


    /**
     * updateBuilding runs before the weekly counters are reset: reRollPrice goes back to 1 and
     * usedOnThisWeek to 0.
     */
    fun updateBuildings(party: Party?) {
        buildings.forEach {
            it.updateBuilding(party)
            it.reRollPrice = 1
            it.usedOnThisWeek = 0
        }
    }

    fun getBuilding(buildingName: String?): BuildingModel? {
        if (buildingName == null) return null
        return buildings.firstOrNull { it.name == buildingName }
    }

    fun addBuilding(building: BuildingModel) {
        buildings.add(building)
        if (building is GuildModel) {
            guild = building
        }
    }

    /**
     * Acts only when the building is the current content of its own floor. Otherwise the call does
     * nothing.
     */
    fun removeBuilding(building: BuildingModel) {
        val floor = building.floor(this)
        if (floor != null && floor.content == building) {
            buildings.remove(building)
            building.onDestruct(Global.mc.playerParty)
            building.onRoom = false
            floor.content = null

            LogManager.addLog(LogManager.ELogType.LOG_RemoveBuilding, building)

            building.matchView()

            // Refills the emptied floor with a free build place, with view matching and no sound,
            // so the slot survives. Removing a build place itself does not recurse.
            if (building.name != "build_place") {
                constructBuilding("build_place", floor, null, matchView = true, false, false)
            }
        }
    }

    /**
     * Returns true only when the name is newly added. A null or already-unlocked name gives false.
     */
    fun unlockBuilding(buildingName: String?): Boolean {
        if (buildingName != null) {
            if (!unlockedBuildings.contains(buildingName)) {
                unlockedBuildings.add(buildingName)
                return true
            }
        }
        return false
    }

    fun isUnlocked(buildingName: String): Boolean {
        return unlockedBuildings.contains(buildingName)
    }

    /**
     * Swaps the first build place for the named building directly. This skips soul, sound,
     * logging, onBuilt and views, and does nothing when no build place exists.
     */
    fun initAddBuilding(buildingName: String) {
        // 시작시 building place 에 원하는 건물 만드는거
        val buildPlace = buildings.firstOrNull { it.name == "build_place" }
        if (buildPlace != null) {
            // The !! throws if the generator returns null.
            val newBuilding = UnitGenerator.createBuilding(buildingName)!!
            if (newBuilding != null) {
                val xx = buildPlace.xx
                val yy = buildPlace.yy
                buildings.remove(buildPlace)
                get(xx, yy)?.apply { content = null }
                setUnit(newBuilding, xx, yy, false)
                addBuilding(newBuilding)
            }
        }
    }

    /**
     * Null when no build place is left, which makes the overload of constructBuilding return null.
     */
    fun getBuildPlace(): FloorModel? {
        return buildings.firstOrNull { it.name == "build_place" }?.floor(this)
    }

    fun getBuildPlaces(): List<FloorModel> {
        return buildings.filter { it.name == "build_place" }.map { it.floor(this) } as List<FloorModel>
    }

    /**
     * Cost is always 3 in quest mode; otherwise it is 0 until builtBuilding is set, then 3. With
     * soulRequired false, the balance check and deduction are skipped, but soulSpent is still
     * recorded on the building.
     */
    fun constructBuilding(buildingName: String?, floor: FloorModel?, party: Party?, matchView: Boolean, playSound: Boolean = true, soulRequired: Boolean): BuildingModel? {
        val soulSpent = if (Global.gameMode == Environment.EGameMode.Quest) {
            3
        } else {
            // default town
            if (builtBuilding) {
                3
            } else {
                0
            }
        }

        // Elvis binds tighter than >=, so a null party counts as 0 soul. For example, 2 soul
        // against a cost of 3 fails and returns null.
        if (!soulRequired || party?.soul ?: 0 >= soulSpent) {
            if (buildingName != null && floor != null) {
                val newBuilding = UnitGenerator.createBuilding(buildingName)
                if (newBuilding != null) {
                    newBuilding.soulSpent = soulSpent
                    if (soulRequired && party != null) party?.addSoul(-soulSpent)
                    if (playSound) SoundManager.playSoundRandomPitch("construct.wav")

                    // remove floor content and destroy
                    val prevContent = floor.content
                    val buildPlace = prevContent as? BuildingModel

                    if (matchView) {
                        Global.vc?.createView(newBuilding)
                    }

                    // When building over an existing building (normally the slot's build place),
                    // removeBuilding clears the floor first. Placing a "build_place" skips this
                    // step.
                    if (buildPlace is UnitModel && buildingName != "build_place") {
                        removeBuilding(buildPlace)
                        buildPlace.removeFromRoom()

                        if (matchView) {
                            buildPlace.onRoom = false
                            buildPlace.matchView()
                        }
                    }

                    setUnit(newBuilding, floor, false)

                    LogManager.addLog(LogManager.ELogType.LOG_AddBuilding, newBuilding)

                    // onBuilt runs before updateBuilding, and both receive the global player
                    // party, not the paying party.
                    newBuilding.onBuilt(Global.mc.playerParty)
                    newBuilding.updateBuilding(Global.mc.playerParty)

                    // Build places are not counted as a first build, so re-placing a slot keeps
                    // the next building free.
                    if (newBuilding !is BuildPlace) {
                        builtBuilding = true
                    }
                    addBuilding(newBuilding)

                    if (matchView) {
                        newBuilding.matchView()
                    }

                    return newBuilding
                }
            }
        }

        return null
    }

    /**
     * Builds on the first free build place.
     */
    fun constructBuilding(buildingName: String, party: Party?, matchView: Boolean, playSound: Boolean = true, soulRequired: Boolean = true): BuildingModel? {
        return constructBuilding(buildingName, getBuildPlace(), party, matchView, playSound, soulRequired)
    }

    fun constructBuildingIfNone(buildingName: String, party: Party?, matchView: Boolean, soulRequired: Boolean = true): BuildingModel? {
        val f = findBuilding(buildingName)
        // The build itself always runs with view matching and no sound.
        return if (f == null) constructBuilding(buildingName, party, true, false, soulRequired) else f
    }

    fun upgradeBuilding(building: BuildingModel?, party: Party?, soulRequired: Boolean = true): Boolean {
        var result = false
        if (building != null) {
            val upgradeCost = getUpgradeCost(building)
            // Returns false without changes when the party's soul (0 if null) is below the cost.
            // The log entry is written before the level changes.
            if (!soulRequired || upgradeCost <= party?.soul ?: 0) {
                LogManager.addLog(LogManager.ELogType.LOG_UpgradeBuilding, building)
                building.upgradeBuilding()
                if (soulRequired && party != null) {
                    party?.addSoul(-upgradeCost)
                }
                result = true
            }
        }

        return result
    }

    /**
     * Under QuestSecurity, security falls by 1 when passing the turn (null dungeon), and also
     * after a dungeon unless DecreaseSecurityOnlyWhenPassingTurn is set. Without QuestSecurity it
     * is set to -1 on a pass and 0 after a dungeon.
     */
    fun endTurnQuestMode(currentDungeon: Dungeon?) {
        if (Difficulty.has(Difficulty.EDifficultyElt.QuestSecurity)) {
            if (currentDungeon == null || !Difficulty.has(Difficulty.EDifficultyElt.DecreaseSecurityOnlyWhenPassingTurn)) {
                Global.mc.playerParty?.addSecurity(-1)
            }
        } else {
            if (currentDungeon == null) {
                Global.mc.playerParty?.security = -1
            } else {
                Global.mc.playerParty?.security = 0
            }
        }

        if (guild != null) {
            guild?.setDungeonDefeatResults(currentDungeon)
        }
    }

    /**
     * Order matters: the flags and the guild window's dungeon are cleared before the command chain
     * runs. The state switch to TownInitState happens between the lighting fade-in and fade-out.
     */
    fun passTheTurnQuestMode() {
        endTurnQuestMode(null)

        TownInitState.setDungeonBefore = false
        TownState.demolishBuliding = false
        Windows.guildWindow.dungeon = null

        Global.cm.runCommands(
            CInitiateLighting().apply { slow = true },
            CWait(0.3f),
            CSetState(TownInitState),
            CEndLighting().apply { slow = true }
        )
    }

    /**
     * A named event is looked up directly. Otherwise security picks both the event type and the
     * chance: -2 gives Bad at 75, -1 gives Bad at 50, 0 gives Neutral at 0, 1 gives Good at 25,
     * and 2 gives Good at 50. Without QuestSecurity the type stays Good and percent stays 0.
     */
    fun createTownEvent(eventName: String? = null): QuestNode? {
        val world = Global.mc.world
        if (world == null) return null
        var questInfo: QuestNode.QuestInfo? = null
        if (eventName != null) {
            questInfo = Global.assets.getQuestInfo(eventName)
        } else {
            var eventType: QuestNode.QuestInfo.EEventType = QuestNode.QuestInfo.EEventType.Good

            var percent = 0
            if (Difficulty.has(Difficulty.EDifficultyElt.QuestSecurity)) {
                val security = Global.mc.playerParty?.security ?: 0
                eventType = if (security > 0) {
                    QuestNode.QuestInfo.EEventType.Good
                } else if (security < 0) {
                    QuestNode.QuestInfo.EEventType.Bad
                } else QuestNode.QuestInfo.EEventType.Neutral

                percent = when (security) {
                    -2 -> 75
                    -1 -> 50
                    1 -> 25
                    2 -> 50
                    else -> 0
                }
            }
            if (Randomizer.static.isInPercent(percent)) {
                val eventInfo = Global.assets.dungeonInfoMap["town"] as? Dungeon.DungeonInfo

                questInfo = eventInfo?.getTownEvent(world, Global.mc.playerParty, world.worldDifficulty, eventType)
            }

        }

        if (questInfo != null) {
            // The quest is built for the current dungeon and the world's difficulty. The result is
            // null when no world exists or no event was chosen.
            return questInfo.createQuest(Global.mc.currentDungeon, Global.mc.playerParty, worldDifficulty = world.worldDifficulty)
        }
        return null
    }
}
