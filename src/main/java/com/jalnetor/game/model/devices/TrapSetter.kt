/*
 * Builds, replaces, removes and repairs a trap unit at a room coordinate. constructOrSetTrap first
 * clears the coordinate: it kills and removes any unit there and removes any device on the floor.
 * With no trap given, it then puts the room's own trap setter back on that floor. Otherwise it
 * places a newly created trap, or the given one, facing this setter's direction, and stores it in
 * trap. repairTrap uses that stored trap to revive, recharge and heal it, and puts it back if
 * something else now stands on the floor.
 */
package com.jalnetor.game.model.devices

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

class TrapSetter: DeviceModel() {
    init {
        bottomVUName = "selector_construct"
        name = "trap_setter"
        color = Color(1f, 1f, 1f, 0.5f)
    }

    @VersionFieldSerializer.Since(260119)
    var trap: UnitModel? = null
    var trapNames: Array<String>? = null

    fun removeTrap(room: Room?, coord: Coord, matchView: Boolean): Boolean{
        room ?: return false
        // This is constructOrSetTrap with no name and no trap, so the coordinate only gets its
        // setter back.
        return constructOrSetTrap(room, null, null, coord, matchView)
    }
    fun constructOrSetTrap(room: Room?, trapName: String?, trapToSet: UnitModel?, coord: Coord, matchView: Boolean): Boolean{
        room ?: return false
        var result = false
        val floorModel = room.get(coord)
        // result records that a unit was cleared from the floor.
        floorModel?.content?.apply{
            if(this is UnitModel)kill(false, false, false)
            room.remove(this)
            onRoom = false
            if(matchView)this.matchView()
            result = true
        }
        val deviceOnFloor = floorModel?.deviceOnFloor
        room.remove(deviceOnFloor)
        deviceOnFloor?.let{
            // Removing a TrapSetter alone does not count as a change, so clearing an empty spot
            // that holds only the setter returns false.
            if(!(it is TrapSetter))result = true
            it.onRoom = false
            if(matchView)it.matchView()
        }

        if(trapName == null && trapToSet == null) {
            trap = null
            // The setter is looked up by coordinate in the room's trapSetters; if none is found,
            // null is passed to setDevice.
            val setter = room.trapSetters?.getOrNull(coord)
            room.setDevice(setter, floorModel)
            if(matchView){
                setter?.matchView()
            }
            return result
        }

        (if(trapToSet == null)UnitGenerator.createUnit(trapName) else trapToSet).also{trap = it}.let{
            room.set(it, floorModel)
            it?.modelDir = this.modelDir
            it?.killWhenUsedAll = false
            if(matchView) it?.matchView()
        }
        return true
    }
    fun repairTrap(room: Room?, coord: Coord, matchView: Boolean){
        room ?: return
        val floorModel = room.get(coord) ?: return
        val unit = floorModel.content as? UnitModel
        val trap = this.trap
        if(trap != null) {
            if(trap.isDead) trap.revive(null)
            trap.recharge()
            trap.heal()
            // A stored trap that is no longer on its floor is placed there again, which clears
            // whatever has replaced it.
            if(unit != trap){
                constructOrSetTrap(room, null, trap, floorModel.coord, matchView)
            }
            else if(matchView) {
                trap.matchView()
            }
        }
        else if(unit != null && unit.unitType != EUnitType.CHAR) {
            unit.recharge()
        }
    }
}
