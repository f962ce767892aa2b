/*
 * Holds the game session's state (worlds, current dungeon, town, quests, selection) and passes
 * current room, meta state and party data through to an Environment object, which setEnvironment
 * can replace. Room changes go through setRoom, setTown or setInvasionRoom. Each assigns
 * currentRoom, which also rebuilds the parties in env, updates theme sound, then resets this
 * controller and Global.cm and clears undo data. Assigning metaState picks music for the new
 * phase. Constructing the controller registers it as Global.mc and creates a new GameStateMachine,
 * so callers that read Global.mc depend on that having happened.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameStateMachine
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.view.UnitView
import java.util.LinkedList

// ModelController handles most of the modifications (get/set) of the model.
class ModelController() {

    // Game internal variables
    var world: World? = null
    var mainWorld: World? = null
    /**
     * Assigned only by createAndInitAbyssalGate, which also points world at the same instance.
     */
    var abyssalGate: World? = null
    var currentDungeon: Dungeon? = null
    /**
     * Assigned by setEnvironment when the new current room is a Town. Reading it earlier, as
     * metaState's Town branch and setTown do, throws UninitializedPropertyAccessException.
     */
    lateinit var town: Town
    var worldTurn: Int = 0
    /**
     * Entries may be null; every loop over this list skips null dungeons.
     */
    var quests : ArrayList<Dungeon?> = arrayListOf()
    @Transient
    var touchedPos: ModelPosition = ModelPosition()
    @Transient
    var selectedModel: UnitModel? = null
        set(value) {
            // Work runs only on a real change: it unselects the old view, shows the marker if the
            // UI is visible and a value is set, stores the value, then selects the new view.
            if(field != value){
                (field?.view as? UnitView)?.selected = false
                if(Global.hideUI.not()) Global.vc.selectedMarker.setVisible(value != null)
                field = value
                (value?.view as? UnitView)?.selected = true
            }
            // Runs even when the value is unchanged and ignores hideUI, so assigning null always
            // hides the marker.
            if(value == null) Global.vc.selectedMarker.setVisible(false)
        }
    // Model only variables.
    var env: Environment
    /**
     * Set by setEnvironment when the new room is a TOWN_ENTRANCE; setInvasionRoom moves back into
     * it.
     */
    var invasionRoom: Room? = null
    /**
     * Built by setDifficulty from the game mode and env's difficulty level.
     */
    var diffiSetting: Difficulty.DifficultySetting? = null

    /**
     * Passes the change to the player party, the current dungeon and each non-null quest dungeon;
     * any of them may be absent.
     */
    fun onDifficultyChanged(){
        playerParty?.renewDifficultyMods()
        currentDungeon?.onDifficultyChanged()
        for(dungeon in quests){
            dungeon?.onDifficultyChanged()
        }
    }

    /**
     * A fresh Environment is created here, and setEnvironment can later swap it out.
     */
    init {
        Global.mc = this
        Global.gsm = GameStateMachine()
        env = Environment()
    }

    /**
     * env.gameDifficultyLevel is read only after both assignments above, so the setting is built
     * after they are stored.
     */
    fun setDifficulty(gameMode: Environment.EGameMode, difficultyType: Environment.EDifficulty, tormentLevel: Int){
        env.gameDifficulty = difficultyType
        env.tormentLevel = tormentLevel
        diffiSetting = Difficulty.createDifficultySetting(gameMode, env.gameDifficultyLevel)
    }

    /**
     * The metaState assignment comes first; its setter starts town music or stops music before the
     * town room is set and the state machine switches to TownState.
     */
    fun returnToTownFromEntrance(){
        metaState = Environment.EMetaState.Town
        Global.setTown()
        Global.hud?.update()
        Global.gsm?.currentState = TownState
    }

    /**
     * An empty list, or one with only null entries, gives false.
     */
    fun hasGameOverQuest() : Boolean{
        for(dungeon in quests){
            if(dungeon != null && dungeon.gameOverIfLose()) return true
        }
        return false
    }
    /**
     * A null dungeon or node gives a null quest type, which never equals Invasion, so it is
     * skipped.
     */
    fun hasInvasion() : Boolean{
        for(dungeon in quests){
            if(dungeon?.dungeonNode?.questType == World.DungeonNode.EQuestType.Invasion) return true
        }
        return false
    }

    // AfterSetRoom if needed.
    fun afterSetRoom(){
    }

    fun setModel(model: Model, pos: ModelPosition) {
    }

    /**
     * The setter also rebuilds env's parties from the new room; assigning null stores null and
     * leaves the parties unchanged.
     */
    var currentRoom : Room?
        get() = env.currentRoom
        set(value) {
            env.currentRoom = value
            value?.let{ env.setParties(it) }
        }
    /**
     * The setter stores the state, then picks music. Town uses the town theme; PrePareBattle and
     * Battle use the room's battle music; Inspection and RoomInit use the room's normal music with
     * an extra 3f argument. If no name is found, music stops. Other states leave the music as it
     * is.
     */
    var metaState: Environment.EMetaState
        get() = env.metaState
        set(value) {
            env.metaState = value
            var changed = false
            when(value){
                Environment.EMetaState.Town ->{
                    town.theme.musicName?.let {
                        SoundManager.setMusic(it, true, true)
                        changed = true
                    }
                    if(changed.not()){
                        SoundManager.stopMusic()
                    }
                }
                Environment.EMetaState.PrePareBattle ->{
                    currentRoom?.theme?.battleMusicName?.let {
                        SoundManager.setMusic(it, true, true)
                        changed = true
                    }
                    if(changed.not()){
                        SoundManager.stopMusic()
                    }
                }
                Environment.EMetaState.Battle -> {
                    currentRoom?.theme?.battleMusicName?.let {
                        SoundManager.setMusic(it, true, true)
                        changed = true
                    }
                    if(changed.not()){
                        SoundManager.stopMusic()
                    }
                }
                Environment.EMetaState.Inspection -> {
                    currentRoom?.theme?.musicName?.let {
                        SoundManager.setMusic(it, true, true, 3f)
                        changed = true
                    }
                    if(changed.not()){
                        SoundManager.stopMusic()
                    }
                }
                Environment.EMetaState.RoomInit -> {
                    currentRoom?.theme?.musicName?.let {
                        SoundManager.setMusic(it, true, true, 3f)
                        changed = true
                    }
                    if(changed.not()){
                        SoundManager.stopMusic()
                    }
                }
                else -> {
                }
            }
        }
    /**
     * Null when there is no current room.
     */
    fun getFloor(xx: Int,yy: Int) : FloorModel?{
        return currentRoom?.get(xx,yy)
    }

    val parties: ArrayList<Party>?
        get() = env.parties
    /**
     * Flattens the members of every party and keeps CHAR units for which ignoreState() is false.
     * Returns null when env has no party list.
     */
    fun getUnits(): List<UnitModel>? {
        return parties?.flatMap { it.members }?.filter { it.unitType == EUnitType.CHAR && it.ignoreState().not() }
    }
    var playerParty: Party?
        get() = env.playerParty
        set(value){
            env.playerParty = value
            PartyPanel.party = value
        }

    val currentParty: Party?
        get() = env.currentParty
    fun resetCurrentParty(){
        env.resetCurrentParty()
    }
    fun setNextParty(){
        env.setNextCurrentParty()
    }
    fun isLastParty() : Boolean{
        // Throws if parties is null. With 3 parties, index 2 gives 2 >= 2, so true.
        return env.currentPartyIndex >= parties!!.size - 1
    }
    fun setCurrentPartyToPlayerParty() {
        env.setCurrentPartyToPlayerParty()
    }
    fun setNextPlayerParty() : Boolean {
        return env.setNextPlayerParty()
    }

    val turnPerks get() = currentRoom?.turnPerks

    /**
     * Clearing the selection first goes through its setter, which hides the marker before env is
     * reset.
     */
    fun reset(){
        selectedModel = null
        env.reset()
    }

    /**
     * The player party is read from the old env before the swap. Its members are taken off their
     * room and their views matched, then views are repositioned. The temporary skill and spell
     * maps are built from that same party after the new env is installed.
     */
    fun setEnvironment(env: Environment){
        val president = Global.mc.playerParty
        if(president?.members != null){
            for(i in president.members!!){
                i.removeFromRoom()
                i.matchView()
            }
        }
        Global.vc.rePositionView()
        this.env = env
        if(president != null) {
            Global.assets.setTempSkillsMap(president)
            Global.assets.setTempSpellsMap(president)
        }

        // currentDungeon is this controller's field and stays as it was, while currentRoom now
        // comes from the new env.
        val dungeon = currentDungeon
        val room = currentRoom
        val town = room as? Town

        if(room != null) {
            if (town != null) {
                this.town = town
            } else if(dungeon != null){
                // Corrupted and final-boss rooms become the dungeon's corruptionRoom. A town
                // entrance is kept as invasionRoom. Any other room is written back into the
                // dungeon grid at its own coordinates.
                if(room.type != DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED && room.type != DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS){
                    if(room.type == DungeonFloorGenerator.RoomInfo.ERoomType.TOWN_ENTRANCE){
                        invasionRoom = env.currentRoom
                    } else {
                        dungeon.set(room.coord.xx, room.coord.yy, room)
                    }
                } else {
                    dungeon.corruptionRoom = room
                }
            }
            Global.hud?.weatherPresenter?.setWeather(room.climate, room.temperature)
        }

        // Assigning the value to itself runs the setter again, so music matches the new env's
        // phase.
        metaState = metaState
    }

    // dungeon: set or replace current Dungeon
    fun setDungeon(dungeon: Dungeon?, room: Room? = dungeon?.get(0,0)){
        // The total is raised even when dungeon is null; addDungeon runs only for a dungeon with a
        // type.
        env.playerStats?.let { it.totalDungeon = it.totalDungeon + 1 }
        if(dungeon?.type != null) env.playerStats?.addDungeon(dungeon)

        LogManager.addLog(LogManager.ELogType.LOG_SetDungeon, dungeon)

        Global.hud?.minimap?.releaseEvent()
        SoundManager.stopMusic()
        SoundManager.stopAmbientMusic()

        currentDungeon = dungeon
        // By default room is the dungeon's (0,0) cell; a null room leaves the current room as it
        // is.
        if(room != null) currentRoom = room
        env.apply {
            // Falls back to difficulty 1 when no dungeon is given.
            currentDungeonDifficulty = dungeon?.dungeonDifficulty ?: 1
            dungeonType = dungeon?.type
        }
    }

    // Marks unknown rooms next to rootRoom as known, and may reveal a short path beyond one of them.
    fun scout(rootRoom: Room): List<Room> {
        val list = LinkedList<Room>()
        rootRoom.scouted = true
        val coord = rootRoom.coord
        val dungeon = Global.mc.currentDungeon
        // Random start direction; with offset 2, the directions are checked in the order 2, 3, 0,
        // 1.
        val offset = Randomizer.static.nextInt(4)
        if(dungeon != null){
            var extended = false
            for(i in 0 until 4){
                val dirIndex = (i + offset) % 4
                val room = dungeon.get(coord + ModelDir.get(dirIndex))
                // A neighbour counts only if this room has a door on that side, the grid cell
                // exists and the room is still unknown.
                if(rootRoom.doorFloors[dirIndex] != null && room != null && !room.known){
                    // With hidden routes, each such neighbour is only flagged nearRoomVisited and
                    // is revealed with a 50% chance.
                    if(Global.hideMapRoute){
                        room.nearRoomVisited = true
                    }
                    if(!Global.hideMapRoute || Randomizer.static.isInRatio(0.5f)){
                        list.add(room)
                    }
                    // Only the first qualifying neighbour can start a path. extended is set even
                    // when routes are hidden, so no later neighbour extends.
                    if(!extended){
                        if(!Global.hideMapRoute){
                            var steps = Randomizer.static.nextInt(1, 2)
                            var current: Room = room
                            var found: Boolean
                            // Each step follows the first door, from a random start, that leads to
                            // an unknown room not already listed. The walk stops when no such room
                            // is found or steps reaches zero.
                            do {
                                steps--
                                found = false
                                val start = Randomizer.static.nextInt(4)
                                for(j in 0 until 4){
                                    val nextIndex = (start + j) % 4
                                    val next = dungeon.get(current.coord + ModelDir.get(nextIndex))
                                    if(current.doorFloors[nextIndex] != null && next != null && !list.contains(next) && !next.known){
                                        list.add(next)
                                        current = next
                                        found = true
                                        break
                                    }
                                }
                            } while(found && steps > 0)
                        }
                        extended = true
                    }
                }
            }
        }
        // Everything in the list was unknown when added, so each returned room ends up known.
        for(room in list){
            if(!room.known){
                room.known = true
            }
        }
        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()
        return list
    }

    fun spreadCorruption(): Boolean{
        // A missing dungeon counts as 0. The spread is refused at 8 or more, without the
        // Corruption difficulty element, outside Dungeon mode, or while standing in the corruption
        // room.
        if(currentDungeon?.corruptionN ?: 0 >= 8) return false
        if(Difficulty.has(Difficulty.EDifficultyElt.Corruption).not()) return false
        if(Global.gameMode == Environment.EGameMode.Dungeon){
            if(Global.mc.currentRoom == Global.mc.currentDungeon?.corruptionRoom) return false
            return currentDungeon?.spreadCorruption() ?: false
        }
        else {
            return false
        }
    }

    /**
     * The world difficulty is dungeonLevel + 1, so level 5 gives 6. Nothing beyond storing the
     * worlds happens when the new world has no current node.
     */
    fun createAndInitAbyssalGate(dungeonLevel: Int, maxLevel: Int){
        val world = World(maxLevel, true)
        world.worldDifficulty = dungeonLevel + 1
        Global.mc.abyssalGate = world
        Global.mc.world = world
        val node = world.currentNode
        if(node != null){
            val difficultyForDungeon = Math.min(dungeonLevel, 12)
            // gameMode is set on env before the dungeon is generated. setDungeon then places the
            // party at the dungeon's (0,0) room, which is then set up with views and entered with
            // no motion, facing SOUTH.
            Global.mc.env.gameMode = Environment.EGameMode.AbyssalGate
            val dungeon = DungeonFloorGenerator.createDungeon(
                    world.worldDifficulty,
                    node,
                    Global.mc.playerParty,
                    Global.gameMode,
                    false,
                    isAbyssalGate = true
            )
            Global.mc.setDungeon(dungeon)
            Global.mc.playerParty?.onDungeonInit()
            Global.vc.constructViews(Global.mc)
            Global.setRoom(Global.mc.currentRoom, Room.EArriveType.ENoMotion, false, true, ModelDir.SOUTH)
            Windows.abyssalPenaltyWindow.open()
        }
    }

    // With debug set, the room-transition bookkeeping is skipped and only the current room is switched.
    fun setRoom(room: Room, debug: Boolean = false, fromDir: ModelDir? = null){
        // Outside debug, both the current room and the party list must be non-null, or !! throws.
        if(debug.not()){
            val previousRoom = Global.mc.currentRoom!!
            Global.mc.currentDungeon?.roomBefore = previousRoom
            for(i in Global.mc.parties!!){
                i.restoreNonActiveMembers(previousRoom, false)
            }
            room.known = true
            room.bonusPlayerPositions = null
            Global.mc.env.playerParty?.members?.forEach {
                it.removeFromRoom()
            }
            // An explicit fromDir wins. On re-entering the same room or leaving a corrupted room,
            // the stored fromDoorIndex is used if it is in 0..3, else the last door found, else
            // SOUTH. Otherwise the direction comes from previous.coord minus room.coord.
            var dir: ModelDir?
            if(fromDir == null){
                if(previousRoom == room
                        || previousRoom.type == DungeonFloorGenerator.RoomInfo.ERoomType.CORRUPTED){
                    dir = if(room.fromDoorIndex in 0..3){
                        ModelDir.get(room.fromDoorIndex)
                    } else {
                        var doorDir: ModelDir? = null
                        // Later indices overwrite earlier ones, so the highest-indexed door wins.
                        for((k,v) in room.doorFloors.withIndex()){
                            if(v != null){
                                doorDir = ModelDir.get(k)
                            }
                        }
                        doorDir
                    } ?: ModelDir.SOUTH
                } else {
                    dir = (previousRoom.coord - room.coord).toModelDir()
                }
            } else {
                dir = fromDir
            }
            // Stored so a later re-entry can reuse this direction.
            room.fromDoorIndex = dir.v

            // Runs on every non-debug entry to an END room in Dungeon mode.
            if(room.type == DungeonFloorGenerator.RoomInfo.ERoomType.END && Global.gameMode == Environment.EGameMode.Dungeon){
                //set new room item
                RewardGenerator.setDungeonModeReward(room)
            }
        }

        // Assigning the room also rebuilds env's parties from it.
        Global.mc.currentRoom = room
        // Ambient sound changes only in rooms with no climate; other climates keep whatever
        // ambient sound is playing.
        if(room.climate == Room.EClimate.None) {
            var changed = false
            room.theme.ambientSoundName?.let {
                SoundManager.setAmbientMusic(it, true, true)
                changed = true
            }
            if(changed.not()){
                SoundManager.stopAmbientMusic()
            }
        }
        var changed = false
        room.theme.musicName?.let {
            SoundManager.setMusic(it, true, true)
            changed = true
        }
        if(changed.not()){
            SoundManager.stopMusic()
        }

        // A theme water colour overrides the room's own; with none, the room's value stays.
        room.theme.waterColor?.let{
            room.waterColor = it
        }


        // Clears selection and env state, resets Global.cm and drops undo data, so undo never
        // crosses a room change.
        Global.mc.reset()
        Global.cm.reset()
        Global.cm.clearUndoData()

        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()

        // Rain and Snow cover the room with puddles or snow on each entry; other climates change
        // no terrain.
        when(room.climate){
            Room.EClimate.Rain -> {
                room.setTerrain(CSetTerrain.ETerrain.WaterPuddle, true, true)
            }
            Room.EClimate.Snow -> {
                room.setTerrain(CSetTerrain.ETerrain.Snow, true, true)
            }
            else -> {
            }
        }
    }

    // setTown: move the player party into the town room
    fun setTown(){
        // Only members flagged onRoom are removed and have the flag cleared. Unlike setRoom, this
        // skips party restoration, minimap refresh and climate terrain.
        val president = Global.mc.playerParty
        if(president?.members != null){
            for(i in president.members!!){
                if(i.onRoom) {
                    i.removeFromRoom()
                    i.onRoom = false
                    i.matchView()
                }
            }
        }
        Global.mc.currentRoom = town
        if(town.climate == Room.EClimate.None) {
            var changed = false
            town.theme.ambientSoundName?.let {
                SoundManager.setAmbientMusic(it, true, true)
                changed = true
            }
            if(changed.not()){
                SoundManager.stopAmbientMusic()
            }
        }
        var changed = false
        town.theme.musicName?.let {
            SoundManager.setMusic(it, true, true)
            changed = true
        }
        if(changed.not()){
            SoundManager.stopMusic()
        }


        Global.mc.reset()
        Global.cm.reset()
        Global.cm.clearUndoData()
    }

    /**
     * Does nothing when no invasion room was stored. It updates ambient sound but not music, and
     * does not refresh the minimap.
     */
    fun setInvasionRoom(){
        Global.mc.invasionRoom?.let{ room ->
            Global.mc.currentRoom = room
            if(room.climate == Room.EClimate.None) {
                var changed = false
                room.theme.ambientSoundName?.let {
                    SoundManager.setAmbientMusic(it, true, true)
                    changed = true
                }
                if(changed.not()){
                    SoundManager.stopAmbientMusic()
                }
            }


            Global.mc.reset()
            Global.cm.reset()
            Global.cm.clearUndoData()
        }
    }

    /**
     * Looks at the cell next to the model's position in direction dir. Gives null if the model or
     * current room is null.
     */
    fun getModelNear(model: Model?, dir: ModelDir): Model?{
        return model?.let{
            currentRoom?.getModel(model.pos + dir)
        }
    }

    /**
     * Asks the current room for the model stacked on top of the given one; null model or room
     * gives null.
     */
    fun getModelTop(model: Model?): Model?{
        return model?.let{
            currentRoom?.getTop(model)
        }
    }
    /**
     * Uses only the model's grid coordinates, not its height.
     */
    fun getTopTile(model: Model?): Model?{
        return model?.let{
            currentRoom?.getTopTile(model.xx, model.yy)
        }
    }
    fun getModel(pos: ModelPosition): Model?{
        return currentRoom?.getModel(pos)
    }
    /**
     * zz defaults to 0f, the ground level of the cell.
     */
    fun getModel(xx: Int,yy: Int,zz: Float = 0f): Model?{
        return currentRoom?.getModel(xx,yy,zz)
    }
    /**
     * Null when no room is current.
     */
    fun getBottom(xx: Int,yy: Int):FloorModel?{
        return currentRoom?.getBottomFloor(xx, yy)
    }

}
