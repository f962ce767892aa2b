/*
 * Runs when the player party enters a room: init gets the room ready (scouting, turning treasure
 * rooms empty, rolling pour, temp save, tips), places the parties and fades in. afterCycle then
 * runs the room logic once, either when the entry animation finishes or straight from init when
 * skipMotion is set. That logic covers corruption teleport, the pour perk, quests, doors, guest
 * quests and meta progress, and it picks the next state. When a quest is presented the state
 * waits, and onWindowClosed moves on once the quest presenter closes. The flags initialCycle,
 * questSet, skipMotion and fastTravel carry state from init into afterCycle; afterCycle clears
 * skipMotion and fastTravel on every call.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.gameMode
import com.jalnetor.game.Global.mc
import com.jalnetor.game.Global.mpm
import com.jalnetor.game.Global.simulate
import com.jalnetor.game.Global.vc
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows.moveMapWindow
import com.jalnetor.game.UI.windows.Windows.questPresenter
import com.jalnetor.game.UI.windows.Windows.unlockDisplayWindow
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.handler
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Dungeon.DungeonInfo.EPourType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party.EPartyType
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.shops_dungeon.DungeonAngelStatue
import com.jalnetor.game.perks.env.Pour
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.save.SaveManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * state run when the player party enters a room
 * places the parties, checks pour, quests and room messages
 * */
object RoomInitState : GameState() {
    /**
     * Set true by init and cleared by the first afterCycle, so the room logic runs once per room
     * entry even if onCycleDone fires again.
     */
    var initialCycle = false
    /**
     * When callers set this before entering, placement is instant and init calls afterCycle itself
     * instead of waiting for an animation cycle.
     */
    @Transient
    var skipMotion = false
    /**
     * Makes pour instant, stops ChoiceContinuous quests from being presented, suppresses tips and
     * refreshes the move map in afterCycle.
     */
    @Transient
    var fastTravel = false
    /**
     * True only when setQuest or setEndRoomGuestQuest put a node into questPresenter during this
     * entry; it gates opening the presenter and waiting for it.
     */
    @Transient
    var questSet = false
    override var stateName = "Room Init"
    /**
     * Passed to setPlayerParty for the player party and, when placed, the first party.
     */
    var arriveType = Room.EArriveType.EMoveFromDoor
    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        initialCycle = true
        questSet = false
        // With no current room the flags are still reset, but metaState and the state machine are
        // left as they were.
        val room = mc.currentRoom ?: return

        // The metaState is RoomInit during the scouting, pour roll and save, and switches to
        // Inspection before the parties are placed.
        mc.metaState = Environment.EMetaState.RoomInit

        if (!room.scouted) mc.scout(room)

        // This runs before saveTemp, so the saved room already has the EMPTY type.
        if (room.type == ERoomType.TREASURE) room.type = ERoomType.EMPTY // turn treasure rooms into empty ones

