/*
 * A door device sits on a floor tile (its owner) and moves the player's party to another room when
 * their controlled unit steps onto it. It can also block that tile: closeDoor places an
 * indestructible door model there, and hidden-room doors put an obstacle back on the tile when
 * opened. onUnitArrived reacts by meta state: in battle it asks for retreat confirmation, and
 * otherwise it changes room at once through setRoom, which queues a room-change command. Every
 * destination lookup goes through getRoomToMove, which subclasses override.
 */
package com.jalnetor.game.model.devices

import com.jalnetor.game.Global
import com.jalnetor.game.Global.cm
import com.jalnetor.game.Global.gsm
import com.jalnetor.game.Global.mc
import com.jalnetor.game.StateMachine.GameOverState
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.NextRoomIndicator
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CRemoveRoomPerkAndSetRoom
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.collections.set

open class DoorDevice : DeviceModel() {
    var doorClosed = false
    var roomToGo: Room? = null
    /**
     * Dungeon coordinate of the destination; when set it takes precedence over roomToGo and also
     * drives the next-room icon and the corruption check.
     */
    var toMove: Coord? = null
    /**
     * When true, openDoor leaves the hidden-room obstacle on the tile instead of an empty floor.
     */
    var doorToHiddenRoom = false
    var doorType: EDoorType? = null
    var obstacleModel: UnitModel? = null
    override var hazardLevel = EHazardLevel.NoThreat
    lateinit var doorModel: UnitModel

    init {
        // Indestructible obstacle with no blob shadow, facing the same way as the device;
        // closeDoor puts it on the owner tile.
        doorModel = UnitModel().apply {
            animNames[EAnim.IDLE] = "ruin_obstacle"
            vuSnowName = "ruin_obstacle_snow"
            unitType = EUnitType.OBS_INDEST
            modelDir = this@DoorDevice.modelDir
            haveBlobShadow = false
        }
        // createObstacle may return null, in which case setObstacle does nothing.
        obstacleModel = UnitGenerator.createObstacle("hidden_room_obstacle", 1)?.apply {
            modelDir = this@DoorDevice.modelDir
        }
        name = "door"
        modelHeight = Height(0f)
        iconType = PathComputer.EIconType.Door
    }

    fun closeDoor(room: Room) {
        doorClosed = true
        // closeDoor requires the device to have an owner tile.
        doorModel.modelDir = owner!!.modelDir
        owner?.apply {
            // If the door is already there, nothing more happens. A hidden obstacle is replaced.
            // Any other unit is moved to the nearest empty slot searched from the tile one step
            // along the owner's direction. If that tile or slot is missing, the method returns
            // with doorClosed already true and the tile unchanged.
            when (val model = content) {
                null -> {}
                doorModel -> return
                obstacleModel -> content = null
                else -> {
                    room.get(coord.plus(modelDir))?.let { floor ->
                        room.getEmptySlotFloorFrom(floor.xx, floor.yy, null)?.let {
                            room.setUnit(model, it, false)
                            model.matchView()
                        } ?: return
                    } ?: return
                }
            }
            // Placing the door hides the device icon so the exit no longer shows as usable.
            setModelNoActivate(doorModel, room)
            this@DoorDevice.iconVisible = false
            doorModel.matchView()
            this@DoorDevice.matchView()
        }
    }

    fun openDoor(room: Room) {
        doorClosed = false
        // Only the door model is cleared; another unit standing on the tile stays.
        if (owner?.content == doorModel) {
            owner?.content = null
            iconVisible = true
            doorModel.onRoom = false
            doorModel.matchView()
        }
        // Hidden-room doors are blocked again right after opening, until their obstacle is dead.
        if (doorToHiddenRoom) {
            setObstacle(room)
        }
        matchView()
    }

