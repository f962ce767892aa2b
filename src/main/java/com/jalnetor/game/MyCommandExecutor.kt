/*
 * A console command set for debugging and cheating that reads and changes the running game through
 * the shared Global object: the model container mc, the view controller vc, the command manager cm
 * and the state machine gsm. CommandExecutor subclasses from the strongjoshua libGDX console
 * expose their public methods as console commands, and arguments arrive as text. Many commands
 * pick a target the same way: the unit or content on the floor under the cursor, falling back to
 * the selected model. Item-spawning commands all try the party inventory first, drop the item on
 * the first empty floor near the selected unit or the first member when that fails, and finish
 * with matchView so the view follows the model. Room-replacing commands build a Room, create its
 * view, store it at the current coordinate in the dungeon and then enter it with Global.setRoom,
 * in that order.
 */
package com.jalnetor.game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.BattleInit
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.DebugState
import com.jalnetor.game.StateMachine.PlayerActingState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.DataFileWriter
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CResurrect
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.ModManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.perks.env.EnvHazard
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.UnitView
import com.strongjoshua.console.CommandExecutor

import java.io.FileWriter

import kotlinx.coroutines.launch

import ktx.async.KtxAsync

/**
 * Holds no fields of its own; every command works only through Global and the managers and
 * generators it calls, so commands can be run in any order as long as the state they read exists.
 */
object MyCommandExecutor : CommandExecutor() {
    /**
     * This only asks the JVM for a collection, and the JVM is free to ignore the request.
     */
    fun gc(){
        System.gc()
    }
    fun login(){
        Global.apiManager?.logIn()
    }
    fun showBigMessage(str:String){
        MessageManager.showBigMessage(str)
    }

    /**
     * Treats the argument as a localization key and shows the text that bundle() returns, whereas
     * showBigMessage shows the argument as raw text.
     */
    fun showBigMessageBundle(str: String){
        MessageManager.showBigMessage(str.bundle())
    }

    fun backupSave(){
        Global.apiManager?.cloudBackupSave()
    }
    fun restoreBackup(){
        Global.apiManager?.restoreCloudBackup()
    }
    /**
     * A one-way switch, since nothing in this object sets the flag back to false.
     */
    fun  unlimitedRevive(){
        Global.unlimitedRevive = true
    }
    fun clearAppliedCommands(){
        Global.cm.clearUndoData()
    }
    fun clearACStats(){
        Global.mc.playerParty?.statMap?.clear()
    }
    fun returnToTown(){
        Global.mc.currentDungeon?.returnToTownQuestMode(Global.mc.town, true)
    }
    fun setRndEvent(){
        TownInitState.setSpecialEvent(200)
    }

    /**
     * Opens the quest presenter only when the town returns a node for the name; an unknown event
     * name changes nothing on screen.
     */
    fun setTownEvent(eventName: String){
        val node = Global.mc.town.createTownEvent(eventName)
        if(node != null) {
            Windows.questPresenter.questNode = node
            Windows.questPresenter.open()
        }
    }
    /**
     * Builds a quest-mode dungeon from the special event node at the world difficulty, which falls
     * back to 1 when there is no world, and passes it to the town guild with 2 as the second
     * argument; nothing happens when the name yields no node or the guild is null.
     */
    fun setSpecialEvent(eventName: String){
        val node = DungeonFloorGenerator.createSpecialEventQuest(eventName)
        if(node != null) {
            val questDungeon = DungeonFloorGenerator.createQuestModeDungeon(node, Global.mc.world?.worldDifficulty?: 1)
            Global.mc.town.guild?.setQuestDungeon(questDungeon, 2)
        }
    }

    /**
     * Text that is not a number is ignored; negative numbers are accepted and move the counter
     * back, so "-3" subtracts 3 from worldTurn.
     */
    fun increaseWorldTurn(numStr:String){
        numStr.toIntOrNull()?.let {
            Global.mc.worldTurn += it
        }
    }
    /**
     * Runs on KtxAsync with the shared handler, deleting the save file of the current slot first
     * and only then returning to the main menu.
     */
    fun gameOver(){
        KtxAsync.launch(handler) {
            SaveManager.deleteSaveFile(Global.saveIndex)
            returnToMainMenu()
        }
    }

    /**
     * Sets each ACHIEVEMENT constant, skipping all of them when Global.ac is null; the null check
     * is repeated for each constant.
     */
    fun unlockAllAch(){
        for(achievement in Achievements.ACHIEVEMENT.values()){
            Global.ac?.let{
                it.setAchievement(achievement)
            }
        }
    }
    /**
     * Calls unlockAll on the meta-progress manager and also raises its unlockAll flag; unlike
     * unlock, it does not save meta progress here.
     */
    fun unlockAll(){
        Global.mpm?.unlockAll()
        Global.mpm?.unlockAll = true
    }
    /**
     * Unlocks the entry, shows the unlock notice, then saves meta progress so the change is
     * written out; the save call runs even when mpm is null.
     */
    fun unlock(str: String){
        Global.mpm?.unLock(str)
        Global.mpm?.showUnlock(str)
        SaveManager.saveMetaProgress()
    }
    /**
     * The enum constant name must match exactly, case included; an unknown name unlocks nothing.
     */
    fun unlockAch(str: String){
        Achievements.ACHIEVEMENT.values().firstOrNull{ it.name == str}?.let {
            Global.ac?.let { ac ->
                ac.setAchievement(it)
            }
        }
    }

