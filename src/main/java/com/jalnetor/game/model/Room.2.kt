package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ArrayMap
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.quest.QuestNode
import java.util.LinkedList
import kotlin.math.pow

open class Room {

    enum class EClimate {
        None,
        Rain,
        Snow,
        ;

        fun getName(): String = bundle("EClimate.$name")
    }

    enum class ETemperature {
        Cold,
        Normal,
        Hot,
        ;

        fun getAmbient(): Vector3 {
            return when (this) {
                ETemperature.Cold -> Vector3(-0.1f, -0.1f, 0.1f)
                ETemperature.Normal -> Vector3(0f, 0f, 0f)
                ETemperature.Hot -> Vector3(0.08f, 0.05f, -0.03f)
            }
        }

        fun getName(): String = bundle("ETemperature.$name")

    }

    private val floors = ArrayMap<Int, FloorModel>()

    private val doorFloors = arrayOfNulls<FloorModel>(4)//4 floors out of door

    private var fromDoorIndex: Int = 0

    private var parties: ArrayList<Party> = ArrayList<Party>()

    private val turnPerks: SnapshotArray<Perk> = SnapshotArray()

    private var hasWell: Boolean = false

    private var hasWaterfall: Boolean = false

    private var waterFallHead: ArrayList<FloorModel>? = null

    private var isEnd = false

    //going back
    var retainEnemyPositions = false
    private var visited = false

    var envHazardName: String? = ""

    var pourType: Dungeon.DungeonInfo.EPourType? = null

    //corruption related
    private var corrupted = false

    private var type: DungeonFloorGenerator.RoomInfo.ERoomType? = null

    //reinforcement
    private var reinforceElts: SnapshotArray<ReinforceElt>? = null

    var baseTemperature: ETemperature = ETemperature.Normal
    var temperature: ETemperature = ETemperature.Normal
        set(value) {
            if (field != value) {
                // The HUD is refreshed only when the temperature actually changes.
                Global.hud?.weatherPresenter?.setWeather(climate, value)
            }
            field = value
        }

    var baseClimate: EClimate = EClimate.None
    var climate: EClimate = EClimate.None
        set(value) {
            // WeatherManager is told on every assignment, even of the same value. The HUD is
            // updated only on a real change.
            WeatherManager.onClimateChange(this, value)
            if (field != value) {
                Global.hud?.weatherPresenter?.setWeather(value, temperature)
            }
            field = value
        }

    var ambient: Vector3 = Vector3()
    var primaryModel: UnitModel? = null

    open fun addPerk(perk: Perk, log: Boolean = true): Boolean {
        // Only room-targeted perks are accepted. Any other perk returns false.
        if (perk.targetType == Perk.ETargetType.ERoomTarget) {
            // For single-instance perks, a match on name and perkType only raises its stack count.
            // It returns false with no log and no onAttached.
            if (perk.oneForModel) {
                turnPerks?.forEach { p ->
                    if (p.name == perk.name && p.perkType == perk.perkType) {
                        //stacked, no new perk
                        (p).stacked += 1
                        return false
                    }
                }
            }
            if (log) {
                LogManager.addLog(LogManager.ELogType.LOG_PerkAdd, perk, this)
            }
            turnPerks!!.add(perk)

            perk.onAttached(this)
            return true
        }
        return false
    }

    open fun removePerk(perk: Perk, log: Boolean) {
        LogManager.addLog(LogManager.ELogType.LOG_PerkRemove, perk, this)
        // The removal is logged even when the perk was not attached. onDettached runs only if it
        // was actually removed.
        if (turnPerks.removeValue(perk, true)) {
            perk.onDettached(null)
        }
    }

    fun setArea() {
        this.turnPerks.forEach { p ->
            p.setArea()
        }
    }

    fun showArea() {
        this.turnPerks.forEach { p ->
            p.showArea()
        }
    }

    fun clearArea() {
        this.turnPerks.forEach { p ->
            p.clearArea()
        }
    }

    fun hasNearPath(otherRoom: Room?): Boolean {
        if (otherRoom != null)
            doorFloors.forEach { floor ->
                if (floor != null) {
                    val door = floor.deviceOnFloor as? DoorDevice
                    if (door?.toMove?.let { Global.mc.currentDungeon?.get(it) } == otherRoom) {
                        return true
                    }
                }
            }
        return false
    }