        // Tutorial and Skirmish skip the pour roll, the temp save and the tip reset.
        if (gameMode != EGameMode.Tutorial && gameMode != EGameMode.Skirmish) {
            decidePour(room) // check if the room should have perk pour

            saveTemp() // save temp file

            checkTips(room) // check in game tips, tutorial stuff etc
        }
        mc.metaState = Environment.EMetaState.Inspection
        room.setRoomParties()
        vc.fadeInGameAction() // fade in to room
        // Falls back to 1f when no settings are loaded.
        ViewController.ffModifier = Settings.setting?.FFModifier ?: 1f // set fast forward speed
        setPlayerPartyAction(room) // place the player party in the room
        // No animation cycle will arrive to trigger the room logic, so it runs here at once.
        if (skipMotion)
            afterCycle()
        PrepareBattleState.initial = true
    }

    /**
     *  wait until quest windows are closed if quest present and go to Turn Init State
     * */
    override fun onWindowClosed(window: BaseWindow) {
        // Only the quest presenter closing advances this state. In Skirmish during Inspection it
        // ends the skirmish and clears the current state; otherwise it goes to TurnInitState.
        if (window == questPresenter) {
            if(gameMode == EGameMode.Skirmish && mc.metaState == Environment.EMetaState.Inspection ){
                SkirmishEndState.afterBattleEnd()
                gsm.currentState = null
                return
            }
            gsm.currentState = TurnInitState
        }
    }

    /**
     *  if animation frame list finished playing run logic of the state
     * */
    override fun onCycleDone() {
        afterCycle()
    }

    /**
     *  room logic, check quests, corruption, pour etc
     * */
    fun afterCycle() {
        val room = mc.currentRoom ?: return
        var unlocked = false
        var hideMoveMap = false
        var runProgress = false
        ViewController.ffModifier = Settings.setting?.FFModifier ?: 1f
        // Later calls skip all of this and only clear skipMotion and fastTravel.
        if (initialCycle) {
            initialCycle = false
            val quest = room.primaryQuest
            // A corrupted room teleports the party away, so pour, quests and the state change are
            // skipped here.
            if (room.corrupted) {
                setCorruptionRoom()
                hideMoveMap = true
            } else {
                //check pour
                setPour(room)

                // check quests in the room
                if (!simulate) {
                    // In simulation no quest is set, so questSet stays false and the state goes
                    // straight to TurnInitState.
                    hideMoveMap = setQuest(room)
                }

                // check for a hostile enemy party still standing
                val enemy = room.primaryEnemyParty
                // The room counts as peaceful if it has a quest, no enemy, a non-hostile enemy or
                // a defeated one; a quest wins even over a hostile enemy.
                if (quest != null || enemy == null || !enemy.hostile || enemy.checkDefeated()) {
                    mc.metaState = Environment.EMetaState.Inspection

                    if (gameMode != EGameMode.Skirmish) {
                        openDoors(room)
                    }

                    // run tips if any or go to turn init
                    if (quest != null && questSet) {
                        if (!TutorialManager.isRunning && !fastTravel) {
                            InGameTipManager.runTips()
                        }
                    } else {
                        gsm.currentState = TurnInitState
                    }

                    //check guest quests for end room and meta progress
                    if (((room.type == ERoomType.END || room.type == ERoomType.FINAL || room.type == ERoomType.WAYPOINT) || gameMode == EGameMode.Quest && room.isEnd) && setEndRoomGuestQuest()) {
                        hideMoveMap = true
                    }
                    // Meta progress only runs in AbyssalGate mode on END rooms.
                    runProgress = gameMode == EGameMode.AbyssalGate && room.type == ERoomType.END


                } else {
                    // prebattle going on
                    gsm.currentState = PrepareBattleState
                    hideMoveMap = true
                }

            }

            // close move map window
            if (hideMoveMap && fastTravel) {
                moveMapWindow.hideTable()
            }

            // refresh the move map after fast travel
            if (fastTravel) {
                moveMapWindow.setMap()
                moveMapWindow.addFocusableActors()
            }

            // run meta progress for the abyssal gate end room
            if (runProgress) {
                // A null mpm counts as nothing unlocked; the environment is saved whatever
                // progress returns.
                unlocked = mpm?.progress(mc.playerParty, false) ?: false
                SaveManager.saveEnv(mc)
            }


            // quest present open window
            questPresenter.openIf(questPresenter.questNode != null && questSet) {
                if (unlocked) {
                    unlockDisplayWindow.showSoulCollected = true
                    unlockDisplayWindow.open()
                }
            }

            // pop up the room type message
            if (!skipMotion && Settings.setting?.toggleFastExploration != true) {
                this.showRoomTypeMessage(room)
            }
        }
        skipMotion = false
        this.fastTravel = false
    }

    /**
     * check if party member is a guest, if is so set as a quest owner and remove it from the party
     * return true if a guest quest is set
     * */
    fun setEndRoomGuestQuest(): Boolean {
        // Every guest is removed from the party; if several carry quests, the last one's node is
        // what the presenter shows.
        var hasQuest = false
        // With no player party nothing is removed and false is returned.
        val members = mc.playerParty?.members ?: return hasQuest
        // iterate a snapshot since guests are removed from the party while looping
        for (member in members.begin()) {
            member?.let { maybeGuest ->
                if (maybeGuest.isGuest) {
                    mc.playerParty?.removeMember(maybeGuest)
                    maybeGuest.setGuestQuest()
                    // The guest stays removed even when setGuestQuest leaves it without a quest.
                    if (maybeGuest.quest != null) {
                        questPresenter.questNode = maybeGuest.quest!!
                        hasQuest = true
                        questSet = true
                    }
                }
            }
        }
        // Pairs with begin() above and must run after the loop.
        members.end()
        return hasQuest
    }

    /** an inactive angel statue with a quest keeps all doors but the entry closed
     *
     * */
    fun openDoors(room: Room) {
        // Any other primary model, or an activated or questless statue, opens every door.
        val model = room.primaryModel
        if (model is DungeonAngelStatue && !model.activated && model.quest != null) {
            room.closeDoorsExceptFromDoor()
        } else {
            room.openDoors()
        }
    }

    /**
     * save temp files
     * */
    fun saveTemp() {
        // saving is true only while the game and environment saves run, and the start-battle file
        // is deleted after both.
        saving = true
        SaveManager.saveGame(mc)
        SaveManager.saveEnv(mc)
        SaveManager.deleteStartBattleFile()
        saving = false
    }
    fun checkTips(room: Room) {
        // Entries are cleared on every room entry, but room-init tips are queued only on a first
        // visit.
        InGameTipManager.clearEntries()

        if (!room.visited) {
            InGameTipManager.onRoomInit()
        }
    }


    /**
     *  places room traps near the player party's path
     * */
    fun setTraps(room: Room) {
        // Each trap that does not ignore state is placed next to the party's path, starting from
        // the middle; for a 10-node path the search begins at index 5.
        val traps = room.traps ?: return
        if (traps.isEmpty()) return
        val aic = mc.playerParty?.aic
        val path = aic?.getPathForTraps(room, room.startPositionFloor) ?: return
        // i is shared by all traps, so each later trap is placed further along the path than the
        // one before.
        var i = path.size / 2

        out@ for (trap in traps) {
            if (!(trap.key.ignoreState())) {
                // Once i passes the path size, the remaining traps are not placed at all.
                if (i <= path.size) {
                    var node: FloorModel? = null
                    do {
                        // A node that is not a FloorModel ends the walk just as the path end does.
                        node = path.getOrNull(i++)?.model as? FloorModel
                        if (node != null) {
                            val floors = room.getFloorsNear(node, 1, true)
                            for (floor in floors) {
                                if (floor.isEmpty()) {
                                    // This continue skips only this neighbour, so a node in the
                                    // player positions places nothing beside it.
                                    if (room.playerPositions?.contains(node) == true) continue
                                    // place the trap beside the path, never on it
                                    if (path.firstOrNull { it.model == floor } == null) {
                                        room.setUnit(trap.key, floor)
                                        trap.key.matchView()
                                        // Moves to the next trap, leaving i just after the node
                                        // used.
                                        continue@out
                                    }
                                }
                            }
                        }

                    } while (node != null)

                    // If no spot was found beside the path, the trap keeps its own floor, but only
                    // when that floor is empty and not reserved.
                    if (trap.value.isEmptyAndNotReserved()) {
                        room.setUnit(trap.key, trap.value)
                        trap.key.matchView()
                    }

                } else break
            }
        }
    }

    /**
     * places the player party at the door it came from
     * */
    fun setPlayerPartyAction(room: Room) {
        // A door index outside 0..3 counts as arriving from the south.
        val fromDoor =
            if (room.fromDoorIndex in 0..3) room.fromDoorIndex else ModelDir.SOUTH.v
        room.setPlayerParty(
            mc.playerParty, fromDoor, arriveType,
            skipMotion || Settings.setting?.toggleFastExploration == true
        )

        // place the first party too when it is a player or skirmish enemy party
        val first = room.parties?.getOrNull(0)
        // The first party is placed only when the room has no primary quest and that party is a
        // Player or SkirmishEnemy party.
        if (room.primaryQuest == null && (first?.partyType == EPartyType.Player || first?.partyType == EPartyType.SkirmishEnemy)) {
            val fromDoor = if (room.fromDoorIndex in 0..3) room.fromDoorIndex else ModelDir.SOUTH.v
            // In Skirmish it enters from the opposite door: fromDoor 1 gives (1+2)%4 = 3, and
            // fromDoor 3 gives 1.
            val from = if (gameMode == EGameMode.Skirmish) (fromDoor + 2) % 4 else
                fromDoor
            room.setPlayerParty(
                first, from, arriveType,
                skipMotion || Settings.setting?.toggleFastExploration == true
            )
        }
    }

    /**
     * Pour is reset on every call and rolled only in rooms with a primary enemy party, using the
     * room's pour type, else the dungeon's, else None.
     */
    fun decidePour(room: Room) {
        room.pour = false
        if (room.primaryEnemyParty != null) {
            val pourType = (room.pourType ?: (mc.currentDungeon?.pourType ?: EPourType.None))
            if (room.type != ERoomType.FINAL_BOSS && room.type != ERoomType.CORRUPTED && pourType.equalsAmong(
                    EPourType.Scarce, EPourType.Often
                )
            )
                // Only Scarce and Often roll, each with its own percent; final boss and corrupted
                // rooms never pour.
                room.pour = Randomizer.static.isInPercent(pourType.percent)
        }
    }

    fun setPour(room: Room?) {
        val room1 = room ?: return
        // Waypoints, Tutorial and the Town meta state never get the perk, even when decidePour
        // marked the room.
        if (room1.type != ERoomType.WAYPOINT && room1.pour && gameMode != EGameMode.Tutorial && mc.metaState != Environment.EMetaState.Town) {
            val pour = Pour()
            pour.instant = fastTravel || skipMotion || Settings.setting?.toggleFastExploration == true
            room1.addPerk(pour)
        }
    }

    fun setQuest(room: Room?): Boolean {
        val room = room ?: return false
        val q = room.primaryQuest
        if (q != null) {
            // Both Force behaviours are always presented; the Continuous ones also make the quest
            // owner the room's primary model.
            when (q.questBehaviour) {
                QuestNode.EQuestBehaviour.ForceContinuous -> {
                    room.primaryModel = q.owner
                    questSet = true
                    questPresenter.questNode = q
                    return true
                }

                QuestNode.EQuestBehaviour.ForceOnce -> {
                    questSet = true
                    questPresenter.questNode = q
                    return true
                }

                // During fast travel the owner is still set, but the quest is not presented and
                // false is returned.
                QuestNode.EQuestBehaviour.ChoiceContinuous -> {
                    room.primaryModel = q.owner
                    // only present the quest when not fast travelling
                    if (!fastTravel) {
                        questSet = true
                        questPresenter.questNode = q
                        return true
                    }
                }

                QuestNode.EQuestBehaviour.ChoiceOnce -> {
                    questSet = true
                    questPresenter.questNode = q
                    return true
                }

                else -> {}
            }
        }
        return false
    }

    fun closeMoveMapWindowIfNeeded() {
        // Hides the move map only when it was the last opened window.
        if (vc.lastWindow == moveMapWindow) {
            moveMapWindow.hideTable()
        }
    }

    /**
     * marks the dungeon's corruption room and teleports the party there
     * */
    fun setCorruptionRoom() {
        // The target is the dungeon's corruption room, not the current room; without one nothing
        // happens.
        val room = mc.currentDungeon?.corruptionRoom ?: return
        room.setCorruption()
        MessageManager.showBigMessage(
            I18NManager.getBundle("teleported_to_corruption_message"),
            2.4f,
            MessageManager.EMessagePosition.Top
        )
        // The party is teleported there through a command, arriving from the south.
        cm.runCommands(CSetRoom(room).apply { arriveType = Room.EArriveType.ETeleport; fromDir = ModelDir.SOUTH })
    }

    fun showRoomTypeMessage(room: Room) {
        // Setting 1 maps to 4f, 2 to 3f and 3 to 1f; any other value or a missing setting gives
        // 3f.
        val speed = Settings.setting?.turnMessageSpeed?.let {
            when (it) {
                1 -> 4f
                2 -> 3f
                3 -> 1f
                else -> 3f
            }
        } ?: 3f

        // The room type is read after a 125 ms delay; types not listed show no message.
        KtxAsync.launch(handler) {
            delay(125)
            when (room.type) {
                ERoomType.CREEP -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("enemy_encounter_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.NEUTRAL_EVENT -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("neutral_party_encounter_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.HOSTILE_EVENT -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("hostile_party_encounter_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.HIRE_EVENT -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("mercenaries_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.HEALING_SHRINE -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("healing_shrine_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.SHOP -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("item_shop_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.SKILL_SHOP -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("skill_shop_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.MAGIC_SHOP -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("magic_shop_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                ERoomType.WAYPOINT -> MessageManager.showTitleMessage(
                    I18NManager.getBundle("way_point_message"),
                    speed,
                    MessageManager.EMessagePosition.Top
                )

                else -> {}
            }
        }
    }
}
