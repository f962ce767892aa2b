/*
 * Defines the base for one tutorial step: hooks that let the step allow or refuse game actions,
 * plus setup routines that build the tutorial dungeon and load its checkpoint rooms. A step's
 * lifecycle begins with init, which resets its flags, calls onInit and then starts run as a
 * coroutine stored in job. Subclasses script the step in run with the suspending wait helpers and
 * answer the Boolean hooks to permit or block player actions. Setting isCompleted to true cancels
 * that coroutine and either ends the tutorial or moves toward the next entry. Almost every helper
 * forwards to the shared TutorialManager, which holds the entry list, the current index, the
 * markers and the text box.
 */
package com.jalnetor.game.tutorials

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.PhaseInitState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.model.shops_dungeon.DungeonAngelStatue
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import ktx.async.KtxAsync
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class TutorialEntry {
    open var name: String = ""
    var lockInput : Boolean = false
    /**
     * Side effects run only when true is assigned; assigning false just stores it. With 5 entries
     * and entryIndex 4, the check 4 >= 4 ends the whole tutorial instead of advancing.
     */
    var isCompleted: Boolean = false
        set(value) {
            field = value
            if(value) {
                job?.cancel()
                SoundManager.playSound("turn_init.wav")
                if(TutorialManager.entryIndex >= TutorialManager.entries.size-1) tutorialOver()
                else {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                        Gdx.app.debug("DEBUG", "$this is Over")
                    // With skipNextButton the manager advances at once; otherwise the continue
                    // button is shown, since value is true here.
                    if (skipNextButton) TutorialManager.setNext()
                    else TutorialManager.tutorialTextBox.nextEntryButton.isVisible = value
                }
            }
        }
    /**
     * Holds the coroutine started by init so that completion can cancel a script still waiting.
     */
    var job : Job? = null
    open var headEntry = false
    open var skipNextButton = false

    /**
     * Names that state may take; the empty string is accepted by the setter even when it is not
     * listed.
     */
    open var states: Array<String> = arrayOf("")

    var state = ""
    set(value) {
        // Any non-empty name outside states makes require throw IllegalArgumentException, so a
        // mistyped state fails loudly.
        if(value != "") {
            require(states?.contains(value) == true)
        }
        field = value
    }

    /**
     * Read from Global.mc on every access, so it follows room changes instead of keeping the room
     * from init.
     */
    val room: Room?
    get() = Global.mc.currentRoom

    val playerParty: Party?
    get() = Global.mc.playerParty

    /**
     * Step script; it runs inside job, so it may suspend on the wait helpers. The default does
     * nothing.
     */
    open suspend fun run(){

    }

    /**
     * The order matters: state is cleared before onInit uses it, and isCompleted is reset with
     * false so no completion sound or advance happens. onInit finishes before run starts. With run
     * set to false the step is only reset and initialised.
     */
    fun init(startFromThis: Boolean = false, run : Boolean = true) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "$this Start")
        TutorialManager.tutorialTextBox.setRight()
        state = ""
        isCompleted = false
        lockInput = false
        onInit(startFromThis)
        if(run) job = KtxAsync.launch(handler) { run() }
    }

    /**
     * Unlike the state setter, an unlisted name here fails through check with
     * IllegalStateException, and the empty string passes only if it is in states.
     */
    fun isState(name : String) : Boolean{
        check(states?.contains(name) == true)
        return name == state
    }

    /**
     * Both conditions default to true, so a step that does not override them counts as always
     * ready and always complete.
     */
    open fun checkCompleteCondition() : Boolean{
        return true
    }
    open fun checkPreCondition() : Boolean{
        return true
    }

    fun reDo(){
        TutorialManager.reDo()
    }
    fun skip(){
        TutorialManager.skip()
    }
    fun setNext(){
        TutorialManager.setNext()
    }

    fun tutorialOver(){
        TutorialManager.tutorialOver()
    }

    fun applyEntry(startFromThis : Boolean) : Boolean{
        return TutorialManager.applyEntry(startFromThis)
    }

    fun clearEntry() { TutorialManager.clearEntry() }

    //Events
    open fun onInit(startFromThis: Boolean){}
    open fun onEnd(){}
    open fun onBeginFromThis(){}
    /**
     * Returning true lets the input through; a step returns false to swallow it.
     */
    open fun onInputReceived(input: GameInput) : Boolean{return true}

    fun onViewChanged(){
        TutorialManager.onViewChanged()
    }
    //called when player performed action.
    open fun onActingDone(){}

    open fun onTileChanged(before: Model?, after: Model?){}

    /**
     * return true if stateChange can be accepted.
     */
    open fun onStateChanged(state : GameState?) : Boolean{return true}
    /**
     * return true if ability apply can be done
     */
    open fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?) : Boolean{return true}
    /**
     * return true if set ability can be done.
     */
    open fun onSetAbility(caster: Model?, ability : Ability?): Boolean{return true}

    /**
     * return true if undo action is honored.
     */
    open fun onUndo() : Boolean{return true}

    /**
     * if true, card can be selected.
     */
    open fun onCardSelected(card: CardGenerator.ActionCard) : Boolean{return true}

    /**
     * reject if open or close window or changing window.
     */
    open fun onWindowOpen(window: BaseWindow) : Boolean{return true}
    open fun onWindowClosed(window: BaseWindow) : Boolean{return true}

    open fun onPieMenuOpened(pieMenu: PieSkillMenu){}
    open fun onPieMenuClosed(){}

    /**
     * show or hide statuses or create custom statuses on the UI panel.
     */
    open fun onShowSkills(unit: UnitModel?, hud: HeadUpDisplay){}

    //helpers
    fun setMarker(model: Model?, dy : Float = 0f, type: TutorialMarker.EMarkerType = TutorialMarker.EMarkerType.Arrow, text: String? = null, input: GameInput? = null){
        TutorialManager.setMarker(model, dy, type, text, input)
    }
    fun setMarker(actorOnUI: Actor?, markerPosition: TutorialManager.EMarkerPosition = TutorialManager.EMarkerPosition.Up, dx: Float = 0f, dy: Float = 0f, type: TutorialMarker.EMarkerType = TutorialMarker.EMarkerType.Arrow, text: String? = null, input: GameInput? = null) : TutorialMarker?{
        return TutorialManager.setMarker(actorOnUI, markerPosition, dx, dy, type, text, input)
    }
    fun clearMarkers(){
        TutorialManager.clearMarkers()
    }
    fun removeMarker(marker: TutorialMarker?){
        TutorialManager.removeMarker(marker)
    }

    fun setTitle(title : String){TutorialManager.setTitle(title)}
    fun setText(text: String){
        TutorialManager.setText(text)
    }
    /**
     * Looks up localized text by key, fills in args and replaces the box text; addTextBundle
     * appends instead.
     */
    fun setTextBundle(text: String?, vararg args: String){
        TutorialManager.setText(I18NManager.getBundle(text, *args))
    }
    fun addTextBundle(text: String?, vararg args: String){
        TutorialManager.addText(I18NManager.getBundle(text, *args))
    }
    fun addText(text: String){
        TutorialManager.addText(text)
    }

    /**
     * Plays the same sound that completion plays.
     */
    fun playSuccessSound(){SoundManager.playSound("turn_init.wav")}

    /**
     * These suspend until the manager's condition is met, so call them only from run or another
     * coroutine.
     */
    suspend fun waitUntilContinue(){
        TutorialManager.waitUntilContinue()
    }

    suspend fun waitUntil(func: ()->Boolean){
        TutorialManager.waitUntil(func)
    }
    suspend fun waitUntilInput(vararg inputs: GameInput){
        TutorialManager.waitUntilInput(arrayOf(*inputs))
    }
    suspend fun waitUntilLongPress(input: GameInput, time: Long){
        TutorialManager.waitUntilLongPress(input, time)
    }

    suspend fun setTableLeft(){
        TutorialManager.tutorialTextBox.setLeft()
    }
    suspend fun setTableRight(){
        TutorialManager.tutorialTextBox.setRight()
    }

    companion object{
        /**
         * Builds a size-7 world whose first node is a Ruin biome with no pour type. It creates a
         * player party with one Male Adventurer as leader, 3 max mana and 4 hire points, then
         * generates a test floor-1 dungeon for it. Finally it constructs the views and enters the
         * current room facing south without motion.
         */
        fun createAndSetDungeon(){
            val world = World(7).also {
                it.nodes[0][0]?.dungeonBiomeType = World.EDungeonBiomeType.Ruin
                it.nodes[0][0]?.pourType = Dungeon.DungeonInfo.EPourType.None
            }
            Global.mc.mainWorld = world
            Global.mc.world = world
            val u = UnitModel.UnitTemplate.createUnit("Human/Adventurer/1/Male")!!
            Global.mc.playerParty = Party().also {
                it.addMember(u, true)
                it.maxMana = 3
                it.hirePoint = 4
                it.partyType = Party.EPartyType.Player
            }
            // Input is marked as not in game while the dungeon is generated, and restored right
            // after.
            InputManager.inGame = false
            Global.mc.setDungeon(DungeonFloorGenerator.createDungeon(1, world.nodes[0][0], Global.mc.playerParty, Global.gameMode, meta = false, test = true))
            InputManager.inGame = true
            Global.mc.playerParty?.onDungeonInit()
            Global.vc.setStage()
            Global.vc.constructViews(Global.mc)
            world.currentNode = world.nodes[0][0]
            val r = Global.mc.currentRoom
            Global.setRoom(r, Room.EArriveType.ENoMotion, false, true, ModelDir.SOUTH, true)
        }
        /**
         * Returns early without a dungeon. Otherwise it loads the saved start room with a fresh
         * single-adventurer party at (0,0) and refills every member's arrows to MaxArrows.
         */
        fun loadStartData(){
            val tmpDungeon = Global.mc.currentDungeon ?: return
            SaveManager.loadAndSetRoomData("tutorial_start_room",
                Party().also { it.addMember(UnitModel.UnitTemplate.createUnit("Human/Adventurer/1/Male")!!, true); it.partyType = Party.EPartyType.Player; it.hirePoint=4 }, Coord(0,0)
            )
            // If the current room is null, getXx() gives null, which is not 0, so the player is
            // moved to room (0,0).
            if(Global.mc.currentRoom?.getXx() != 0 || Global.mc.currentRoom?.getYy() != 0) Global.setRoom(tmpDungeon.get(0,0)!!, Room.EArriveType.ENoMotion, false, false, ModelDir.get(3), true)
            Global.mc.playerParty?.members?.forEach { it.setArrows(it[EStat.MaxArrows]) }
        }
        /**
         * Takes one of two paths depending on whether the player already stands in room (0,1). If
         * so, it loads the battle room with a new party and enters PrepareBattleState. If not, it
         * clears the old members out of their room, loads the room data without a party at (0,1),
         * swaps in a new party and moves there.
         */
        fun loadBeforeBattleData(){
            val tmpDungeon = Global.mc.currentDungeon ?: return
            // Each call creates a new player party holding one new adventurer.
            fun c() = Party(UnitModel.UnitTemplate.createUnit("Human/Adventurer/1/Male")!!).also { it.partyType = Party.EPartyType.Player }
            // A null room makes it?.xx == 0 false, so that case takes the else path.
            if(Global.mc.currentRoom?.coord.let {it?.xx == 0 && it.yy == 1}) {
                SaveManager.loadAndSetRoomData("tutorial_battle_room", c())
                Global.mc.currentRoom?.also { it.fromDoorIndex = ModelDir.SOUTH.v }
                Global.mc.playerParty?.cardUsable = true
                Global.mc.playerParty?.members?.forEach { it.setArrows(it[EStat.MaxArrows]) }
                BattleManager.setBattleConditions(Global.mc.currentRoom)
                Global.gsm?.currentState = PrepareBattleState
            }
            else {
                Global.mc.playerParty?.members?.forEach { it!!.removeFromRoom() }
                Global.mc.playerParty?.members?.forEach { it.setArrows(it[EStat.MaxArrows]) }
                SaveManager.loadAndSetRoomData("tutorial_battle_room", null, Coord(0,1))
                val party = c()
                Global.mc.playerParty = party
                party.constructViews()
                // Tells PrepareBattleState to skip its effect for this entry into the battle room.
                PrepareBattleState.skipEffect = true
                Global.mc.resetCurrentParty()
                Global.setRoom(tmpDungeon.get(0,1)!!, Room.EArriveType.ENoMotion, false, false, ModelDir.SOUTH, true)
                BattleManager.setBattleConditions(Global.mc.currentRoom)
            }
        }

        /**
         * Reloads the battle room with a new adventurer who learns burn at level 1 and gets full
         * arrows and 100 rage. It then sets the battle conditions and switches to battle state
         * with the doors closed. Unlike the other loaders, it does not first check for a dungeon.
         */
        fun loadBattleStartData(){
            SaveManager.loadAndSetRoomData("tutorial_battle_room",
                Party(UnitModel.UnitTemplate.createUnit("Human/Adventurer/1/Male")!!).also { it.partyType = Party.EPartyType.Player }
            )
            Global.mc.playerParty?.leader?.learnSkill(Global.assets.getAbilityInfo("burn"), 1, true, false)
            Global.mc.playerParty?.members?.forEach { it.setArrows(it[EStat.MaxArrows]) }
            PhaseInitState.skipEffect = true
            Global.mc.playerParty?.addRage(100)
            BattleManager.setBattleConditions(Global.mc.currentRoom)
            Global.mc.metaState = Environment.EMetaState.Battle
            Global.mc.currentRoom?.closeDoors()
        }

        fun restoreEndRoom(){
            // Coord is captured before setRoom below, so tmpCond tests the room the player was in
            // when called.
            val coord = Global.mc.currentRoom?.coord
            fun tmpCond(){
                if(coord.let {it?.xx == 0 && it.yy == 2}) {
                    // If the player was already in (0,2), the members are removed from it before
                    // the room is set again.
                    Global.mc.playerParty?.members?.forEach { it!!.removeFromRoom() }
                }
            }

            val tmpDungeon = Global.mc.currentDungeon ?: return
            // Gives the first floor in room (0,2) whose content is a DungeonAngelStatue, or null
            // if the room is missing or has none.
            val s = tmpDungeon.get(0,2)?.floors?.find { it.value.content is DungeonAngelStatue }?.value?.content as? DungeonAngelStatue
            // Only a statue that has been activated is restored.
            if(s != null && s.activated) s.restore()
            tmpCond()
            Global.setRoom(tmpDungeon.get(0,2)!!, Room.EArriveType.ENoMotion, false, false, ModelDir.SOUTH, true)
        }
    }
}
