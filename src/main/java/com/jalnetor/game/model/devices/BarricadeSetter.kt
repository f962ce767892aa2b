/*
 * A floor device that stands in for a barricade: it can place a barricade unit on its tile and
 * later put itself back as the tile's device. constructOrSetBarricade swaps one tile and records
 * the placed unit in trap. constructBarricades applies that swap along a row of adjoining setters.
 * The remove methods pass no unit, which returns tiles to their setters, and repairTrap restores
 * or refreshes the recorded barricade.
 */
package com.jalnetor.game.model.devices

import com.badlogic.gdx.graphics.Color
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

class BarricadeSetter : DeviceModel() {
    init {
        name = "barricade_setter"
        bottomVUName = "selector_barricade"
        // Drawn half transparent.
        color = Color(1f, 1f, 1f, 0.5f)
    }

    /**
     * Holds the barricade this setter placed and is cleared when the tile reverts. Kryo reads it
     * only from data at or after the annotated version.
     */
    @VersionFieldSerializer.Since(260119)
    var trap: UnitModel? = null
    var trapNames : Array<String>? = null

    fun removeBarricade(room : Room?, coord : Coord, matchView : Boolean) : Boolean {
        if (room == null) return false
        return constructOrSetBarricade(room, null, null, coord, matchView)
    }
    fun removeBarricades(room: Room?, coord : Coord, matchView: Boolean) : Boolean {
        if (room == null) return false
        return constructBarricades(room, null, coord, matchView)
    }

    /**
     * With a recorded trap, it revives the trap if dead, heals and recharges it, and puts it back
     * only if the tile holds something else. Without one, it recharges whatever unit and device
     * are on the tile.
     */
    fun repairTrap(room: Room, coord: Coord, matchView: Boolean) {
        val floor = room[coord]
        val oldTrap = floor?.content as? UnitModel
        val device = floor?.deviceOnFloor

        val trapToSet = trap

        if (floor == null) return

       if (trapToSet != null) {

            if (trapToSet.isDead) trapToSet.revive(null)

            trapToSet.heal()
            trapToSet.recharge()
            if (oldTrap != trapToSet) {
                constructOrSetBarricade(room, null, trapToSet, floor.coord, matchView)
            } else {
                if (matchView) {
                    trapToSet.matchView()
                }
            }

        } else {
           oldTrap?.recharge()
            device?.recharge()
        }


    }


    /**
     * Clears the tile, then either places a unit, taking trapToSet or else one created from
     * trapName, facing this setter's direction, or restores the setter registered for coord. The
     * result is true when content was removed, a non-setter device was removed, or a unit was
     * placed, so swapping one setter for another does not count as a change.
     */
    fun constructOrSetBarricade(room : Room, trapName : String?, trapToSet : UnitModel?, coord : Coord?, matchView: Boolean) : Boolean{
        if (coord == null) return false
        val floor = room[coord]
        val oldContent = room[coord]?.content
        var newDevice : DeviceModel? = null
        var contentChanged = false

        if (oldContent != null) {
            // Current content is killed without its death ability, corpse or log, then taken off
            // the room.
            if (oldContent is UnitModel) oldContent.kill(false, false, false)
            room.remove(oldContent)
            oldContent.onRoom = false
            if (matchView) oldContent.matchView()
            contentChanged = true
        }

        var oldDevice = floor?.deviceOnFloor
        if (oldDevice != null) {
            if (oldDevice !is BarricadeSetter) {
                contentChanged = true
            }
            room.remove(oldDevice)
            oldDevice?.onRoom = false
            if (matchView) oldDevice?.matchView()
        }

        if (trapName != null || trapToSet != null) {
            val trap1 = if (trapToSet == null) {
                UnitGenerator.createUnit(trapName)
            } else trapToSet

            trap = trap1
            room.set(trap1, floor)
            trap1?.modelDir = this.modelDir
            if (matchView) trap1?.matchView()
            contentChanged = true
        } else {
            trap = null
            newDevice = room.trapSetters?.getOrNull(coord)
            room.setDevice(newDevice, floor)
            if (matchView) newDevice?.matchView()
        }
        return contentChanged
    }


    fun constructBarricades(room: Room?, trapName : String?, coord: Coord, matchView: Boolean) : Boolean {
        if (room == null) return false
        // With no direction set, the row is laid out as if facing north.
        val dir = modelDir ?: ModelDir.NORTH
        val sideDir = dir.rotate90()
        val otherSideDir = dir.rotate90(3)

        val floor = room[coord]
        var barricadeChanged = constructOrSetBarricade(room, trapName, null,coord, matchView)


        var currentFloor = floor

        // Extend along neighbouring barricade setters on the same height, up to 10 tiles each side
        for (i in 0 until 10) {
            currentFloor = currentFloor?.nearFloor(otherSideDir)
            val coord2 = currentFloor?.coord
            val barricadeSetter = room.trapSetters?.getOrNull(coord2)
            if (barricadeSetter !is BarricadeSetter) break
            // Height is compared with the starting tile, not the previous one. Each neighbour uses
            // its own trap and direction; for example, setters 2 tiles to one side and 3 to the
            // other give 6 tiles.
            if (currentFloor?.modelHeight != floor?.modelHeight) break
            // The call comes before ||, so it still runs once barricadeChanged is already true.
            barricadeChanged = barricadeSetter.constructOrSetBarricade(room, trapName, null, coord2, matchView) || barricadeChanged
        }

        currentFloor = floor

        for (i in 0 until 10) {
            currentFloor = currentFloor?.nearFloor(sideDir)
            val coord2 = currentFloor?.coord
            val barricadeSetter = room.trapSetters?.getOrNull(coord2)
            if (barricadeSetter !is BarricadeSetter) break
            if (currentFloor?.modelHeight != floor?.modelHeight) break
            barricadeChanged = barricadeSetter.constructOrSetBarricade(room, trapName, null, coord2, matchView) || barricadeChanged
        }



        return barricadeChanged
    }
}
