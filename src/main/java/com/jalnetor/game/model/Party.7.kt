package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.add
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.quest.BattleCondition
import com.jalnetor.game.quest.QuestNode
import kotlin.collections.ArrayDeque

class Party(
    private val members: SnapshotArray<UnitModel>,
    val inventory: PartyInventory,
    private val aic: AIController
) : Model() {


    private var leader: UnitModel? = null


    private var quest: QuestNode? = null

    var winLoseCondition: BattleCondition.WinLoseCondition? = null


    var partyType = EPartyType.Neutral

    var partyState: EPartyState
    var teamIndex = 0

    enum class EPartyType {
        Player,
        Creep,
        Neutral, Hostile, InAnimate, Boss, Corruption, SkirmishEnemy
    }

    enum class EPartyState {
        Normal, Defeated, Surrendered, Lose, Win
    }

    init {
        partyState = EPartyState.Normal
    }

    fun areAllMembersDied(countRevive: Boolean = false): Boolean {
        members.forEach {
            // With countRevive, a dead member who can revive next turn still counts as alive.
            if (!it.isDead() || (countRevive && it.isRevivableOnTheNextTurn())) return false
        }
        return true
    }

    fun removeQuestAndSetDefeatedIfAllDead(): Boolean {
        return areAllMembersDied(true).also { allDead ->
            if (allDead) {
                partyState = EPartyState.Defeated
                if (quest != null) quest!!.removeQuest()
            }
        }
    }

    // Ölü liderin cesedi odada değilse grup yenilmiş sayılır; aksi halde tüm üyelerin ölmesi gerekir
    fun isPlayerPartyAnnihilated(): Boolean {
        leader?.let {
            if (it.state == EUnitState.DEAD) {
                // A null corpse counts as still in the room. Only a corpse whose onRoom is false
                // defeats the party at once. Otherwise every member must be dead and not revivable
                // next turn.
                if (it.corpse?.onRoom != false
                    && !removeQuestAndSetDefeatedIfAllDead()
                ) {
                    return false
                }
                partyState = EPartyState.Defeated
                return true
            }
            return false
        }
        return removeQuestAndSetDefeatedIfAllDead()
    }

    // Kaybetme koşulu sağlandıysa true döner; setState ile durumu Lose yapar,
    // removeFromRoom ile üyeleri efekt göstermeden odadan çıkarır
    fun checkLost(removeFromRoom: Boolean = true, setState: Boolean = false): Boolean {
        // Once the state is Lose, the condition is not checked again and members are not removed a
        // second time.
        if (partyState == EPartyState.Lose) return true
        winLoseCondition?.loseCondition?.let {
            if (winLoseCondition?.checkCondition(it) == true) {
                if (setState) partyState = EPartyState.Lose
                if (removeFromRoom) removeMembersFromRoom(showEffect = false)
                return true
            } else return false
        }
        return false
    }

    fun checkSurrenderCondition(): Boolean {
        winLoseCondition?.surrenderCondition?.let {
            if (winLoseCondition?.checkCondition(it) == true) {
                partyState = EPartyState.Surrendered
                return true
            } else return false
        }
        return false
    }

    fun removeSurrenderCondition() {
        winLoseCondition?.surrenderCondition = null
    }

    fun getSurrenderResultInfo(): String? {
        winLoseCondition?.let {
            return if (it.surrenderCondition != null) it.surrenderResultInfo else null
        }
        return null
    }

    fun surrender() {
        // The surrender result is applied before winLoseCondition is cleared.
        winLoseCondition?.giveResult(winLoseCondition!!.surrenderResult)
        // A negative teamIndex means no team, so team arrays are left untouched.
        if (teamIndex >= 0) {
            Global.mc.env.teamArray?.getOrNull(teamIndex)?.let {
                //takım içinden çıkartma
                it.forEach { party ->
                    if (party != null) {
                        party.setHostile(false)
                    }
                }
                // Every party in the team, this one included, stops being hostile before this
                // party leaves the team.
                it.remove(this)
            }
        }
        winLoseCondition = null

        // Only living members are deactivated. Dead members keep their state.
        removeMembersTemporally()
    }

    fun win() {
        winLoseCondition?.let {
            it.giveResult(it.winResult)
            winLoseCondition = null
        }
    }

    fun lose() {
        winLoseCondition?.let {
            it.giveResult(it.loseResult)
            winLoseCondition = null
        }
    }

    fun defeat() {
        partyState = EPartyState.Defeated
    }

    fun removeMembersFromRoom(showLeaving: Boolean = false, room: Room? = Global.mc.currentRoom, showEffect: Boolean = true) {
        members.forEach {
            if (showLeaving) {
                it.findExitAndLeaveRoom(room)
            } else {
                it.removeFromRoom(room)
                // The effect plays only when the removal happens in the current room.
                if (room == Global.mc.currentRoom && showEffect) {
                    //hit effect
                    Global.cm.runCommand(CShowEffect("dark_hit", it, null, Vector3(0f, 0f, 15f), 0f).also { cmd ->
                        cmd.setLight(80f, "P")
                        cmd.soundName = "dark_magic.wav"
                    })
                }
                it.onRoom = false
                it.matchView()
            }
        }
        // Quests are removed on both paths, including when members walk out.
        removeQuests()
    }

    fun removeMembersTemporally() {
        members.forEach {
            if (!it.isDead()) {
                it.setNotActive()
                it.matchView()
            }
        }
    }

    fun setDone() {
        members.forEach {
            if (it.state == EUnitState.ACTIVE) {
                it.state = EUnitState.DONE
            }
        }
    }

    /**
     * Members outside the room never keep the party from being done.
     */
    fun isDone(): Boolean = members.none { it.onRoom && it.state == EUnitState.ACTIVE }

    fun getActiveUnit(): UnitModel? {
        return members.find { it.state == EUnitState.ACTIVE }
    }

    fun getAUnit(): UnitModel? {
        return members.find { it.isInventoryOpenable() }
    }

    fun getPrimaryUnit(aliveOnly: Boolean = true): UnitModel? {
        leader?.let {
            // When a leader is set, the result is the leader or null. Other members are never used
            // as a fallback.
            return if (aliveOnly && it.ignoreState()) {
                null
            } else it
        }
        return members.find { !(aliveOnly && it.ignoreState()) }
    }

    fun constructViews() {
        members.forEach {
            Global.vc.createView(it)
        }
        inventory.createViews()
    }

    fun updateUI() {
        if (InputManager.inGame) {
            Global.hud?.updateResources()
            if (this == Global.mc.playerParty) Global.hud?.updatePartyPanelPosition()
        }
    }


    override fun addPerk(perk: Perk?, log: Boolean): Boolean {
        // Only perks that target the party are accepted.
        if (perk?.targetType == Perk.ETargetType.EPartyTarget) return super.addPerk(perk, log)
        return false
    }

    fun setEnemyFormation(room: Room, doorFloor: Model, startDir: ModelDir, partiesExist: List<Party>? = null, matchView: Boolean = false) {
        if (members.size > 0) {
            // Only CHAR members are taken out of the room and placed again. Other unit types keep
            // their places.
            var enemyCharMembers = members.filter { it.unitType == EUnitType.CHAR }.toMutableList()
            enemyCharMembers.forEach {
                it.removeFromRoom()
                it.onRoom = false
                if (matchView) {
                    it.matchView()
                }
            }

            val leaderEnemy = leader

            // Preset positions are filled first. Members still in the list go to random or far
            // placement. The leader is passed on only if it is not yet in the room.
            setEnemiesOnPreDeterminedPosition(room, doorFloor, startDir, enemyCharMembers, leaderEnemy)
            // Set Random

            if (partyType == EPartyType.Creep) {
                setEnemiesRandomly(
                    room, doorFloor, startDir, enemyCharMembers,
                    if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, matchView
                )
            } else {
                // Random placement is the fallback when far placement returns false.
                if (!setEnemiesFarFromAllies(
                        room, doorFloor, startDir, enemyCharMembers,
                        if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, partiesExist
                    )
                ) {
                    setEnemiesRandomly(
                        room, doorFloor, startDir, enemyCharMembers,
                        if (leaderEnemy != null && !leaderEnemy.onRoom) leaderEnemy else null, matchView
                    )
                }
            }

            if (matchView) {
                members.forEach {
                    if (it.unitType == EUnitType.CHAR) it.matchView()
                }
            }
        }

        val defendingDoor = room.defendingDoorIndex
        if (defendingDoor != null) {
            val enterDoor = startDir.v
            // Entering through another door turns Defensive members Neutral. Entering through the
            // defended door makes every member Defensive.
            if (enterDoor != defendingDoor) {
                aic.setPartyStrategy(AIController.EPartyStrategy.None)
                members.forEach {
                    if (it.strategy == EStrategy.Defensive) {
                        it.strategy = EStrategy.Neutral
                        it.defaultStrategy = EStrategy.Neutral
                    }
                }
            } else {
                aic.setPartyStrategy(AIController.EPartyStrategy.None)
                members.forEach {
                    it.strategy = EStrategy.Defensive
                    it.defaultStrategy = EStrategy.Defensive
                }
            }
        }
    }

    // Oyuncu grubuna 3 kareden yakın düşmanlar kapıdan uzak boş karelere taşınır, yer kalmazsa gruptan çıkarılır
    fun changeEnemyPositionNearPlayers(room: Room, doorFloor: Model) {
        Global.mc.playerParty?.members?.let { playerMembers ->
            var possibleEmptySteps = room.getEmptyFloors(true).filter {
                // Only floors whose dist1 from the entry door is greater than 5 are candidates.
                it.dist1(doorFloor) > 5 // 5 kare uzaklıktakileri getir
            }.toMutableList()
            possibleEmptySteps.shuffle(Randomizer.static)

            // begin() returns a snapshot, so removeValue inside the loop does not disturb the
            // iteration. end() must follow.
            members.begin().forEach { enemy ->
                if (enemy != null && enemy.unitType == EUnitType.CHAR) {
                    // Up to 11 tries per enemy. Each try takes the next shuffled tile, so a tile
                    // is never offered twice. If no tile is left, or the popped tile is no longer
                    // empty, the enemy is removed from this party and from the room.
                    repeat(11) {
                        val minTile = playerMembers.minValue { player -> player.dist1(enemy).toFloat() }
                        if (minTile != null && minTile <= 3f) {
                            if (possibleEmptySteps.isNotEmpty()) {
                                var newTile = possibleEmptySteps.first()
                                possibleEmptySteps.remove(newTile)
                                if (newTile.isEmpty()) {
                                    room.setUnit(enemy, newTile)
                                    return@repeat
                                }
                            }
                            members.removeValue(enemy, true)
                            enemy.removeFromRoom()
                        } else {
                            // Once the nearest player is more than 3 away (or there are no
                            // players), this enemy stays put and the loop moves on to the next
                            // one.
                            return@forEach
                        }
                    }
                }
            }
            members.end()
        }

    }


    fun setEnemiesOnPreDeterminedPosition(
        room: Room,
        doorFloor: Model,
        startDir: ModelDir,
        enemies: MutableList<UnitModel>,
        leader: UnitModel?
    ) {
        if (members.size > 0) {
            var areLeaderPositioned = false

            // Position tables are indexed by the opposite of the entry direction.
            val enemyLeaderPosition = room.leaderEnemyPositions[startDir.opposite().ordinal]
            enemyLeaderPosition?.let {
                if (leader != null) {
                    if (it.isEmpty()) {
                        room.setUnit(leader, it)
                        enemies.remove(leader)
                        areLeaderPositioned = true
                    }
                }
            }


            // The leader is left out of both queues only when it was already placed.
            var rangedMembers = ArrayDeque(members.filter {
                if (!areLeaderPositioned || it != leader) {
                    it.unitClass?.ai == EAIType.RANGED || it.unitClass?.ai == EAIType.ASSIST
                } else {
                    false
                }
            })

            var nonRangedMembers = ArrayDeque(members.filter {
                if (!areLeaderPositioned || it != leader) {
                    !(it.unitClass?.ai == EAIType.RANGED || it.unitClass?.ai == EAIType.ASSIST)
                } else {
                    false
                }
            })


            val possibleRanged = room.rangedEnemyPositions[startDir.opposite().ordinal]
            val possibleMelee = room.meleeEnemyPositions[startDir.opposite().ordinal]


            // Önce kendi pozisyonlarına, kalanlar tüm boş pozisyonlara yerleştirilir
            assignEnemies(room, enemies, possibleRanged, rangedMembers)
            assignEnemies(room, enemies, possibleMelee, nonRangedMembers)
            // Members left over from either pass, ranged first, then compete for all ranged and
            // melee positions.
            rangedMembers.addAll(nonRangedMembers)

            assignEnemies(room, enemies, possibleRanged.add(possibleMelee), rangedMembers)

        }
    }

    // Boş pozisyonlara kuyruğun başındaki üye sırayla yerleştirilir
    private fun assignEnemies(
        room: Room,
        enemies: MutableList<UnitModel>,
        possiblePositions: Collection<FloorModel>?,
        unassignedMembers: ArrayDeque<UnitModel>
    ) {
        // An occupied position keeps the same head member for the next position. The loop stops at
        // the first position once the queue is empty.
        var focusedEnemy: UnitModel? = null
        var m: UnitModel? = null
        possiblePositions?.forEach {
            if (focusedEnemy == null) {
                m = unassignedMembers.firstOrNull()
            }
            m?.let { pe ->
                if (it.isEmpty()) {
                    room.setUnit(pe, it)

                    enemies.remove(pe)
                    unassignedMembers.removeFirstOrNull()

                    focusedEnemy = null
                } else {
                    focusedEnemy = pe
                }
            } ?: return
        }
    }


}