    fun unlockBuilding(str: String){
        Global.mc.town.unlockBuilding(str)
    }
    fun setTown(){
        Global.gsm?.currentState = TownInitState
    }
    fun nextDungeon(){
        Global.mc.world?.setNextLevel()
        Global.cm.runCommands()
    }
    /**
     * Regenerates the current dungeon from console text, where arg is one token or several joined
     * by '/'. The party's temporary battle members and temporary or status perks are reset first.
     * The state then moves to TownInitState, the dungeon is rebuilt at the parsed difficulty and
     * views are reconstructed, and only then is the party placed in the new current room facing
     * south.
     */
    fun newDungeon(arg: String){
        Global.mc.playerParty?.restoreTemporalBattleMembers()
        Global.mc.playerParty?.removeTemporalAndStatusEffectPerks()
        val mc = Global.mc
        // Defaults come from the current dungeon's difficulty, or 1, and from the world's current
        // node, or a fresh DungeonNode when there is none; name and biome stay null unless a token
        // sets them.
        var difficulty = mc.currentDungeon?.dungeonDifficulty ?: 1
        var currentNode = mc.world?.currentNode ?: World.DungeonNode()
        var toBiome: World.EDungeonBiomeType? = null
        var name: String? = null

        // each argument is a quest name, a biome or a difficulty level
        fun setDungeonArgs(element: String, setName: (String) -> Unit, setBiome: (World.EDungeonBiomeType?) -> Unit, currentDifficulty: Int): Int{
            // Tests run in order, so a token that is a quest name is never read as a biome, and
            // only a token that is neither is parsed as a number. A token that is not a number
            // leaves the difficulty passed in, for example "7/x" ends at 7 when x is not a quest,
            // biome or number.
            return when{
                Global.assets.questMap.containsKey(element) ->{
                    setName(element)
                    currentDifficulty
                }
                World.EDungeonBiomeType.toDungeonType(element) != null ->{
                    setBiome(World.EDungeonBiomeType.toDungeonType(element))
                    currentDifficulty
                }
                else -> element.toIntOrNull() ?: currentDifficulty
            }

        }
        // The difficulty is threaded through every token, so the last numeric token wins: "3/9"
        // gives 9.
        if(arg.contains("/")){
            arg.split("/").forEach {
                difficulty = setDungeonArgs(it, { setName -> name = setName }, { biome -> toBiome = biome }, difficulty)
            }
        }else{
            difficulty = setDungeonArgs(arg, { setName -> name = setName }, { biome -> toBiome = biome }, difficulty)
        }
        // Only a recognized biome token changes the node's biome type; otherwise the node keeps
        // the biome it had.
        if(toBiome != null){
            currentNode.dungeonBiomeType = toBiome ?: currentNode.dungeonBiomeType
        }
        // The state switch comes before generation, and the world difficulty is overwritten with
        // the parsed value as well.
        Global.gsm?.currentState = TownInitState
        Global.mc.world?.worldDifficulty = difficulty
        Global.mc.setDungeon(DungeonFloorGenerator.createDungeon(difficulty, currentNode, Global.mc.playerParty, Global.gameMode, false, name, true))
        Global.mc.playerParty?.let{
            it.onDungeonInit()
        }

        // Views have to exist for the rebuilt model before setRoom places the party in the new
        // current room.
        Global.vc.constructViews(Global.mc)
        Global.setRoom(Global.mc.currentRoom, Room.EArriveType.ENoMotion, false, true, ModelDir.SOUTH)
        // Shows the difficulty stored on the newly set dungeon, falling back to 1.
        MessageManager.showBigMessage("LEVEL ${Global.mc.currentDungeon?.dungeonDifficulty ?: 1}", time = 2f, type = MessageManager.EMessageType.Positive)
    }
    /**
     * Removes perks by name from the content of the cursor floor, or else from the selected model;
     * only when both are null are they removed from the cursor floor itself.
     */
    fun removePerk(perkName: String){
        var model = Global.vc.floorOnCursor?.model?.content ?:   Global.mc.selectedModel
        if(model != null){
            model.removePerks(perkName)
        }else{
            Global.vc.floorOnCursor?.model?.let {
                it.removePerks(perkName)
            }
        }
    }
    /**
     * Drops every perk whose modelAttached is null from each party member. The begin()/end() pairs
     * bracket each loop so that removing entries while iterating is allowed; the array handed back
     * can hold null slots, hence the checks, and each begin() must be matched by its end().
     */
    fun removeOrphanPerks(){
        Global.mc.playerParty?.members?.let { members ->
            for (member in members.begin()) {
                if (member != null) {
                    member.perks?.let { perks ->
                        for (perk in perks.begin()) {
                            if (perk != null && perk.modelAttached == null) {
                                member.perks?.removeValue(perk, true)
                            }
                        }
                        perks.end()
                    }
                }
            }
            members.end()
        }
    }
    /**
     * Does nothing when the dungeon has no corruption room; otherwise it marks that room
     * corrupted, shows the teleport message at the top for 2.4 seconds and moves there through a
     * CSetRoom command rather than by calling setRoom directly.
     */
    fun setCorruptionRoom(){
        Global.mc.currentDungeon?.corruptionRoom?.let {
            it.setCorruption()
            (MessageManager.showBigMessage(I18NManager.getBundle("teleported_to_corruption_message"), time = 2.4f, msgPosition = MessageManager.EMessagePosition.Top))
            Global.cm.runCommands(CSetRoom(it))
        }
    }
    /**
     * Hides the whole UI stage root and the character UI group; showUI restores exactly these
     * three values.
     */
    fun hideUI(){
        Global.hideUI = true
        Global.ui_stage.root.isVisible = false
        Global.vc.charUIGroup?.isVisible = false
    }
    fun fadeOut(){
        Global.vc.fadeOut()
    }
    fun fadeIn(){
        Global.vc.fadeIn()
    }
    /**
     * The no and yes commands come in pairs that write the same Global flag with opposite values.
     */
    fun noScream(){
        Global.noScream = true
    }
    fun yesScream(){
        Global.noScream = false
    }
    fun noDimming(){
        Global.noDimming = true
    }
    fun yesDimming(){
        Global.noDimming = false
    }
    fun noDamage(){
        Global.noDamage = true
    }
    fun yesDamage(){
        Global.noDamage = false
    }
    /**
     * Kotlin's toBoolean is true only for "true", ignoring case, so any other text, including a
     * typo, sets the flag to false; every flag command taking a string here parses it this way.
     */
    fun noTooltip(flag: String){
        Global.noTooltip = flag.toBoolean()
    }
    fun allowScreenShaking(){
        Settings.setting?.allowScreenShaking = true
    }
    fun noLeaveRoom(flag: String){
        Global.noLeaveRoom = flag.toBoolean()
    }
    fun disableScreenShaking(){
        Settings.setting?.allowScreenShaking = false
    }
    /**
     * Writes the new relic straight into the first relic slot and replaces whatever was there; an
     * unknown template name yields null, which is stored into the slot as well.
     */
    fun addRelic(name: String){
        val relic = Global.assets.getItemTemplate(name)?.createItem()
        Global.mc.playerParty?.inventory?.relicSlots?.getOrNull(0)?.itemModel = relic
    }
    fun showUI(){
        Global.hideUI = false
        Global.ui_stage.root.isVisible = true
        Global.vc.charUIGroup?.isVisible = true
    }
    /**
     * When nothing is selected the first party member is used; each call applies one levelUp.
     */
    fun powerUp(){
        val unit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0)
        if(unit != null) {
            unit.levelUp()
        }
    }
    /**
     * The class map lookup only checks that the name exists; changeClass receives the original
     * string, not the looked-up value.
     */
    fun changeClass(name: String){
        val unit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.getOrNull(0)
        val className = Global.assets.unitClassMap.getOrNull(name)
        if(unit != null && className != null){
            unit.changeClass(name)
        }
    }
    /**
     * Unrecognized text falls back to Normal, the same as "normal". The change runs as a command
     * on the current room, and the state machine then re-enters PlayerActingState.
     */
    fun changeTemperature(temperator: String){
        val room = Global.mc.currentRoom ?: return
        Global.cm.runCommands(ChangeTemperature(when(temperator){
            "normal" -> Room.ETemperature.Normal
            "hot" -> Room.ETemperature.Hot
            "cold" -> Room.ETemperature.Cold
            else -> Room.ETemperature.Normal
        }, room))
        Global.gsm?.currentState = PlayerActingState
    }
    /**
     * The climate commands share one shape: run ChangeClimate with a keyword on the current room,
     * then re-enter PlayerActingState. stopPour uses "none" as its keyword.
     */
    fun makeItPour(){
        val room = Global.mc.currentRoom ?: return
        Global.cm.runCommands(ChangeClimate("pour", room))
        Global.gsm?.currentState = PlayerActingState
    }
    fun makeitRain(){
        val room = Global.mc.currentRoom ?: return
        Global.cm.runCommands(ChangeClimate("rain", room))
        Global.gsm?.currentState = PlayerActingState
    }
    fun makeitSnow(){
        val room = Global.mc.currentRoom ?: return
        Global.cm.runCommands(ChangeClimate("snow", room))
        Global.gsm?.currentState = PlayerActingState
    }
    fun stopPour(){
        val room = Global.mc.currentRoom ?: return
        Global.cm.runCommands(ChangeClimate("none", room))
        Global.gsm?.currentState = PlayerActingState
    }
    fun setBloom(amount: Float){
        Global.vc.bloom.setBloomIntesity(amount)
    }
    /**
     * The !! throws NullPointerException when there is no current party, so addGold, addSoul and
     * setAlignment need an active game; negative amounts are accepted.
     */
    fun addGold(amount:Int){
        val party = Global.mc.currentParty!!
        party.gold += amount
    }
    fun addSoul(amount:Int){
        val party = Global.mc.currentParty!!
        party.soul += amount
    }
    /**
     * Replaces the alignment with the given value instead of adding to it.
     */
    fun setAlignment(amount:Int){
        val party = Global.mc.currentParty!!
        party.alignment = amount
    }
    /**
     * Passes the selected unit's main-hand item, which may be null, to the asset helper with the
     * Magic grade at a fixed level of 8.
     */
    fun addMagicProperty(){
        val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
        Global.assets.addItemProperty(item, ItemModel.EWeaponGrade.Magic, 8)
    }
    /**
     * mana_steal and life_steal go on the main-hand item, while reflect_magic and spell_block go
     * on the off-hand item. Unknown names, an empty slot or no selected unit change nothing.
     */
    fun addItemProperty(name: String){
        when(name){
            "mana_steal" -> {
                val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                item?.addManaStealWhenKill(1)
            }
            "life_steal" -> {
                val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                item?.addLifeSteal(10)
            }
            "reflect_magic" -> {
                val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                item?.addReflectMagic()
            }
            "spell_block" -> {
                val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                item?.addSpellBlock()
            }
        }
    }
    fun addStealGold(){
        val item = Global.mc.selectedModel?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
        item?.addStealGold(30)
    }

    /**
     * Creates the relic for a difficulty level, tries the party inventory, and falls back to the
     * first empty floor near the selected unit or the first member when set returns false or there
     * is no party. It returns null when there is no current room or no relic for that level.
     */
    fun getRelicForLevel(level:Int): ItemModel?{
        val room = Global.mc.currentRoom ?: return null
        return Global.assets.getRelicForDifficultyLevel(level)?.createItem()?.also { relic ->
            val party = Global.mc.playerParty
            val pi = party?.inventory

            if(party == null || pi == null || !pi.set(relic)){
                val currentUnit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0)

                if(currentUnit != null){
                    val floor = room.getEmptyFloorsFrom(currentUnit.xx, currentUnit.yy)?.get(0)
                    if(floor != null){
                        room.setItem(relic, floor)
                        relic.matchView()
                    }
                }

            }else{
                // onRoom false marks the relic as held in the inventory rather than lying in the
                // room, and the matchView that follows brings its view in line.
                relic.onRoom = false
            }
            relic.matchView()
        }
    }
    /**
     * Spawns an item from a template name and delivers it with the same inventory-then-floor rule
     * as getRelicForLevel. The item level and the property level both default to 1, and a magic or
     * rare grade adds a property of that grade at the property level once the item has been
     * placed.
     */
    fun setItem(str: String): ItemModel?{
        val room = Global.mc.currentRoom ?: return null
        var level: Int = 1
        var propertyLevel = 1
        var magic = false
        var rare = false
        var item: String? = str
        if (str.startsWith("")){
            val split = str.split(*charArrayOf())
            // When the second token is a number it becomes the property level and the item name is
            // read from the third token; otherwise the second token is the name.
            val n = split.getOrNull(1)?.toIntOrNull()
            if (n == null) {
                item = split.getOrNull(1)
            } else {
                propertyLevel = n
                item = split.getOrNull(2)
            }
            magic = true
        } else if(str.startsWith("")){
            val split = str.split(*charArrayOf())
            val n = split.getOrNull(1)?.toIntOrNull()
            if (n == null) {
                item = split.getOrNull(1)
            } else {
                propertyLevel = n
                item = split.getOrNull(2)
            }
            rare = true
        }else if(str.contains('/')){
            val split = str.split(*charArrayOf())
            item = split[0]
            level = split[1].let { Integer.parseInt(it) }
        }
        if (item != null) {
            // An unknown template gives null, so the method returns null without playing the
            // sound.
            Global.assets.getItemTemplate(item)?.createItem(level)?.let {
                SoundManager.playSound("positive_blip.wav")
                val party = Global.mc.playerParty
                val pi = party?.inventory

                if (party == null || pi == null || !pi.set(it)) {
                    val currentUnit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0)

                    if (currentUnit != null) {
                        val floor = room.getEmptyFloorsFrom(currentUnit.xx, currentUnit.yy)?.get(0)
                        if (floor != null) {
                            room.setItem(it, floor)
                            it.matchView()
                        }
                    }
                } else {
                    it.onRoom = false
                }
                // Grade properties are added after the item is already in the inventory or on the
                // floor, and the final matchView shows them.
                if(magic){
                    Global.assets.addItemProperty(it, ItemModel.EWeaponGrade.Magic, propertyLevel)
                }else if(rare){
                    Global.assets.addItemProperty(it, ItemModel.EWeaponGrade.Rare, propertyLevel)
                }
                it.matchView()
                return it
            }
        }
        return null
    }

    /**
     * The argument is a grade word, optionally followed by a level: "magic" and "rare" choose
     * those grades, and any other word gives Normal. The level is taken from the second token when
     * it is numeric and is 1 otherwise, and the accessory is delivered like the other spawned
     * items.
     */
    fun setAcc(str: String): ItemModel?{
        val room = Global.mc.currentRoom ?: return null
        var cat: String? = str
        val level = if(str.contains('/')){
            val split = str.split(*charArrayOf())
            val n = split.getOrNull(1)?.toIntOrNull() ?: 1
            cat = split.getOrNull(0)
            n
        }else{
            1
        }
        val grade = when(cat){
            "magic" -> ItemModel.EWeaponGrade.Magic
            "rare" -> ItemModel.EWeaponGrade.Rare
            else -> ItemModel.EWeaponGrade.Normal
        }
        Global.assets.createAcc(level, grade)?.let {
            val party = Global.mc.playerParty
            val pi = party?.inventory

            if (party == null || pi == null || !pi.set(it)) {
                val currentUnit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0)

                if (currentUnit != null) {
                    val floor = room.getEmptyFloorsFrom(currentUnit.xx, currentUnit.yy)?.get(0)
                    if (floor != null) {
                        room.setItem(it, floor)
                        it.matchView()
                    }
                }
            } else {
                it.onRoom = false
            }
            it.matchView()

            return it
        }
        return null

    }
    /**
     * Names that createCard does not recognize add no card.
     */
    fun setCard(str: String){
        CardGenerator.createCard(str)?.let {
            Global.mc.playerParty?.addCard(it)
        }
    }
    /**
     * Reads STAT/amount; "MAXHP/5" adds 5 to the selected unit's base MAXHP, and a missing or
     * non-numeric amount adds 1. Unknown stat names or no selection do nothing.
     */
    fun addStat(str: String){
        val split = str.split("/")
        val eStat = split.getOrNull(0)?.let { stat -> EStat.values().firstOrNull { it.name == stat }}
        val amount = split.getOrNull(1)?.toIntOrNull() ?: 1
        val hero = Global.mc.selectedModel
        if(eStat != null && hero != null) {
            hero.getStat(eStat)?.addBaseStat(amount)
        }
    }

    /**
     * Ability names produce an ability book. Any other string must name an EStat constant, because
     * valueOf is called only to throw IllegalArgumentException for unknown names; that path
     * produces a stat book with amount 1. The book is then delivered by the usual
     * inventory-then-floor rule.
     */
    fun setBook(str: String): ItemModel?{
        val room = Global.mc.currentRoom ?: return null
        val book: ItemModel = if(Global.assets.abilityInfoMap[str] != null) {
            BookModel(str, false)
        }else {
            EStat.valueOf(str)
            BookModel(str, true).also {
                it.amount =  1
            }
        }
        val party = Global.mc.playerParty
        val pi = party?.inventory

        if (party == null || pi == null || !pi.set(book)) {
            val currentUnit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0)

            if (currentUnit != null) {
                val floor = room.getEmptyFloorsFrom(currentUnit.xx, currentUnit.yy)?.get(0)
                if (floor != null) {
                    room.setItem(book, floor)
                    book.matchView()
                }
            }
        } else {
            book.onRoom = false
        }
        book.matchView()
        return book
    }

    /**
     * When the argument contains '/', only the first token is checked against abilityInfoMap, but
     * ScrollModel receives the whole string. Unknown abilities return null with no sound.
     */
    fun setScroll(str: String): ItemModel?{
        val room = Global.mc.currentRoom ?: return null
        val ability = if(str.contains('/')){
            (str.split(*charArrayOf()).getOrNull(0) ?: "")
        }else{
            str
        }
        if(Global.assets.abilityInfoMap[ability] != null){
            ScrollModel(str).let {
                val party = Global.mc.playerParty
                val pi = party?.inventory

                if (party == null || pi == null || !pi.set(it)) {
                    val currentUnit = Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0)

                    if (currentUnit != null) {
                        val floor = room.getEmptyFloorsFrom(currentUnit.xx, currentUnit.yy)?.get(0)
                        if (floor != null) {
                            room.setItem(it, floor)
                            it.matchView()
                        }
                    }
                } else {
                    it.onRoom = false
                }
                it.matchView()
                SoundManager.playSound("positive_blip.wav")
                return it
            }
        }
        return null
    }

    /**
     * Delivers like setScroll but does not validate the name, plays no sound and returns nothing.
     */
    fun setCardScroll(str: String){
        val room = Global.mc.currentRoom ?: return
        val scroll = ScrollModel(str)
        val party = Global.mc.playerParty
        val pi = party?.inventory

        if(party == null || pi == null || !pi.set(scroll)) {
            (Global.mc.selectedModel ?: Global.mc.playerParty?.members?.get(0))?.let { unit ->
                room.getEmptyFloorsFrom(unit.xx, unit.yy)?.get(0)?.let { floor ->
                    room.setItem(scroll, floor)
                    scroll.matchView()
                }
            }
        }else{
            scroll.onRoom = false
        }
        scroll.matchView()
    }

    /**
     * Places the scroll directly on the given floor and never goes through the party inventory.
     */
    fun setScrollToFloor(str: String, floor: FloorModel){
        val room = Global.mc.currentRoom ?: return
        val scroll = ScrollModel(str)
        room.setItem(scroll, floor)
        scroll.matchView()
    }

    /**
     * Reads ability/level, with the level defaulting to 1. An unknown ability shows a localized
     * message containing the full original argument, and a known one is learned only when a unit
     * is selected.
     */
    fun learnSkill(name: String){
        var ability: String? = name
        var level = 1
        if(name.contains('/')){
            val split = name.split(*charArrayOf())
            ability = split.getOrNull(0)
            level = split.getOrNull(1)?.toIntOrNull() ?: 1
        }
        ability?.let {
            val abilityInfo = Global.assets.getAbilityInfo(it)
            if (abilityInfo != null) {
                Global.mc.selectedModel?.let { unit ->
                    unit.learnSkill(abilityInfo, level, true, true, true)
                }
            }else{
                MessageManager.showBigMessage(I18NManager.getBundle("skill_not_exist_message", name))
            }
        }
    }
    fun removeSkill(name:String){
        Global.mc.selectedModel?.removeSkill(name)
    }
    /**
     * The target is the cursor floor's content, else the selected model. The as? cast turns
     * non-unit content into null, so in that case the perk goes onto the floor itself, and it is
     * lost only when there is no cursor floor. The perk count comes after '/' and defaults to 1,
     * and the sound plays only when a perk was created.
     */
    fun addPerk(name: String){
        val floor = Global.vc.floorOnCursor?.model
        var model = (floor?.content ?: Global.mc.selectedModel) as? UnitModel
        var perkName: String? = name
        var n = 1
        if(name.contains('/')){
            val split =name.split(*charArrayOf())
            perkName = split.getOrNull(0)
            n = split.getOrNull(1)?.toIntOrNull() ?: 1
        }
        val perk = PerkGenerator.createPerk(perkName, n)
        perk?.let {
            if(model != null) {
                model.addPerk(it)
            }else{
                floor?.addPerk(it)
            }
            SoundManager.playSound("positive_blip.wav")
        }
    }
    /**
     * Writes controlled and controlledBackup with the same value so the two fields stay
     * consistent; playerControl does the same for PLAYER.
     */
    fun aiControl(){
        val unit = (Global.vc.floorOnCursor?.model?.content ?: Global.mc.selectedModel) as? UnitModel
        unit?.controlled = EControlled.AI
        unit?.controlledBackup = EControlled.AI
    }

    fun playerControl(){
        val unit = (Global.vc.floorOnCursor?.model?.content ?: Global.mc.selectedModel) as? UnitModel
        unit?.controlled = EControlled.PLAYER
        unit?.controlledBackup = EControlled.PLAYER
    }

    fun setEquipType(type: String){
        var model = (Global.vc.floorOnCursor?.model?.content ?:  Global.mc.selectedModel) as? UnitModel
        val equip = EEquipType.values().firstOrNull{it.name == type }
        if(equip != null && model != null){
            model.equipType = equip
        }
    }
    /**
     * Unlike setEquipType, only the unit under the cursor is considered, and the selected model is
     * not used as a fallback.
     */
    fun addCategory(name: String){
        var model =  Global.vc.floorOnCursor?.model?.content as? UnitModel
        val equip = EUnitCategory.values().firstOrNull{it.name == name }
        if(equip != null && model != null){
            model.addCategory(equip)
        }
    }
    /**
     * Dead members are revived into the current room and their views refreshed before every member
     * is healed with ratio 1f, so revived members also end at full health.
     */
    fun cookieJar(){
        console.log("#HP Restored!")
        Global.mc.playerParty?.members?.forEach {
            if(it.isDead){
                it.revive(Global.mc.currentRoom)
                it.view?.match()
            }
            it.healRatio(1f)
        }
    }
    /**
     * Outside the town the cursor unit comes first with the selected model as fallback, while in
     * town only the selected model counts; damageRatio and the fortify commands pick their target
     * the same way.
     */
    fun heal(){
        val unit = if(Global.mc.metaState != Environment.EMetaState.Town) (Global.vc.floorOnCursor?.model?.content as? UnitModel ?: Global.mc.selectedModel) else Global.mc.selectedModel
        unit?.healRatio(1f)
    }

    /**
     * Resurrects only when the cursor floor holds a corpse that still references its unit, using a
     * CResurrect command on that floor.
     */
    fun revive(){
        val floor =  Global.vc.floorOnCursor
        floor?.model?.itemModel?.let {
            if(it is CorpseModel && it.unit != null){
                Global.cm.runCommand(CResurrect(floor.model, null))
            }
        }

    }

    /**
     * The index points into the outside dead list. The member is revived with no room, added back
     * to the player party and then removed at that index, so entries after it move down by one.
     */
    fun reviveGraveYard(indexStr: String){
        indexStr.toIntOrNull()?.let { index ->
            Global.outside?.deadMembers?.getOrNull(index)?.let { member ->
                member.revive(null)
                Global.mc.playerParty?.let {
                    it.addMember(member)
                }
                member.matchView()
                Global.outside?.deadMembers?.removeAt(index)
            }
        }
    }

    /**
     * Covers every party in room.parties. Each unit is revived if dead and healed to full. A unit
     * that is not in the room goes back to the floor at its stored coordinate when that floor is
     * empty, otherwise to a random empty floor, and stays out of the room if none is left.
     */
    fun reviveEnemies(){
        val room = Global.mc.currentRoom ?: return
        for(party in room.parties ?: return) {
            for (unit in party.members) {
                if (unit.isDead) {
                    unit.revive(Global.mc.currentRoom)
                    unit.view?.match()
                }
                unit.healRatio(1f)
                if(!unit.onRoom){
                    val floor = room.get(unit.coord)
                    if(floor != null && floor.content == null){
                        room.setUnit(unit, floor)
                    }else{
                        val rndFloor = room.rndEmptyFloor
                        if(rndFloor != null){
                            room.setUnit(unit, rndFloor)
                        }
                    }
                    unit.matchView()
                }
            }
        }
    }

    /**
     * Kills each unit standing on a room floor whose party has a team index other than -1 and
     * different from the player party's; when there is no player party, every unit with a team
     * index other than -1 dies.
     */
    fun killEnemiesOnRoom(){
        val room = Global.mc.currentRoom ?: return
        val turnParty = Global.mc.playerParty
        room.floors.forEach {
            (it.value.content as? UnitModel)?.let {
                val party = it.party
                if(party != null && party.teamIndex != -1 && (turnParty == null || party.teamIndex != turnParty.teamIndex)){
                    it.kill()
                }
            }
        }
    }

    /**
     * Sets party mana to exactly 30 instead of adding to it.
     */
    fun automatic(){
        console.log("#MP Restored!")
        Global.mc.playerParty?.mana = 30
    }
    fun addMana(amount: Int){
        Global.mc.playerParty?.addMana(amount)
    }
    fun addMaxHire(amount: Int){
        Global.mc.playerParty?.addHirePoint(amount)
    }
    fun addRage(amount: Int){
        Global.mc.playerParty?.addRage(amount)
    }
    fun showRoomList(){
        Global.mc.currentDungeon?.rooms?.forEach {
            console.log("${it.value.coord}")
        }
    }
    /**
     * Takes the first pending reinforcement, adds it to the room and removes that same instance by
     * identity, so repeated calls use up the list one entry at a time.
     */
    fun addReinforce(){
        val room = Global.mc.currentRoom ?: return
        val reinforce = room.reinforceElts?.getOrNull(0)
        if(reinforce != null){
            room.addReinforce(reinforce)
            room.reinforceElts?.removeValue(reinforce, true)
        }
    }
    /**
     * Collects one CDead per enemy member into a single CParallel, so all deaths run as one
     * command. Perks are stripped beforehand and pending reinforcements are cleared before the
     * command runs.
     */
    fun killThemAll(){
        val commands = CParallel()
        Global.mc.playerParty?.enemyParties?.forEach { party ->
            party.members.forEach {
                it.debugRemovePerks()
                commands.addCommand(CDead(it, null, false, true))
            }
        }
        Global.mc.currentRoom?.reinforceElts?.clear()
        Global.cm.runCommands(commands)
    }
    /**
     * Removes enemies without any death command: each one leaves the room, fires onDead on its
     * perks, leaves its party and has its view synced. The begin()/end() pair allows removal
     * during the loop.
     */
    fun removeThemAll(){
        Global.mc.playerParty?.enemyParties?.forEach { party ->
            val members = party.members
            for (unit in members.begin()) {
                if (unit != null) {
                    Global.mc.currentRoom?.remove(unit)
                    unit.onRoom = false
                    unit.perks?.forEach {
                        it.onDead()
                    }
                    unit.party?.removeMember(unit)
                    unit.matchView()
                }
            }
            members.end()
        }
    }
    /**
     * Only units whose type is OBS_DEST or OBS_EXPLOSIVE are taken out of the room.
     */
    fun removeTraps(){
        val room = Global.mc.currentRoom ?: return
        room.floors?.forEach {
            (it.value.content as? UnitModel)?.let {
                if(it.unitType.equalsAmong(EUnitType.OBS_DEST, EUnitType.OBS_EXPLOSIVE)){
                    it.removeFromRoom()
                    it.onRoom = false
                    it.matchView()
                }
            }
        }
    }

    fun kill(){
        val floor = Global.vc.floorOnCursor?.model
        floor?.unit()?.let {
            it.kill()
        }

    }
    /**
     * Integer.parseInt throws NumberFormatException on text that is not a number.
     */
    fun damage(amountStr: String){
        val floor = Global.vc.floorOnCursor?.model
        floor?.unit()?.damage(Integer.parseInt(amountStr))
    }
    /**
     * Deals a percentage of max HP using integer division, so a ratio of "25" on 130 max HP deals
     * 130*25/100 = 32.
     */
    fun damageRatio(ratio: String){
        val unit = if(Global.mc.metaState != Environment.EMetaState.Town) (Global.vc.floorOnCursor?.model?.content as? UnitModel ?: Global.mc.selectedModel) else Global.mc.selectedModel
        unit?.damage(unit.get(EStat.MAXHP) * Integer.parseInt(ratio) / 100)
    }
    /**
     * A member is removed when its unit, race or class name matches, so one call can remove
     * several members.
     */
    fun removeMember(name: String){
        Global.mc.playerParty?.members?.let { members ->
            for (unit in members.begin()) {
                if (unit != null) {
                    if(unit.unitName == name || unit.raceName == name || unit.className == name){
                        Global.mc.playerParty?.removeMember(unit)
                    }
                }
            }
            members.end()
        }
    }

    /**
     * Removes the topmost thing on the cursor floor: its content first, otherwise its item,
     * otherwise its device. A unit also fires onDead on its perks and leaves its party before its
     * view is synced.
     */
    fun remove(){
        Global.vc.floorOnCursor?.model?.let { floor ->
            val model = floor.content
            if (model != null) {
                Global.mc.currentRoom?.remove(model)
                model.onRoom= false

                if(model is UnitModel){
                    model.perks?.forEach {
                        it.onDead()
                    }
                    model.party?.removeMember(model)
                }
                model.matchView()
            } else {
                val item = floor.itemModel
                if (item != null) {
                    item.removeFromRoom()
                    item.matchView()
                } else {
                    floor.deviceOnFloor?.let { device ->
                        device.removeFromRoom()
                        device.matchView()
                    }
                }
            }
        }
    }
    /**
     * Only assigns null to the floor's content, without the room removal, onRoom change or view
     * update that remove performs.
     */
    fun removeContent(){
        Global.vc.floorOnCursor?.model?.let { floor ->
            floor.content = null
        }
    }

    /**
     * Resurrects each dead enemy at its current floor, running one CResurrect per unit, unlike the
     * single CParallel in killThemAll.
     */
    fun rottenCookie(){
        Global.mc.playerParty?.enemyParties?.forEach { party ->
            party.members.forEach {
                if(it.isDead){
                    it.floor()?.let {floor-> Global.cm.runCommand(CResurrect(floor, null))}
                }
            }
        }
    }

    /**
     * The no-argument forms act on the cursor floor and pass only updateWater by name; the
     * FloorModel overloads pass two true flags by position instead.
     */
    fun raise(){
        Global.vc.floorOnCursor?.model?.let {floor ->
            floor.raiseAndUpdateView(1, Global.mc.currentRoom, updateWater = true)
        }
    }

    fun raise(currentFloor: FloorModel){
        currentFloor.raiseAndUpdateView(1, Global.mc.currentRoom, true, true)
    }

    fun lower(){
        Global.vc.floorOnCursor?.model?.let {floor ->
            floor.lowerAndUpdateView(1, Global.mc.currentRoom, updateWater = true)
        }

    }
    fun lower(currentFloor: FloorModel){
            currentFloor.lowerAndUpdateView(1, Global.mc.currentRoom, true, true)
    }

    /**
     * "water" and "puddle" replace the water layer, "grass" replaces the ground layer, and any
     * other value, null included, clears both layers. Each replacement hides the old terrain with
     * onRoom false and matchView before assigning the new one, and is skipped when the layer
     * already has that type.
     */
    fun terrain(name: String?){
        val floor = Global.vc.floorOnCursor?.model ?: return
        when(name){
            "water" -> {
                if(floor.waterTerrain !is WaterTerrain) {
                    floor.waterTerrain?.onRoom = false
                    floor.waterTerrain?.matchView()
                    floor.waterTerrain = WaterTerrain()
                    floor.waterTerrain?.matchView()
                }
            }
            "grass" -> {
                if(floor.terrain !is GrassTerrain) {
                    floor.terrain?.onRoom = false
                    floor.terrain?.matchView()
                    floor.terrain = GrassTerrain()
                    floor.terrain?.matchView()
                }
            }
            "puddle" -> {
                if(floor.waterTerrain !is WaterPuddleTerrain) {
                    floor.waterTerrain?.onRoom = false
                    floor.waterTerrain?.matchView()
                    floor.waterTerrain = WaterPuddleTerrain()
                    floor.waterTerrain?.matchView()
                }
            }
            else ->{
                if(floor.waterTerrain != null){
                    floor.waterTerrain?.onRoom = false
                    floor.waterTerrain?.matchView()
                    floor.waterTerrain = null
                }
                if(floor.terrain != null){
                    floor.terrain?.onRoom = false
                    floor.terrain?.matchView()
                    floor.terrain = null
                }
            }
        }
    }


    fun setAlly(name: String){
        UnitGenerator.setAlly(name)
    }
    fun setEnemy(name: String){
        UnitGenerator.setEnemy(name)
    }
    /**
     * A new teleport trap is linked to every other trap in the room that has no target yet: each
     * such trap is pointed at the new trap's floor, and the new trap targets each one in turn, so
     * the last trap visited wins. For example, with one unpaired trap A, a new trap B makes A
     * target B's floor and B target A's.
     */
    fun set(name: String): UnitModel?{
        val room = Global.mc.currentRoom ?: return null
        UnitGenerator.set(name)?.let { model ->
            if(model is TeleportTrapModel){
                room.floors.forEach { floor ->
                    if(floor.value.deviceOnFloor is TeleportTrapModel && floor.value.deviceOnFloor != model){
                        if((floor.value.deviceOnFloor as TeleportTrapModel).targetFloor == null) {
                            (floor.value.deviceOnFloor as TeleportTrapModel).targetFloor = room.get(model.xx, model.yy)
                            model.targetFloor = floor.value
                        }
                    }
                }
            }
            return model
        }
        return null
    }
    /**
     * Builds only on the cursor floor. Any building already there is removed from the town and the
     * room first; then the new one is placed, onBuilt and updateBuilding run for the player party,
     * and it is recorded with the town. Its view is created before placement.
     */
    fun setBuilding(name: String): UnitModel?{
        val room = Global.mc.currentRoom ?: return null
        val floor = Global.vc.floorOnCursor?.model
        if(floor != null) {
            UnitGenerator.createBuilding(name)?.let {
                SoundManager.playSoundRandomPitch("construct.wav")
                Global.vc.createView(it)
                val unit = floor.content
                if(unit != null && unit is BuildingModel){
                    Global.mc.town.removeBuilding(unit)
                    unit.removeFromRoom()
                    unit.onRoom = false
                    unit.matchView()
                }
                room.setUnit(it, floor, false)
                it.onBuilt(Global.mc.playerParty)
                it.matchView()
                it.updateBuilding(Global.mc.playerParty)
                Global.mc.town.builtBuilding = true
                Global.mc.town.addBuilding(it)
                return it
            }
        }
        return null
    }
    /**
     * Enters DebugState, raises the debug flag, refreshes the move-map window and ends any running
     * tutorial.
     */
    fun debug(){
        Global.gsm?.currentState = DebugState
        Global.debug = true
        Windows.moveMapWindow.setMap()
        TutorialManager.end()
    }
    /**
     * Does nothing unless debug is on. When the current room sits at the environment's current
     * coordinate the state returns to ChooseCharState; otherwise the current room is entered again
     * with no motion.
     */
    fun endDebug(){
        if(Global.debug) {
            Global.debug = false
            if(Global.mc.currentRoom?.coord == Global.mc.env.currentCoord){
                Global.gsm?.currentState = ChooseCharState
                Global.gsm?.currentState = ChooseCharState
            }else{
                Global.setRoom(Global.mc.currentRoom,  Room.EArriveType.ENoMotion)
            }
        }
    }
    fun startBattle(){
        Global.debug = false
        Global.gsm?.currentState = BattleInit
    }
    fun resetCTs(){
        Global.mc.selectedModel?.removeCoolingTimes()
    }
    /**
     * Only moves the selected unit's actor view and leaves the model's coordinates untouched;
     * positionChanged is called whether or not a key matched.
     */
    fun move(c:String){

        val actor = (Global.mc.selectedModel?.view as? ActorView)
        if(actor != null) {
            // keys are matched by hash code first, then by value
            when (c.hashCode()) {
                119 -> if (c == "") actor.setPosition(actor.x, actor.y + 1)
                115 -> if (c == "") actor.setPosition(actor.x, actor.y - 1)
                100 -> if (c == "") actor.setPosition(actor.x + 1, actor.y)
                97 -> if (c == "") actor.setPosition(actor.x - 1, actor.y)
            }
            actor.positionChanged()
        }

    }

    /**
     * Regenerates the current room from its own coordinate, well, door slots, type and bonus. The
     * old parties carry over after their members are taken off the room, and the new room replaces
     * the old one at the same dungeon coordinate and is entered with no motion.
     */
    fun newRoom(){
        val room = Global.mc.currentRoom ?: return
        val dungeon = Global.mc.currentDungeon ?: return
        val party = Global.mc.playerParty
        val tile = dungeon.info
        val theme = room.theme
        val generator = RoomGenerator.createRoom(dungeon, party, tile, theme, DungeonFloorGenerator.RoomInfo(room.coord).also {
            it.hasWater = room.hasWell
            // A door slot counts as present when its entry in doorFloors is not null.
            it.hasDoor = room.doorFloors.map { info ->
                !(info == null)
            }.toBooleanArray()
            it.roomType = room.type
            it.roomBonus = room.roomBonus
        })

        if(generator.hasWell){
            RoomGenerator.setWater(generator)
        }
        generator.parties = room.parties
        generator.parties?.forEach {
            it.members.forEach {
                it.removeFromRoom()
            }
        }
        Global.vc.createRoomView(generator)
        generator.coord = room.coord
        dungeon.set(room.coord.xx, room.coord.yy, generator)
        Global.setRoom(generator, Room.EArriveType.ENoMotion)
    }
    /**
     * Raises each biome's exploration rate by 3 through the world.
     */
    fun increaseExploration(){
        World.EDungeonBiomeType.values().forEach {
            Global.mc.world?.increaseDungeonExplorationRate(it, 3)
        }
    }

    /**
     * Uses the same replacement steps as newRoom with a generated final boss room, arriving from
     * the west.
     */
    fun setFinalBossRoom(){
        val room =  Global.mc.currentRoom ?: return
       Global.mc.currentRoom
        val dungeon = Global.mc.currentDungeon

        val bossRoom = RoomGenerator.createFinalBossRoom(dungeon, Global.mc.playerParty)
        Global.vc.createRoomView(bossRoom)
        bossRoom.coord = room.coord
        dungeon?.set(room.coord.xx, room.coord.yy, bossRoom)
        Global.setRoom(bossRoom, Room.EArriveType.ENoMotion, fromDir = ModelDir.WEST)
    }

    /**
     * The dungeon-mode variant marks a boss room as the final boss and arrives from the south; it
     * returns early when there is no dungeon.
     */
    fun setDungeonModeFinalBossRoom(){
        val room =  Global.mc.currentRoom ?: return
        val dungeon = Global.mc.currentDungeon

        val bossRoom = RoomGenerator.createBossRoom(dungeon ?: return)
        bossRoom.setFinalBoss()

        Global.vc.createRoomView(bossRoom)
        bossRoom.coord = room.coord
        dungeon.set(room.coord.xx, room.coord.yy, bossRoom)
        Global.setRoom(bossRoom, Room.EArriveType.ENoMotion, fromDir = ModelDir.SOUTH)
    }

    /**
     * Only logs the legendary item's name at debug log level; nobody receives the item.
     */
    fun getLegendaryGearForLevel(level: String){
        val item = Global.assets.getGearForItemLevel(Integer.parseInt(level), ItemModel.EWeaponGrade.Legendary)
        if(item != null){
            if(Gdx.app.logLevel >= Application.LOG_DEBUG){
                Gdx.app.debug("DEBUG",item.nameToShow.toString())
            }
        }
    }
    fun SomethingToEat(){
        Global.mc.playerParty?.refillFood()
    }

    fun saveRoomData(roomName: String){
        Global.mc.currentRoom?.let {
            SaveManager.writeRoomData(it, roomName, "$roomName.json")
        }
    }

    fun showDoorTile(){
        val room = Global.mc.currentRoom ?: return

        // Shows a floating message for 6 seconds over each door floor in the current room.
        room.floors?.values?.forEach {
            if(it.isDoor()){
                (it.showMessage("", 6f))
            }

        }
}
    fun showReserved(){
        val room = Global.mc.currentRoom ?: return

        room.floors?.values?.forEach {
            // Marks floors reserved as routes or start positions; showLandmark does the same for
            // landmark floors for 3 seconds.
            if(it.reservedType.equalsAmong(FloorModel.EReservedType.ERoute, FloorModel.EReservedType.EStartPosition)){
                (it.showMessage("", 6f))
            }

        }
    }

    fun showLandmark(){
        val room = Global.mc.currentRoom ?: return

        room.floors?.values?.forEach {
            if(it.reservedType == FloorModel.EReservedType.ELandmark){
                (it.showMessage("", 3f))
            }

        }
    }

    /**
     * Builds a room from saved JSON and puts it at the current coordinate. A wall floor whose
     * neighbour in the wall's direction has the same height and water terrain gets water as well.
     * When the theme lists water-wall obstacles, a random obstacle without a blob shadow replaces
     * that wall's content.
     */
    fun loadRoomData(roomName: String){
        val room = Global.mc.currentRoom ?: return
        val roomData = SaveManager.readRoomData("$roomName.json")
        Global.mc.currentDungeon?.let { dungeon->
            if (roomData != null) {
                // The !! on the dungeon info throws when the dungeon has no info; a missing file
                // makes roomData null, and then nothing changes.
                val dummyRoom = Room(roomData, Global.mc.currentDungeon, Global.mc.env.currentDungeonDifficulty, null, null, Global.mc.currentDungeon!!.info!!, true)
                dummyRoom.coord = Coord(room.coord)

                dummyRoom.floors.forEach {
                    if(it.value.isWall()){
                        val nearFloor = it.value.nearFloor(it.value.modelDir)
                        if(nearFloor != null && nearFloor.modelHeight == it.value.modelHeight && nearFloor.waterTerrain is WaterTerrain){
                            it.value.waterTerrain = WaterTerrain()
                            val availableItems = dummyRoom.theme?.waterWallObstacleNames
                            if(!availableItems.isNullOrEmpty()){
                                it.value.content = null
                                val obstacle = UnitGenerator.createUnit(availableItems.getRandom())
                                if(obstacle != null){
                                    obstacle.haveBlobShadow = false
                                    dummyRoom.setUnit(obstacle, it.value)
                                }
                            }
                        }
                    }
                }

                dungeon.set(room.coord.xx, room.coord.yy, dummyRoom)
                Global.vc.createRoomView(dummyRoom)
                Global.setRoom(dummyRoom)
            }
        }
    }
    fun saveRoom(roomName: String){
        Global.mc.currentRoom?.let {
            SaveManager.saveRoom(it, "$roomName.rsav")
        }
    }
    fun saveEnv(roomName: String){
        if(Global.mc.env != null){
            SaveManager.saveEnv(Global.mc, roomName)
        }
    }

    /**
     * The order matters here. Party members still occupying their floors are lifted out first;
     * then the loaded environment builds its views and is installed, the cursor and selection are
     * cleared, the quick slots are updated and the state machine restarts at ChooseCharState.
     */
    fun loadEnv(envName: String){
        SaveManager.loadEnv(envName)?.let {env ->
            Global.mc.playerParty?.members?.forEach {
                if(it.floor()?.content == it){
                    it.removeFromRoom()
                    it.onRoom = false
                    it.matchView()
                }
            }
            env.createViews()
            Global.vc.createRoomView(Global.mc.currentRoom)
            Global.mc.setEnvironment(env)
            Global.vc.unitOnCursor = null
            Global.vc.setFloorOnCursor(null)
            Global.vc.setRoomView(env.currentRoom?.view)
            Global.mc.metaState = Global.mc.metaState
            Global.mc.setNextParty()
            Global.mc.selectedModel = null
            Global.hud?.updateQuickSlots(Global.mc.playerParty)
            Global.gsm?.currentState = ChooseCharState

        }
    }

    fun saveDungeon(roomName: String){
        SaveManager.saveDungeon(Global.mc, roomName)
    }
    fun loadDungeon(dungeonName: String){
        SaveManager.loadDungeon(dungeonName)?.let {
            SaveManager.setDungeon(it)
        }
    }

    /**
     * Writes the environment under the name and the dungeon under name_dungeon.sav; loadGame reads
     * the same pair of names.
     */
    fun saveGame(name: String = "temp_save"){
        SaveManager.saveEnv(Global.mc, name + "")
        SaveManager.saveGame(Global.mc, "${name}_dungeon.sav")
    }
    fun loadBattle(){
        SaveManager.loadBattle(Global.mc, index = Global.saveIndex)
    }
    /**
     * A new GameScreen is initialized first but only shown when loading succeeds, and a failed
     * load clears InputManager.inGame. After a successful load the state follows the loaded
     * metaState: RoomInit, Inspection or Battle, PrePareBattle and Town each map to a state, and
     * any other value leaves the state as it was.
     */
    fun loadGame(name: String = "temp_save"){
        val room = Global.mc.currentRoom ?: return
        Global.hud?.resetHUD()
        val screen = GameScreen()
        screen.initialize()
        if(SaveManager.loadGame( "${name}_dungeon.sav", name + "")) {
            Global.mc.selectedModel
            Global.vc.setStage()
            Global.vc.setBackgroundColor(room)
            Global.vc.constructViews(Global.mc)
            Global.vc.setRoomView(room.view!!)
            WeatherManager.onSetRoom(room)
            when(Global.mc.metaState){
                Environment.EMetaState.RoomInit -> {
                    Global.gsm?.currentState = RoomInitState
                }
                Environment.EMetaState.Inspection, Environment.EMetaState.Battle -> Global.gsm?.currentState = ChooseCharState
                Environment.EMetaState.PrePareBattle -> Global.gsm?.currentState = PrepareBattleState
                Environment.EMetaState.Town -> Global.gsm?.currentState = TownState
                else ->{}
            }
            Global.game.screen = screen
            Global.hud?.update()
            Global.vc.setCameraPosition()
        }else{
            InputManager.inGame = false
        }
    }

    fun deleteGame(index: String){
        index.toIntOrNull()?.let {
            SaveManager.deleteSaveFile(it)
        }
    }
    fun hideMap(){
        Global.hideMapRoute = true
    }

    fun showMap(){
        Global.hideMapRoute = false
    }

    /**
     * The strategy name must match an EStrategy constant exactly, and the sound plays only when
     * one is set; setPerception follows the same rule for EPerception.
     */
    fun setStrategy(str: String){
        var unit = Global.vc.floorOnCursor?.model?.unit() ?: return
        val strategy = EStrategy.values().firstOrNull{it.name == str }
        if(strategy != null){
            SoundManager.playSound("positive_blip.wav")
            unit.strategy = strategy
        }
    }
    fun setPerception(str: String){
        var unit = Global.vc.floorOnCursor?.model?.unit() ?: return
        val perception = EPerception.values().firstOrNull{it.name == str }
        if(perception != null){
            SoundManager.playSound("positive_blip.wav")
            unit.perception = perception
        }
    }
    fun debugPartyAI(flagStr: String){
        SoundManager.playSound("positive_blip.wav")
        AIController.debugPartyAI = flagStr.toBoolean()

    }
    fun debugAI(flagStr:String){
        SoundManager.playSound("positive_blip.wav")
        AIController.debugUnitAI = flagStr.toBoolean()
    }
    /**
     * Acts on the room's primary enemy party; an unknown strategy name returns early and keeps the
     * current strategy.
     */
    fun changePartyAI(name: String){
        val party = Global.mc.currentRoom?.primaryEnemyParty
        val aic = party?.aic
        if(aic != null) {
            val group = AIController.EPartyStrategy.values().firstOrNull { it.name == name }
            aic.partyStrategy = group ?: return

        }

    }
    fun createModTemplate(name: String){
        ModManager.createModTemplate(name, name)
    }
    fun exportOutfitsCSV(){
        DataFileWriter.outfitsToCSV()
    }

    fun exportClassCSV(){
        DataFileWriter.classToCSV()
    }

    fun exportRaceCSV(){
        DataFileWriter.raceToCSV()
    }
    fun exportPerkCSV(){
        DataFileWriter.perksToCSV()
    }
    fun exportItemCSV(){
        DataFileWriter.itemsToCSV()
    }
    fun exportAttackSpellsCSV(){
        DataFileWriter.attackSpellsToCSV()
    }

    fun exportMeleeSpecialCSV(){
        DataFileWriter.meleeSpecialsToCSV()
    }

    fun exportSkillsToCsv(){
        DataFileWriter.skillsToCSV()
    }

    fun createCharAtlas(){
        ModManager.createCharModAtlas()
    }
    fun createModItemAtlas(){
        ModManager.createItemModAtlas()
    }

    fun createItemVUList(){
        ModManager.createItemVUList()
    }

    fun createItemAtlas(){
        ModManager.createItemAtlas()
    }

    fun createModVUList() {

    }

    /**
     * Shakes the cursor floor with strength 5 and each floor within distance 1 of it with strength
     * 3.
     */
    fun earthQuake(){
        val currentFloor = Global.vc.floorOnCursor?.model ?: return
        val room = Global.mc.currentRoom ?: return

        val list = room.getFloorsNear(currentFloor, 1, true)
        (currentFloor.view as? FloorView)?.screenShake(5f)
        for(floor in list){
            (floor.view as? FloorView)?.screenShake(3f)
        }
    }

    fun setAnim(animName: String){
        val unit = Global.vc.floorOnCursor?.model?.unit() ?: return
        val anim = EAnim.values().firstOrNull { it.name == animName }
        if(anim != null){
            (unit.view as? UnitView)?.setAnim(anim)
        }
    }
    fun removeWater(flagString: String){
        Global.debugRemoveWater = flagString.toBoolean()
    }

    fun lowSetting(){
        Settings.setting?.lowSetting = true
    }
    fun highSetting(){
        Settings.setting?.lowSetting = false
    }

    fun drawMask(flagString: String){
        Global.debugDrawMaskScene = flagString.toBoolean()
    }
    fun drawWater(flagString: String){
        Global.debugDrawWaterTexture = flagString.toBoolean()
    }
    fun drawHuman(flagString: String){
        Global.debugDrawHumanTexture = flagString.toBoolean()
    }
    fun drawShadow(flagString: String){
        Global.debugDrawShadow = flagString.toBoolean()
    }
    /**
     * Applies the flag to the unit under the cursor and then refreshes that unit view's parts.
     */
    fun hideHeadGear(flagString: String){
        val hide = flagString.toBoolean()
        Global.vc.floorOnCursor?.model?.unit()?.let {
            it.hideHeadGear = hide
            (it.view as? UnitView)?.updateViewUnits()
        }
    }
    /**
     * Uses heal's target rule and fortifies the main-hand item; an empty slot does nothing, and
     * fortifyArmor and fortifyShield do the same for the body and off-hand slots.
     */
    fun fortifyWeapon(){
        val unit = if(Global.mc.metaState != Environment.EMetaState.Town) (Global.vc.floorOnCursor?.model?.content as? UnitModel ?: Global.mc.selectedModel) else Global.mc.selectedModel
        unit?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.fortify()
    }

    fun fortifyArmor(){
        val unit = if(Global.mc.metaState != Environment.EMetaState.Town) (Global.vc.floorOnCursor?.model?.content as? UnitModel ?: Global.mc.selectedModel) else Global.mc.selectedModel
        unit?.get(UnitInventory.EInventorySlots.GEAR_BODY)?.fortify()
    }

    fun fortifyShield(){
        val unit = if(Global.mc.metaState != Environment.EMetaState.Town) (Global.vc.floorOnCursor?.model?.content as? UnitModel ?: Global.mc.selectedModel) else Global.mc.selectedModel
        unit?.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.fortify()
    }

    /**
     * Overwrites outfit_names.txt in local storage with one "name=" line for each head, top and
     * bottom ware, in that order; any exception is caught and ignored.
     */
    fun printOutfitNames(){
        try {
            val myWriter = FileWriter(Gdx.files.localStoragePath + "outfit_names.txt", false)
             val text = Global.assets.headWaresMap.map { "${it.value.name}=\n" }.joinToString("") +
                    Global.assets.topWaresMap.map { "${it.value.name}=\n" }.joinToString("") +
                    Global.assets.bottomWaresMap.map { "${it.value.name}=\n" }.joinToString("")
            myWriter.write(text)
            myWriter.flush()
            myWriter.close()
        } catch (e: Exception) {

        }
    }

    fun addMaxMana(amountStr: String){
        amountStr.toIntOrNull()?.let {
            Global.mc.playerParty?.addMaxMana(it)
        }
    }

    fun skirmish(){
        Windows.skirmishWindow.open()
    }

    /**
     * Sets up the game screen and model container before the Veteran difficulty for the current
     * game mode is assigned, and only then starts dungeon mode.
     */
    fun newGame(){
        GameSessionManager.setGameScreenAndInitMC()
        val difficulty = Difficulty.createDifficultySetting(Global.gameMode,  Environment.EDifficulty.Veteran.level)
        Global.mc.diffiSetting = difficulty
        GameSessionManager.startDungeonMode()
    }

    fun newGameQuest(){
        GameSessionManager.setGameScreenAndInitMC()
        GameSessionManager.startQuestMode()
    }
    /**
     * Integer.parseInt throws NumberFormatException when the slot index is not numeric, unlike
     * deleteGame, which ignores bad text.
     */
    fun continueGame(index: String){
        val index = Integer.parseInt(index)
        GameSessionManager.loadAndContinue(index, false)
    }

    fun returnToMainMenu(){
        val gameScreen = Global.game.screen as? GameScreen
        TutorialManager.end()
        gameScreen?.goToMainMenu()
    }
    /**
     * Sets every biome already in the map to 3; biomes not yet present stay absent, unlike
     * increaseExploration, which goes through every biome type.
     */
    fun fullExploration(){
        Global.mc.world?.explorationRate?.keys?.forEach {
            Global.mc.world?.explorationRate?.put(it, 3)
        }
    }

    /**
     * Clears temporary and status perks on all members, returns living members to ACTIVE with
     * fresh AP, and then saves the environment.
     */
    fun resetPlayerActive(){
        Global.mc.playerParty?.members?.forEach {
            it.removeTemporalAndStatusEffectPerks()
            if(!it.isDead){
                it.state = EUnitState.ACTIVE
                it.setAP()
            }
        }
        SaveManager.saveEnv(Global.mc)
    }

    fun limitFrameRate(b: Boolean){
        Settings.setting?.setLimitFrame(b, 60)
    }

    fun autoEquip() = Global.mc.playerParty?.autoEquipAndLearn()

    fun autoPlay(){
        Windows.simulationWindow.party = Global.mc.playerParty
        Windows.simulationWindow.open()
    }

    /**
     * Acts only while the current room is the Town.
     */
    fun auto(){
        if(Global.mc.currentRoom is Town){
            Global.mc.currentParty?.townAct()
        }
    }

    fun addTotem(){
        val room = Global.mc.currentRoom ?: return
        val level = Global.mc.currentDungeon?.dungeonDifficulty ?: 1
        val tile = Global.mc.currentDungeon?.info
        room.primaryEnemyParty?.addTotem(level, tile)

    }

    /**
     * Runs on KtxAsync without the handler that gameOver passes.
     */
    fun partitionRoom(){
        val room = Global.mc.currentRoom ?: return
        KtxAsync.launch {
            com.jalnetor.game.partitionRoom(room)
        }
    }

    /**
     * Removes members that were summoned or are dead, clears the party leader and saves the
     * environment.
     */
    fun removeAllOfInvalidMembers(){
        Global.mc.playerParty?.members?.let { members ->
            for (unit in members.begin()) {
                if (unit != null) {
                    if(unit.summoner != null || unit.isDead){
                        Global.mc.playerParty?.removeMember(unit, false)
                    }
                }
            }
            members.end()
        }
        Global.mc.playerParty?.leader = null
        SaveManager.saveEnv(Global.mc)
    }

    /**
     * Reads NAME/value, where a numeric value uses the Int setter and anything else the Boolean
     * one. Since toBoolean never gives null for a present token, non-numeric text sets false. With
     * no value nothing is set, but a matched name still triggers the save.
     */
    fun modifyDifficulty(str: String){
        val split = str.split("/")
        val difficulty = split.getOrNull(0)

        val eltDiffi = Difficulty.EDifficultyElt.values().firstOrNull{ it.name == difficulty }
        val n = split.getOrNull(1)?.toIntOrNull()
        val activate = split.getOrNull(1)?.toBoolean()
        if( eltDiffi != null){
            if(n != null){
                Difficulty.set(eltDiffi, n)
            }else if(activate != null){
                Difficulty.set(eltDiffi, activate)
            }
            SaveManager.saveGame(Global.mc)
        }
    }

    /**
     * The flag is inverted, so "true" allows town events by setting noTownEvent to false.
     */
    fun allowTownEvent(flag: String){
        Global.noTownEvent = !flag.toBoolean()
    }

    fun hideHUD(flag: String){
         Global.hud?.isVisible = !flag.toBoolean()
    }

    fun hideInfoButton(){
        Global.hud?.infoButton?.isVisible = false
        Global.hud?.fpsLabel?.isVisible = false
    }

    fun showInfoButton(){
        Global.hud?.infoButton?.isVisible = true
        Global.hud?.fpsLabel?.isVisible = true
    }

    fun showMemoryHeap(){
        Global.debugShowMemoryHeap = true
    }
    fun hideMemoryHeap(){
        Global.debugShowMemoryHeap = false
    }
    fun removeEnvHazard(){
        Global.mc.currentRoom?.let {
            it.turnPerks?.forEach {
                if(it is EnvHazard){
                    it.dettach()
                }
            }
        }
    }

    fun ignoreStatLimit(){
        Global.ignoreStatLimit = true
    }

    /**
     * Values below 10 are ignored; others are clamped between nMembersToTeleport and 16 and saved,
     * so 20 becomes 16.
     */
    fun setMaxPortalN(nString: String){
        val n = nString.toIntOrNull() ?: return
        if(n>= 10) {
            Global.mc.town.nMaxMemberSize = n.coerceIn(Global.mc.town.nMembersToTeleport, 16)
            SaveManager.saveGame(Global.mc)
        }
    }

    fun getMissingText(){
        DataFileWriter.getMissingI18N()
    }

    /**
     * Logs, at debug level, the perk name of each mercenary trait for which no perk can be
     * created.
     */
    fun findMissingTreat(){
        Global.assets.mercTraits?.forEach {
                val perk = PerkGenerator.createPerk(it.perkName)
                    if(perk == null){

                        if(Gdx.app.logLevel >= Application.LOG_DEBUG){
                            Gdx.app.debug("DEBUG",it.perkName.toString())
                        }
                    }
        }
    }

    /**
     * In TownState this passes the quest-mode town turn; in any other state it hands control to
     * AIState.
     */
    fun endTurn(){
        if(Global.gsm?.currentState == TownState){
            Global.mc.town.passTheTurnQuestMode()
        }else {
            Global.gsm?.currentState = AIState
        }
    }
    /**
     * Detaches floor perks whose caster is missing or no longer in the room, using the
     * begin()/end() pair so that detaching during the loop is allowed.
     */
    fun removeOrphanFloorPerks(){
        Global.mc.currentRoom?.floors?.forEach {
            it.value.perks?.let { perks ->
                for (perk in perks.begin()) {
                    if (perk != null) {
                        val caster = perk.caster
                        if(caster == null || !caster.onRoom){
                            perk.dettach()
                        }
                    }
                }
                perks.end()
            }
        }
    }

    fun clearSave(){
        SaveManager.clearSaveFiles()
    }
    fun openErrorLogWindow(){
        Windows.errorLogWindow.open()
    }

    fun retry(){
        TutorialManager.end()
        GameSessionManager.retry(false)
    }

    fun abyssalGate(arg: String){

    }
}