    open fun getRoomToMove(): Room? {
        // If toMove is set but the dungeon has no room there, null is returned without falling
        // back to roomToGo.
        toMove?.let { return mc.currentDungeon?.get(it) }
        return roomToGo
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        val room = getRoomToMove()
        unit.apply {
            // Arrivals of the door model itself, placed by closeDoor, are ignored.
            if (this != doorModel) {
                super.onUnitArrived(unit, floor, floorFrom, undo)
                val unitModel = this as? UnitModel
                if (!undo) {
                    // Reactions below apply only when the arriving unit is the caster of the
                    // current targeted ability, so units pushed onto the door trigger nothing.
                    val caster = cm.currentTargetData?.caster
                    val ability = cm.currentTargetData?.ability
                    when (unitModel?.party) {
                        mc.playerParty -> {
                            if (unitModel?.controlled == EControlled.PLAYER && room != null) {
                                val currentRoom = mc.currentRoom
                                // Undo history is cleared before confirming a retreat or changing
                                // room.
                                cm.clearUndoData()
                                when (mc.metaState) {
                                    Environment.EMetaState.Battle -> {
                                        // In battle the retreat runs only from the confirm
                                        // callback; a warning is appended when the target room is
                                        // corrupted until next turn.
                                        val isCorruption = isCorruptedUntilNextTurn()
                                        if (caster == unitModel) {
                                            Windows.confirmWindow.setAndOpenWindow(
                                                bundle("retrait_unit"),
                                                bundle("retrait_unit_desc") + if (isCorruption) ("\n\n" + bundle("confirm_move_to_corrupted_room2")) else "",
                                                { retrait(currentRoom, unitModel, this@DoorDevice, floor) },
                                                null)
                                        }
                                    }
                                    else -> {
                                        // Outside battle, a dead leader ends the game instead of
                                        // changing room.
                                        if (mc.playerParty?.leader?.state == EUnitState.DEAD) {
                                            mc.playerParty?.leader?.corpse?.removeFromRoom()
                                            mc.playerParty?.leader?.corpse?.matchView()
                                            gsm?.currentState = GameOverState
                                        } else {
                                            setRoom(floor)
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            if (caster == unitModel) {
                                if (ability?.info?.abilityType == EAbilityType.Move) {
                                    // A panicked non-leader that moved itself onto the door leaves
                                    // the current room.
                                    if (unitModel?.isPanicked() == true) {
                                        if (unitModel.party?.leader != unitModel) {
                                            unitModel.leaveRoom(mc.currentRoom)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    open fun setRoom(floor: FloorModel) {
        val room = getRoomToMove()
        room?.let {
            // Battle party state is cleared and temporary members restored before the room change
            // is queued.
            BattleManager.clearPartyStateAndTeamArray()
            mc.playerParty?.restoreTemporalBattleMembers()
            // The door floor's direction is passed to the command, which runs at once through
            // runCommands.
            cm.afterCommandQueue.add(CRemoveRoomPerkAndSetRoom(it).apply { fromDir = floor.modelDir })
            cm.runCommands()
        }
    }

    override fun matchView() {
        super.matchView()
        view?.let { view ->
            if (view is UnitView) {
                toMove?.let { target ->
                    mc.currentDungeon?.get(target).let {
                        view.icon?.apply { (this as? NextRoomIndicator)?.setRoomType(it, this@DoorDevice.pos) }
                    }
                }
            }
        }
    }

    fun getNextRoomInfo(): String {
        val room = getRoomToMove()
        // For a room type shown as "Crypt" with desc "Dark." and no corruption text, this returns
        // "\n\n*Crypt\nDark."; non-empty corruption text follows after another blank line.
        return (room?.type?.let { "\n\n*" + it.nameToShow + "\n" + it.desc } ?: "") + room?.getCorruptionInfoString()
            ?.takeIf { it != "" }?.let { "\n\n$it" }.orEmpty()
    }

    fun isCorruptedUntilNextTurn(): Boolean =
        toMove?.let { mc.currentDungeon?.get(it)?.isCorruptedUntilNextTurn() } ?: false

    // Takes the unit out of the battle; once the party counts as gone, it retreats through this door.
    private fun retrait(room: Room?, unitModel: UnitModel?, device: DoorDevice, floor: FloorModel) {
        room?.remove(unitModel)
        unitModel?.setNotActive()
        unitModel?.matchView()
        // Other doors are closed so every later retreat in this room goes through this door.
        room?.closeDoorsExcept(device)
        room?.retreatDoorFloor = device.floor()
        // Until checkDefeated reports true, a retreat only removes that unit; the call that makes
        // it true clears the area, resets party state and changes room.
        if (mc.playerParty?.checkDefeated() == true) {
            room?.clearArea()
            Global.removeTurnPerks()
            mc.playerParty?.partyState = Party.EPartyState.Normal
            mc.playerParty?.onRetreat()
            device.setRoom(floor)
        }
    }

    fun setObstacle(room: Room) {
        owner?.apply {
            obstacleModel?.let { obs ->
                if (!obs.isDead) {
                    setModelNoActivate(obs, room)
                    this@DoorDevice.iconVisible = false
                    obs.matchView()
                    this@DoorDevice.matchView()
                }
            }
        }
    }

    enum class EDoorType {
        NextRoom,
        WayPoint,
        NextDungeon,
        Hidden,
        Reinforce,
    }
}
