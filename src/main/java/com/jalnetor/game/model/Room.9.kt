package com.jalnetor.game.model

import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.model.devices.NextDungeonDoor
import com.jalnetor.game.model.items.ItemModel
import java.util.Collections

class Room {
  var fromDoorIndex = -1

  val startPositions: Array<FloorModel> = arrayOf()

  val doorFloors: Array<FloorModel?> = arrayOf()

  var playerPositions: List<FloorModel>? = null

  var parties = ArrayList<Party>()

  var roomDir = ModelDir.SOUTH

  var defendingDoorIndex: Int? = null

  fun resetUnitsToPlayerPositions() {

    playerPositions?.let { playerPos ->
      val freeMidPositions = playerPos.filter { it.content == null }.distinct()
      // Active units already on a player position stay where they are.
      val otherPositions = playerPos.filter { it.content != null && (it.content as? UnitModel)?.state != EUnitState.NOTACTIVE }.map { it.content }

      if (freeMidPositions.isNotEmpty()) {
        val pc = Global.mc.playerParty
        // Only placed units consume a free position
        var index = 0
        pc?.members?.forEach { unit ->
          if (index < freeMidPositions.size && unit.state != EUnitState.NOTACTIVE && !otherPositions.contains(unit)) {
            setUnit(unit, freeMidPositions[index])
            unit.modelDir = ModelDir.get(fromDoorIndex).opposite()
            unit.matchView()
            index++
          }
        }
      }
    }
  }

  fun setRoomParties(init: Boolean = false, matchView: Boolean = true) {
    var counter : MutableList<Party> = arrayListOf()
    var index = fromDoorIndex
    // With no entry door, the start position for the south side is used.
    if (index < 0) index = ModelDir.SOUTH.v
    val startPos = startPositions.getOrNull(index)
    // Skips inanimate and wiped-out parties. Outside init, a party is skipped if its quest or its
    // own flag forbids rearranging.
    parties.filter { it.partyType != Party.EPartyType.InAnimate && it.areAllMembersDied() == false && (init || (it.quest?.rearrangeUnitPositions != false && it.rearrangePosition)) }.forEach { party ->
      if (party.partyType != Party.EPartyType.Player && party.partyType != Party.EPartyType.SkirmishEnemy) {
        startPos?.let {
          // By default the party faces away from the side the player entered.
          var dir = ModelDir.get(index).opposite()

          defendingDoorIndex?.let {
            if (party.defender == true) {
              dir = ModelDir.get(it)
            } else {
              party.preferredDoorDir?.let {

                // The preferred door is relative to the room, so it is turned by roomDir's offset
                // from NORTH.
                dir = ModelDir.get((roomDir.v + 4 - ModelDir.NORTH.v + it.v) % 4)
              } ?: run {

                // Without a preference, the door after the defended one is used.
                dir = ModelDir.get((defendingDoorIndex!! + 1) % 4)
              }
            }
          }
          if (Global.gameMode != Environment.EGameMode.Tutorial)
            // Each call gets the parties placed so far. Tutorial mode keeps positions but still
            // sets facing.
            party.setEnemyFormation(this, startPos, dir, counter, matchView)
          val pdir = dir.opposite()
          party.members.forEach {
            // Only CHAR members turn, and they face back along dir.
            if (it.unitType == EUnitType.CHAR) {
              it.modelDir = pdir
            }
            if (matchView) it.matchView()

          }

          counter.add(party)
        }
      }
    }
  }

  protected val floors: ArrayMap<Int, FloorModel> = ArrayMap()