    fun isPassable(): Boolean {
        // Unvisited and corrupted rooms are never passable.
        if (!visited) return false
        if (corrupted) return false
        //if quest is here, check for quest
        val quest = parties.getOrNull(0)?.quest
        if (quest != null) {
            when (quest.questBehaviour) {
                QuestNode.EQuestBehaviour.ForceOnce -> return false
                QuestNode.EQuestBehaviour.ForceContinuous -> return false
                else -> Unit
            }
        }
        //if primary enemy is still here, return false
        val primaryParty = primaryEnemyParty
        // Without a quest, a hostile primary party blocks passage until all its members are dead.
        // A missing primary party never blocks.
        if (quest == null
            && (primaryParty == null || !primaryParty.areAllMembersDied())
            && primaryParty?.hostile == true
        ) {
            return false
        }

        //if it's entrance/final and there still are guests, return false;
        if ((type == DungeonFloorGenerator.RoomInfo.ERoomType.END || type == DungeonFloorGenerator.RoomInfo.ERoomType.FINAL || type == DungeonFloorGenerator.RoomInfo.ERoomType.WAYPOINT || Global.gameMode == Environment.EGameMode.Quest && isEnd)) {
            val members = Global.mc.playerParty?.members
            if (members != null) {
                for (m in members.begin()) {
                    if (m?.isGuest == true) return false
                }
                members.end()
            }
        }
        return true
    }

    fun updateWater() {
        // A waterfall takes precedence. The well is updated only when there is no waterfall head
        // or the waterfall is off.
        if (!updateWaterFall()) {
            updateWell()
        }
    }

    fun updateWell() {
        floors.values.forEach { floorModel ->
            if (floorModel != null) {
                if (hasWell && floorModel.modelHeight.hStep <= RoomGenerator.bottomHeightStep) {
                    if (floorModel.waterTerrain !is WaterTerrain) {
                        floorModel.waterTerrain = WaterTerrain()
                        floorModel.waterTerrain?.matchView()
                    }
                } else {
                    if (floorModel.waterTerrain is WaterTerrain) {
                        floorModel.waterTerrain = null
                        floorModel.matchView()
                    }
                }
            }
        }
    }

    fun updateWaterFall(): Boolean {
        val head = waterFallHead
        if (head == null || !hasWaterfall) {
            return false
        }
        // Flood fill from the waterfall head. Water spreads to the four neighbours that are not
        // walls and not higher than the floor it comes from, so it only runs level or downhill.
        val connected = HashSet<FloorModel>()
        val floors = LinkedList<FloorModel>()
        floors.addAll(head)
        while (!floors.isEmpty()) {
            val f = floors.pollFirst()
            connected.add(f)
            //check floor.
            for (i in 0 until 4) {

                val dir = ModelDir.get(i)
                val floor_model = f.nearFloor(dir, this)
                //just to ensure surface connectivity.
                if (floor_model != null && !connected.contains(floor_model) && !(floor_model).isWall && f.modelHeight.compareTo(
                        floor_model.modelHeight
                    ) >= 0
                )
                    floors.add(floor_model)
            }
        }
        this.floors.values.forEach { floorModel ->
            if (floorModel != null) {
                if (floorModel.toSetWater(this) || connected.contains(floorModel)) {
                    // Existing ice is kept and never turned back into water.
                    if (floorModel.waterTerrain !is WaterTerrain && floorModel.waterTerrain !is IceTerrain) {
                        floorModel.waterTerrain = WaterTerrain()
                        floorModel.waterTerrain?.matchView()
                    }

                } else {
                    // Only water is cleared here. Ice on unconnected floors stays.
                    if (floorModel.waterTerrain is WaterTerrain) {
                        floorModel.waterTerrain = null
                        floorModel.matchView()
                    }
                }
            }
        }
        return true
    }

    fun checkAndAddReinforce() {
        val elts = reinforceElts
        if (elts != null) {
            // Iterates a snapshot, so elements can be removed from reinforceElts inside the loop.
            // Each call costs one turn, so turnLeft 2 spawns on the second call.
            for (elt in elts.begin()) {
                if (elt != null) {
                    (elt).turnLeft--
                    if ((elt).turnLeft <= 0) {
                        addReinforce(elt)
                        reinforceElts?.removeValue(elt, true)
                    }
                }
            }
            elts.end()
        }
    }

    fun hasReinforce(party: Party): Boolean {
        val elt = reinforceElts?.firstOrNull { e: ReinforceElt -> e.owner == party }
        return elt != null
    }

