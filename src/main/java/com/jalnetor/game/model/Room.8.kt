package com.jalnetor.game.model

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.command.CSetDir
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.passivePerk.Tactician
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import java.util.LinkedList
import kotlin.math.max

class Room {
    private var bonusPlayerPositions: List<FloorModel>? = null
    private var playerPositions: MutableList<FloorModel>? = null

    @Transient
    private var view: RoomView? = null

    private val floors = ArrayMap<Int, FloorModel>()
    private val doorFloors = arrayOfNulls<FloorModel>(4)
    private val startPositions = arrayOfNulls<FloorModel>(4)
    private var fromDoorIndex = -1

    enum class EArriveType {
        EFall,
        EMoveFromDoor,
        ETeleport,
        ENoMotion
    }

    fun removePondOddity(pondList: LinkedList<FloorModel>): Boolean {
        val list = ArrayList<FloorModel>()
        var changed = false
        // Fill single-tile gaps between two pond tiles
        for (model in pondList) {
            for (i in 0 until 4) {
                val near = model.nearFloor(ModelDir.get(i), this)
                if (near != null && !pondList.contains(near)
                    && pondList.contains(near.nearFloor(ModelDir.get(i), this))
                ) {
                    list.add(near)
                    changed = true
                }
            }
        }
        pondList.addAll(list)
        list.clear()
        // Drop pond tiles flanked by non-pond floors in directions i and i + 2
        for (model in pondList) {
            for (i in 0 until 2) {
                val near = model.nearFloor(ModelDir.get(i), this)
                if (near != null && !pondList.contains(near)) {
                    val other = model.nearFloor(ModelDir.get(i + 2), this)
                    if (other != null && !pondList.contains(other)) {
                        list.add(model)
                        changed = true
                    }
                }
            }
        }
        pondList.removeAll(list)
        return changed
    }

    fun getTop(xx: Int, yy: Int): Model? {
        val index = getIndex(xx, yy)
        val first = floors[index]
        if (first != null) {
            var top: Model = first
            while (top.content != null) {
                top = top.content!!
            }
            if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Top model is $top")
            return top
        }
        return null
    }

    fun getTopTile(pos: ModelPosition): Model? {
        return getTopTile(pos.xx, pos.yy)
    }

    /**
     * This stops at the first content that is not a FloorModel, giving the highest stacked floor
     * rather than a unit or item on it.
     */
    fun getTopTile(xx: Int, yy: Int): Model? {
        val index = getIndex(xx, yy)
        val first = floors[index]
        if (first != null) {
            var top: Model = first
            while (true) {
                top = if (top.content is FloorModel) top.content!! else break
            }
            return top
        }
        return null
    }

    fun getModelNearTop(model: Model, dir: ModelDir): Model? {
        val pos = model.pos.plus(dir)
        return getTop(pos.xx, pos.yy)
    }

    fun getModelNear(model: Model, dir: ModelDir): Model? {
        val pos = model.pos.plus(dir)
        return getModel(pos)
    }

    fun getModelNear(model: Model, dir: Dir, south: Dir): Model? {
        val pos = model.pos.plus(dir.toModelDir(south))
        return getModel(pos)
    }

    fun getModelNear(mp: ModelPosition, dir: Dir, south: Dir): Model? {
        val pos = mp.plus(dir.toModelDir(south))
        return getModel(pos)
    }

    fun getTop(pos: ModelPosition): Model? {
        return getTop(pos.xx, pos.yy)
    }

    fun getTop(model: Model): Model? {
        return getTop(model.pos)
    }

    /**
     * The stack is walked up from the bottom floor. The result is null when model is that bottom
     * floor or is not in the stack.
     */
    fun getBelow(model: Model): Model? {
        var below: Model? = getBottomFloor(model.xx, model.yy)
        while (below != null) {
            if (below.content == model) {
                return below
            }
            below = below.content
        }
        return null
    }

    fun remove(model: Model?): Boolean {
        if (model == null) {
            return false
        }
        when (model) {
            is UnitModel -> {
                val floorUnder = model.floor(this)
                if (floorUnder != null) {
                    // Only a unit standing directly on the floor triggers onUnitLeave. A unit one
                    // level higher, or a device, is detached without it.
                    if (floorUnder.content == model) {
                        floorUnder.content = null
                        floorUnder.onUnitLeave(model, floorUnder, false)
                    } else if (floorUnder.content?.content == model) {
                        floorUnder.content?.content = null
                    } else if (floorUnder.deviceOnFloor == model) {
                        removeDevice(model)
                    }
                } else {
                    return false
                }
            }

            is ItemModel -> {
                val onFloor = get(model.xx, model.yy)
                if (onFloor != null) {
                    if (onFloor.itemSlot.itemModel == model) {
                        onFloor.itemSlot.removeItem()
                    }
                } else {
                    return false
                }
            }

            is FloorModel -> {
                // Floors are matched by identity, not equality.
                floors.removeValue(model, true)
                return false
            }

            else -> {
                return false
            }
        }
        return true
    }

