package com.jalnetor.game.managers

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.StateMachine.SkirmishEndState
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CTurnInit
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import java.util.LinkedList
import java.util.Stack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class CommandManager {
    @Transient private val commandQueue = LinkedList<Command>()
    @Transient private val derivedCommandQueue = LinkedList<Command>()
    @Transient private val afterCommandQueue = LinkedList<Command>()

    /**
     * This is not transient, so it is kept with undoCounter and currentTargetData, unlike the
     * queues and timers.
     */
    val appliedCommandStack = Stack<Command>()

    @Transient private val targetDatas = LinkedList<TargetData>()
    @Transient private val modelsChanged = LinkedList<Model>()

    @Transient private val modelsAnimRunning = LinkedList<UnitModel>()

    var undoCounter = 0

    @Transient private var commandBlockDone = false
    @Transient private var elapsedTimeAfterCycleDone = 0f
    @Transient private val cycleTimeLimit = 0f

    @Transient var undoing = false
    var currentTargetData: TargetData? = null

    @Transient private var firstCaster: Model? = null

    @Transient private var cmRunning = false
    @Transient private var currCommand: Command? = null
    @Transient private var elapsedTimeOfCommand = 0f
    @Transient private var timeLimit = 5f

    fun onAbilityDone() {
        val coordsUpdated = com.badlogic.gdx.utils.Array<Coord>()
        modelsChanged.forEach { model ->
            if (!coordsUpdated.contains(model.coord)) {
                // The coord is recorded before any checks, so a model skipped below still stops
                // the other models on that tile from being checked.
                coordsUpdated.add(model.coord)

                val floor = model.floor()
                val itemSlot = floor?.itemSlot
                val item = itemSlot?.itemModel

                //multiple things can be on a same tile. but we want the command to process once only.
                if (model is UnitModel) {
                    if (item != null && item !is CorpseModel) { //CorpseModel is exempt here.
                        // Soul crystals and exp orbs stay on the tile for units outside the
                        // player's party.
                        if((item.name == "soul_crystal" || item.name == "exp_orb") && !model.isPlayerMember){
                            //do nothing. Soul crystals and exp orbs cannot be picked up by non-player units.
                        }else{
                            if (itemSlot != null && itemSlot.itemModel?.useOnPickup == true) {
                                //item activates when touched.
                                if(item.name == "exp_orb" && model.summonedType != ESummonType.NotSummon){
                                    //summons cannot use exp orbs.
                                    return@forEach
                                }
                                val commandPickup = CItem(CItem.EItemCommand.USE, model, itemSlot)
                                commandPickup.setSoundName("item.wav")
                                commandQueue.add(commandPickup)
                            } else {
                                if (model.unitType == EUnitType.CHAR) {
                                    val commandSet = CItem(CItem.EItemCommand.PICK_UP, model, itemSlot)
                                    commandQueue.add(commandSet)
                                } else {
                                    val emptyFloors = model.floor()
                                        ?.let { Global.mc.currentRoom?.getEmptyFloorsFrom(it.xx, it.yy) }
                                    if (!emptyFloors.isNullOrEmpty()) {
                                        // The item moves to the first empty floor returned. If
                                        // there is none, it stays where it is.
                                        val itemEmptySlot = emptyFloors[0]!!.itemSlot
                                        val commandSet = CItem(CItem.EItemCommand.SET, model, itemSlot, itemEmptySlot)
                                        commandSet.dropped = true
                                        commandQueue.add(commandSet)
                                    }
                                }
                            }
                        }
                    }else if(item is CorpseModel && item.isScrap){
                        if(model.unitType == EUnitType.CHAR){
                            model.abilities.firstOrNull { it.name == "set_scrap" }?.let {
                                // A scrap corpse is used up only when the unit has a set_scrap
                                // ability. Otherwise it stays on the tile.
                                it.currentCharge += 1
                                (item as Model).removeFromRoom()
                                item.matchView()
                            }
                        }
                    }
                }
            }

        }
    }

    fun onCycleDone() {
        SoundManager.clearSoundsMap()

        modelsChanged?.forEach { model ->
            model.view?.match()
            if(model is UnitModel){
                model.activated = false
            }
        }

        // Views are matched and units deactivated before the list is cleared, so no changed model
        // is missed.
        modelsChanged.clear()
        elapsedTimeAfterCycleDone = 0f
        cmRunning = false
        currCommand = null

        if (Global.mc.metaState == Environment.EMetaState.Battle) {
            val survivors = BattleManager.checkBattleOver()
            // A null result means the battle is still going.
            if (survivors != null) {
                //battle is over
                Global.mc.currentRoom?.battleCondition = null
                // Skirmish is checked first, so a skirmish never leads to GameOverState, even
                // after annihilation.
                if(Global.gameMode == Environment.EGameMode.Skirmish){
                    SkirmishEndState.playerWin = survivors.contains(Global.mc.playerParty)
                    Global.gsm?.currentState = SkirmishEndState
                }else if (Global.mc.playerParty?.isPlayerPartyAnnihilated() == true) {
                    Global.gsm?.currentState = GameOverState
                } else if (survivors.contains(Global.mc.playerParty)) {
                    BattleEndState.playerWin = true
                    Global.mc?.currentRoom?.primaryEnemyParty?.removeQuests()
                    Global.gsm?.currentState = BattleEndState
                } else {
                    BattleEndState.playerWin = false
                    Global.mc?.currentRoom?.primaryEnemyParty?.removeQuests()
                    Global.gsm?.currentState = BattleEndState
                }
            }
        }

        firstCaster = null
        Global.gsm?.onCycleDone()
    }

    fun fastFoward() {
        setFastForward(true)
    }

    fun undoAbility() {
        var canUndo = true
        if(TutorialManager.isRunning){
            canUndo = TutorialManager.onUndo()
        }

        if(canUndo){

            // Undo needs both an applied command and at least one undo charge left.
            if (appliedCommandStack.isNotEmpty() && undoCounter > 0) {

                undoing = true

                commandQueue.clear()
                derivedCommandQueue.clear()
                afterCommandQueue.clear()


                val firstCommand = (if (appliedCommandStack.size > 0) appliedCommandStack[appliedCommandStack.size - 1] else null)
                // The caster is read before currentTargetData is cleared just below, so its view
                // can still be matched afterwards.
                val caster = currentTargetData?.caster

                targetDatas.clear()
                currentTargetData = null

                currCommand?.endMotion()

                if(firstCommand?.systemCommand == false){
                    //the last applied command is not a system command.

                    if(Global.mc.metaState == Environment.EMetaState.Inspection){
                        var undoImmediately = currCommand?.undo() ?: true

                        caster?.matchView()

                        while (appliedCommandStack.isNotEmpty()) {
                            val undoCommand = appliedCommandStack.pop()
                            if(!undoImmediately){
                                undoImmediately = undoCommand.undo()
                            }

                            if (undoCommand.firstAbilityCommand) {
                                // reached the command that started the ability.
                                break
                            }
                        }

                        Global.gsm?.onUndoComplete()
                        reset()
                        // Inspection clears the whole counter. The animated path below lowers it
                        // by one only.
                        undoCounter = 0

                        Global.gsm?.update()
                        undoing = false
                        Global.gsm?.currentState = ChooseCharState


                    }else{
                        MessageManager.showMessage(I18NManager.getBundle("undo"))

                        //require animation to complete then pop off
                        KtxAsync.launch(handler) {
                            while (appliedCommandStack.isNotEmpty()) {
                                val undoCommand = appliedCommandStack.pop()
                                undoCommand.undo()
                                // Unlike the Inspection path, undo runs before the boundary check,
                                // so the command that started the ability is undone and popped
                                // too.
                                if (undoCommand.firstAbilityCommand) {
                                    // reached the command that started the ability.
                                    break
                                }
                                if (undoCommand.hasMotion) {
                                    delay(7)
                                }
                            }

                            Global.gsm?.onUndoComplete()
                            reset()

                            // The counter is clamped so it never drops below 0.
                            undoCounter -= 1
                            if (undoCounter < 0) {
                                undoCounter = 0
                            }
                            Global.gsm?.update()
                            undoing = false
                            Global.gsm?.currentState = ChooseCharState

                        }

                    }

                }
            }
        }
    }


    fun undoTurn() {
        var count = 0
        KtxAsync.launch(handler) {
            while (appliedCommandStack.isNotEmpty()) {
                val undoCommand = appliedCommandStack.pop()
                undoCommand.undo()
                // Popping stops right after the second CTurnInit, so undo runs back through two
                // turn-init commands, both included.
                if(undoCommand is CTurnInit){
                    count += 1
                }
                if(count > 1) break
                if (undoCommand.hasMotion) {
                    delay(7)
                }
            }

            Global.gsm?.onUndoTurnComplete()
        }
    }

    fun applyCommand(command: Command) {
        if (Gdx.app.getLogLevel() >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "A command " + command.name + " is applied")
        }
        cmRunning = true

        currCommand = command
        elapsedTimeOfCommand = 0f
        timeLimit = command.timeLimit
        // An invalidated command makes no model change and finishes at once.
        if (!command.invalidated) {
            command.applyModelChange(Global.mc, this)
            // Commands with no motion finish here in the same call. Commands with motion finish
            // later, or through the timeout in act.
            if (command.hasMotion) {
                command.applyMotion(this)
            }else{
                onCommandDone(command)
            }
        } else {
            //complete immediately.
            onCommandDone(command)
        }
    }

    fun act() {
        if (cmRunning) {
            elapsedTimeOfCommand += Gdx.graphics.deltaTime
            // This is a fallback that finishes the current command once its own timeLimit has
            // passed.
            if (elapsedTimeOfCommand > timeLimit) {
                onCommandDone(currCommand)
            }
        }
        if(commandBlockDone){
            elapsedTimeAfterCycleDone += Gdx.graphics.deltaTime
            // cycleTimeLimit is 0, so any frame with a positive delta ends the block. For example,
            // a delta of 0.016 is greater than 0, so onCommandBlockDone runs on the first act
            // after commandBlockDone is set, whether or not animations are still listed.
            if(elapsedTimeAfterCycleDone > cycleTimeLimit || modelsAnimRunning.isEmpty()){
                commandBlockDone = false
                elapsedTimeAfterCycleDone = 0f
                if(modelsAnimRunning.isNotEmpty()) modelsAnimRunning.clear()
                onCommandBlockDone()
            }
        }
    }
}