    fun addReinforce(elt: ReinforceElt) {
        var party = elt.party
        val owner = elt.owner

        if (party == null) {
            val name = elt.name
            val info = Global.assets.getPartyInfo(name)
            if (info != null) {
                party =
                    info.createParty(Global.mc.currentDungeon, Global.mc.playerParty, null, Party.EPartyType.Hostile)
                party.hostile = true
                party.members.forEach { m ->
                    if (m != null) {
                        m.controlled = EControlled.AI
                    }
                }
            }
        }

        // With no party and no matching party info nothing spawns, though the caller still drops
        // the element.
        if (party == null) return

        val modelDir: ModelDir

        val dirs = ArrayList<Int>()
        for (i in 0 until 4) {
            // Prefer any door other than the one the player entered by. Only with no such door
            // does it fall back to the index two steps away, e.g. 1 -> 3.
            if (i != fromDoorIndex && doorFloors[i] != null) dirs.add(i)
        }

        if (!dirs.isEmpty()) {
            modelDir = ModelDir.get(getRandom(dirs))
        } else {
            modelDir = ModelDir.get((fromDoorIndex + 2) % 4)
        }
        // Without a start floor the formation is skipped, but the party is still registered.
        startPositionFloor?.let { floor -> party.setEnemyFormation(this, floor, modelDir, null, true) }
        Global.mc.env.addTeam(party, owner)
        party.hostile = true
        parties!!.add(party)
        // Spawned characters are turned toward the entry door index.
        val dir = ModelDir.get(fromDoorIndex)
        party.members.forEach { m ->
            m.controlled = EControlled.AI
            if (m.unitType == EUnitType.CHAR) {
                m.modelDir = dir
                m.matchView()
            }
            m.matchView()
        }
    }

    fun setCorruption() {
        LogManager.addLog(LogManager.ELogType.LOG_SetCorruptionChamber)

        val dungeon = Global.mc.currentDungeon
        val corruptionLevel = dungeon?.corruptionN ?: 0
        type = DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED

        // Existing parties leave the room before the environment is cleared and the list reset, so
        // only the corruption party remains.
        parties?.forEach { party ->
            party.removeMembersFromRoom(false, this)
        }
        Global.mc.env.clearParties()

        for (entry in floors) {
            val unitDevice = entry.value.content
            if ((unitDevice != null) && equalsAmong(unitDevice.name, "portalL", "portalR", "portalM")) {
                unitDevice.removeFromRoom(this)
                unitDevice.onRoom = false
                unitDevice.matchView()
                val device = entry.value.deviceOnFloor
                removeDevice(device)
                device?.matchView()

            } else if (entry.value?.deviceOnFloor?.name?.let { equalsAmong(it, "portalM") } == true) {
                val device = entry.value.deviceOnFloor
                removeDevice(device)
                device?.onRoom = false
                device?.matchView()
            }
        }

        //remove deads.
        removeManaAndRageDevices()
        removeCorpseAndManaAndGiveExpSoul(false, false, false, false)

        val difficulty = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        // Enemy level grows geometrically with past corruptions and is capped at 256. With
        // difficulty 1: corruptionN 0 gives 1 + 0 = 1, and corruptionN 3 gives 1 + (3.375 -
        // 1).toInt() = 3.
        val level = Math.min(256, difficulty + (1.5.pow(corruptionLevel.toDouble()) - 1).toInt())

        val playerPartyN = Global.mc.playerParty?.members?.size ?: 0

        val max = if (Global.productType == PROD_TYPE.DEMO) 3 else 8
        // Integer division picks the party size tier. Level 3 gives 21/12 + 1 = 2, and level 12 or
        // more gives 8, capped at 8 (3 in demo). It stays at least 1 for a non-negative level.
        val n = Math.min(level * 7 / 12 + 1, max)

        val partyInfo = Global.assets.partyInfoMap.get("CorruptionParty$n") as Party.PartyInformation?

        val corruptParty = partyInfo!!.createParty(
            dungeon, Global.mc.playerParty, Party.PartyInformation.EThreat.Strong, Party.EPartyType.Corruption
        )
        corruptParty.hostile = true
        corruptParty.noReward = true

        parties.clear()

        RoomGenerator.addEnemyPartyToRoom(this, getEmptyFloors(), corruptParty)

        if (dungeon != null) {
            // The counter rises only after this corruption is built, so the next corruption of any
            // room uses the higher level.
            dungeon.corruptionN = dungeon.corruptionN + 1
        }
    }

}