  fun getDirCoord(index: Int): Coord {
    // Offsets for the eight neighbours, counterclockwise from east, with diagonals at odd indexes.
    // Index 1 is east plus north, so the part with index 1 goes one step diagonally from the unit.
    // Negative indexes give a negative remainder and fall to the east default.
    return when (index % 8) {
      0 -> ModelDir.EAST.toCoord()
      1 -> ModelDir.EAST.toCoord() + ModelDir.NORTH.toCoord()
      2 -> ModelDir.NORTH.toCoord()
      3 -> ModelDir.NORTH.toCoord() + ModelDir.WEST.toCoord()
      4 -> ModelDir.WEST.toCoord()
      5 -> ModelDir.WEST.toCoord() + ModelDir.SOUTH.toCoord()
      6 -> ModelDir.SOUTH.toCoord()
      7 -> ModelDir.SOUTH.toCoord() + ModelDir.EAST.toCoord()
      else -> ModelDir.EAST.toCoord()
    }
  }

  fun set(model: Model?, floor: FloorModel?) {
    if (model is DeviceModel) setDevice(model, floor)
    else if (model is UnitModel) setUnit(model, floor)
  }

  fun setUnit(model: Model?, floor: FloorModel?, undo : Boolean = false): Boolean {
    if (model != null && floor != null && !floor.isPit && floor.content != model) {
      val from = model.floor(this)
      remove(model)
      model.onRoom = true
      model.pos.xx = floor.pos.xx
      model.pos.yy = floor.pos.yy
      model.pos.zz = Height(floor.topHeight)
      if (floor.content == null) {
        floor.content = model
        floor.content?.computeTopHeight()

        // onUnitLeave runs only on a real move from another floor, not on first placement.
        if (from != floor && from != null) from.onUnitLeave(model, from, undo)
        floor.onUnitArrived(model, floor, from, undo)
        model.positionChanged(from, floor, this)
        (model as? UnitModel)?.parts?.forEachIndexed { index, it ->
          val part = it
          get(floor.coord + getDirCoord(index))?.let {
            if (part is DeviceModel) {
              if (it.deviceOnFloor == null) setDevice(part, it)
            } else if (part != null) {
              if (it.content == null) setUnit(part, it)
            }
          }
        }

        return true
      }
    }
    return false
  }

  /**
   * Same move as setUnit, but with no leave or arrive callbacks and no part placement.
   * positionChanged is skipped on undo.
   */
  fun setUnitNoActivate(model: Model, floor: FloorModel, undo : Boolean = false): Boolean {
    if (!floor.isPit && floor.content != model) {
      val from = model.floor(this)
      remove(model)
      model.onRoom = true
      model.pos.xx = floor.pos.xx
      model.pos.yy = floor.pos.yy
      model.pos.zz = Height(floor.topHeight)
      if (floor.content == null) {
        floor.content = model
        floor.content?.computeTopHeight()
        if (!undo) model.positionChanged(from, floor)
        return true
      }
    }
    return false
  }

  fun setUnit(model: Model?, xx: Int, yy: Int, undo : Boolean = false): Boolean {
    get(xx, yy)?.let {
      return if (!it.isPit) setUnit(model, it, undo) else false
    }
    return false
  }

  fun setItem(model: ItemModel?, floor: FloorModel?): Boolean {
    if (floor != null && model != null && !floor.isPit) {
      model.onRoom = true
      floor.itemSlot.itemModel = model
      return true
    }
    return false
  }

  fun setItem(model: ItemModel?, xx: Int, yy: Int): Boolean {
    return setItem(model, get(xx, yy))
  }

  fun setItem(itemSlot: Slot, floor: FloorModel): Boolean {
    if (!floor.isPit) {
      floor.itemSlot.exchangeItem(itemSlot)
      return true
    }
    return false
  }

  fun setItem(model: ItemModel, slotAfter: Slot): Boolean {
    // Only pit floors refuse the item; slots with other owners always accept it.
    if (slotAfter.owner is FloorModel && (slotAfter.owner as FloorModel).isPit) return false
    model.onRoom = true
    slotAfter.itemModel = model
    return true
  }

  fun setItem(slotBefore: Slot, slotAfter: Slot): Boolean {
    slotBefore.exchangeItem(slotAfter)
    return true
  }