    fun remove(xx: Int, yy: Int, z: Float): Boolean {
        val model = getModel(xx, yy, z)
        if (model != null) {
            return remove(model)
        }
        return false
    }

    fun setDoor(dirIndex: Int, floor: FloorModel, destCoord: Coord?, doorType: DoorDevice.EDoorType) {
        // The start position is the floor one step from the door in the door floor's own
        // direction. The cast throws if that tile is missing or is not a FloorModel.
        val model = get(floor.pos.plus(floor.modelDir)) as FloorModel
        startPositions[dirIndex] = model
        doorFloors[dirIndex] = floor
        floor.setDoorDevice(this, model, destCoord, doorType)
    }

    fun setStartPositions(dirIndex: Int, party: Party?) {
        if (party != null) {
            val size = party.members.size
            val door = startPositions.getOrNull(dirIndex)
            // Without a recorded door floor, the start floor itself is used as the origin for
            // bonus positions.
            val doorFloor = doorFloors.getOrNull(dirIndex) ?: door
            if (door != null && doorFloor != null) {
                // At least 8 positions are reserved even for a smaller party, spreading inward,
                // opposite the door direction.
                this.playerPositions = getStartPositions(door, ModelDir.get(dirIndex).opposite(), max(8, size))
                val tactician = party.leader?.perks?.firstOrNull { it is Tactician }
                if (tactician != null) {
                    val bonusStartPositions =
                        getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(dirIndex), 3)
                    if (bonusStartPositions != null) {
                        playerPositions?.addAll(bonusStartPositions)
                    }
                }
                // Bonus positions stored by addBonusPositions are appended again here, after any
                // Tactician ones.
                val bonusPlayerPositions = this.bonusPlayerPositions
                if (bonusPlayerPositions != null) {
                    playerPositions?.addAll(bonusPlayerPositions)
                }
            } else if (dirIndex >= 0) {
                this.playerPositions =
                    getFloors(ModelDir.get(dirIndex), max(8, party.members.size), party = party).toMutableList()
            }
        }
    }

    fun addBonusPositions(party: Party): Boolean {
        val fromDoorIndex = this.fromDoorIndex
        if (fromDoorIndex >= 0) {
            val door = startPositions.getOrNull(fromDoorIndex)
            val doorFloor = doorFloors.getOrNull(fromDoorIndex) ?: door
            if (door != null && doorFloor != null) {
                val bonusStartPositions =
                    getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(fromDoorIndex), 3)
                if (bonusStartPositions != null) {
                    // They are kept so that a later setStartPositions call adds them again.
                    bonusPlayerPositions = bonusStartPositions
                    playerPositions?.addAll(bonusStartPositions)
                    return true
                }
            }
        }
        return false
    }

    fun getBonusPositions(party: Party): List<FloorModel>? {
        val fromDoorIndex = this.fromDoorIndex
        if (fromDoorIndex >= 0) {
            val door = startPositions.getOrNull(fromDoorIndex)
            val doorFloor = doorFloors.getOrNull(fromDoorIndex) ?: door
            if (door != null && doorFloor != null) {
                return getBonusStartPositions(playerPositions!!, doorFloor, ModelDir.get(fromDoorIndex), 3)
            }
        }
        return null
    }

    fun setPlayerParty(
        party: Party?,
        dirIndex: Int,
        arriveType: EArriveType = EArriveType.EMoveFromDoor,
        skipMotion: Boolean = false
    ) {
        if (party == null) return

        // Get Door, player want to arrive
        var door = startPositions.getOrNull(dirIndex)
        val doorFloor = doorFloors.getOrNull(dirIndex)
        val dir = ModelDir.get(dirIndex)

        val opposite = dir.opposite()

        this.playerPositions =
            if (door != null) {
                getStartPositions(door, dir.opposite(), max(8, party.members.size))
            } else {
                getFloors(dir, max(8, party.members.size), party = party).toMutableList()
            }

        // Party members left on these floors are cleared first; otherwise their own old tiles
        // would count as occupied and be skipped below.
        playerPositions?.forEach { floor ->
            val deviceOnFloor = floor.deviceOnFloor
            if (deviceOnFloor != null && deviceOnFloor !is DoorDevice) {
                // Devices other than doors are removed from the start positions
                deviceOnFloor.removeFromRoom()
                deviceOnFloor.setOnRoom(false)
                deviceOnFloor.matchView()
            }
            if (party.members.contains(floor.content)) {
                floor.content = null
            }
        }

        var reassignment: ArrayList<UnitModel>? = null
        var cnt = 0
        for (idx in 0 until party.members.size) {
            val member = party.get(idx)
            // Next start position that is not occupied
            var next: FloorModel?
            do {
                next = playerPositions?.getOrNull(cnt)
                cnt++
            } while (next?.content != null)
            val floor = next
            if (floor != null) {
                if (member != null) {
                    // A NOTACTIVE or DEAD member still uses up a start position, since cnt has
                    // already moved past it, but is never placed on it.
                    if (member.state == EUnitState.NOTACTIVE) {
                        if (member.onRoom) {
                            member.setOnRoom(false)
                            member.matchView()
                        }
                    } else if (member.state != EUnitState.DEAD) {
                        member.setOnRoom(true)
                        if (arriveType == EArriveType.EMoveFromDoor && doorFloor != null
                            && member.moveAbility != null
                        ) {
                            // The unit is first put on the door tile at that tile's height, so the
                            // move range is computed from the doorway.
                            val position = ModelPosition()
                            position.xx = doorFloor.xx
                            position.yy = doorFloor.yy
                            position.zz = Height(doorFloor.modelHeight)
                            member.pos = position
                            val view = (member.view as? UnitView)
                            view?.also { uView ->
                                this.view?.addActor(uView)
                                uView.setShadowAndRipple()
                                uView.match()
                            }
                            val nodeList =
                                TargetComputer.computeRoomBatchRange(member, member.moveAbility!!)
                            val node = if (!skipMotion) {
                                nodeList.firstOrNull { it.model.coord == floor.coord }
                            } else {
                                null
                            }
                            // A walk-in only happens when the target floor is within the computed
                            // move range and skipMotion is off; otherwise the unit is placed
                            // directly, facing into the room.
                            if (node != null) {
                                // Walk in from the door instead of being placed directly
                                (member.view as? UnitView)?.setVisible(false)
                                val td = TargetData(member.moveAbility!!)
                                td.caster = member
                                td.rangeList = nodeList
                                val newNode = ModelNode(floor)
                                newNode.target = true
                                td.targetList = mutableListOf(newNode)
                                td.primaryTarget = floor
                                val afterList = ArrayList<Command>()
                                // The unit turns to face away from the door once the queued move
                                // has run.
                                afterList.add(CSetDir(member, opposite))

                                td.afterCommands = afterList
                                Global.cm.addTargetData(td)
                            } else {
                                member.modelDir = opposite
                                setUnit(member, floor)
                                (member.view as? UnitView)?.also { uView ->
                                    this.view?.addActor(uView)
                                    uView.match()
                                }
                            }
                        } else {
                            member.modelDir = opposite
                            setUnit(member, floor)
                            val view = (member.view as? UnitView)
                            view?.also { uView ->
                                this.view?.addActor(uView)
                                uView.match()
                                if (!skipMotion && arriveType == EArriveType.EFall) {
                                    uView.addAction(uView.fallFromSkyAction())
                                }
                            }
                        }
                    }
                }
                if (party.members.size <= 1) {
                    Global.cm.afterCommandQueue.add(CWait(0.2f))
                }
                if (Settings.setting?.toggleFastExploration == true
                    && Global.mc.metaState == Environment.EMetaState.Inspection
                ) {
                    Global.cm.fastFoward()
                }

                // This runs once per placed member, so each member's queued walk-in is started
                // before the next member is handled.
                Global.cm.runTargetData()

            } else {
                // No start position left: the remaining members are placed elsewhere
                reassignment = ArrayList()
                for (restIdx in idx until party.members.size) {
                    reassignment.add(party.members.get(restIdx))
                }
                break
            }
        }
        if (reassignment != null) {
            if (door == null) {
                // Without a door on the arrival side, the leftover members gather around door 0's
                // start floor, or a random empty floor if there is none.
                door = startPositions.getOrNull(0) ?: getRndEmptyFloor()
            }

            val freeFloors = getEmptyFloorsFromExcept(
                door,
                reassignment.size,
                true,
                true,
                playerPositions
            ) ?: throw Exception("Something's wrong when setting player Party. No Empty Floor")
            reassignment.forEachIndexed { idx, member ->
                setUnit(member, freeFloors.get(idx))
                (member.view as? UnitView)?.also { uView ->
                    this.view?.addActor(uView)
                    uView.match()
                }
            }
        }
    }
}