  fun setItem(model: Model?, itemSlot: Slot): Boolean {
    // The item drops next to the model, or on a random empty floor when there is no model. The
    // drop runs as a command.
    val floor = if (model == null) Global.mc.currentRoom?.getRndEmptyFloor()
    else Global.mc.currentRoom?.getEmptySlotFloorFrom(model.xx, model.yy, null)
    floor?.let {
      Global.cm.runCommands(CItem(CItem.EItemCommand.SET, null, itemSlot, it.itemSlot).apply { dropped = true })
      return true
    }
    return false
  }

  fun setItem(model: Model?, itemModel: ItemModel): Boolean {
    val floor = if (model == null) Global.mc.currentRoom?.getRndEmptyFloor()
    else Global.mc.currentRoom?.getEmptySlotFloorFrom(model.xx, model.yy, null)
    floor?.let {
      Global.cm.runCommands(CItem(CItem.EItemCommand.SET, null, itemModel, it.itemSlot).apply { dropped = true })
      return true
    }
    return false
  }

  fun setDevice(name: String, floor: FloorModel?): Boolean {
    if (floor == null) return false
    val device = UnitGenerator.createDevice(name, 1)
    return setDevice(device, floor)
  }

  fun setDevice(model: DeviceModel?, floor: FloorModel?): Boolean {
    if (model != null && floor != null && !floor.isPit) {
      removeDevice(model)
      if (floor.deviceOnFloor == null) {
        floor.deviceOnFloor = model
        model.onRoom = true
        return true
      }
    }
    return false
  }

  fun removeDevice(model: Model?) {
    if (model != null) {
      // Only the bottom floor at the model's coordinates is checked, but onRoom is cleared either
      // way.
      val floor = getBottomFloor(model.xx, model.yy)
      if (floor != null) {
        if (floor.deviceOnFloor == model) {
          floor.deviceOnFloor = null
        }
      }
      model.onRoom = false
    }
  }

  fun setTerrain(terrainType: CSetTerrain.ETerrain, instantly: Boolean, matchView: Boolean, runCommand: Boolean = false) {
    if (instantly) floors.values.forEach { it?.setTerrain(terrainType, instantly, matchView) }
    else {
      val commands = floors.values().filter { !it.noTerrainChange }.toMutableList()
      Collections.shuffle(commands, Randomizer.static)
      // Tiles change in about ten parallel batches, run one after another. With 100 floors, nth is
      // 10 and batches hold 9, 10, …, 10 tiles, then 1. Under 20 floors, nth is 1 and every tile
      // is its own step.
      val nth = Math.max(1,commands.size / 10)

      // Starting at 1 makes the first batch one tile shorter than the rest.
      var counterPar = 1
      var par: CParallel? = CParallel()

      val seq = CSequence()

      commands.forEach {
        if (par == null) {
          par = CParallel()
        }
        par?.addCommand(CSetTerrain(it, terrainType, 0.05f))
        counterPar++
        if (counterPar % nth == 0) {
          seq.addCommand(par)
          par = null
        }
      }
      seq.addCommand(par)
      Global.cm.addDerivedCommand(seq)
      if (runCommand) Global.cm.runCommands()
    }
  }

  fun closeDoors() {
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.roomToMove)
      if (rm != null) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  fun closeDoorsExceptFromDoor() {
    val from = fromDoorFloor
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.roomToMove)
      // Next-dungeon doors close even without a target room.
      if ((rm != null || it?.deviceOnFloor is NextDungeonDoor) && it != from) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  fun closeDoorsExcept(door: DoorDevice) {
    val from = door.floor(this)
    doorFloors.forEach {
      val rm = ((it?.deviceOnFloor as? DoorDevice)?.roomToMove)
      if (rm != null && it != from) (it?.deviceOnFloor as? DoorDevice)?.closeDoor(this)
    }
  }

  /**
   * All doors open, including those with no target room.
   */
  fun openDoors() {
    doorFloors.forEach {
      (it?.deviceOnFloor as? DoorDevice)?.openDoor(this)
    }
  }

}
