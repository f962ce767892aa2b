/*
 * Action card that lets the player move movable units to other floors in the current room, up to n
 * = 3 moves per use. Each move takes two apply calls: the first picks a unit, kept in selected and
 * mirrored to Global.mc.selectedModel, and the second picks an empty floor and moves the unit
 * there. getRange follows the same two phases. undo first drops a pending selection, then reverses
 * completed moves, newest first, using originalPos.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList
import kotlin.Pair

class MoveObjectCard : ActionCard() {
    init {
        name = "move_object"
        shortName = "M obj"
        needInput = true
        n = 3
    }

    // Moved units with the floor they came from, used by undo
    var originalPos: LinkedList<Pair<UnitModel, FloorModel>> = LinkedList()
    var selected: UnitModel? = null

    /**
     * Clears the pending selection and the move history on top of the base reset.
     */
    override fun init() {
        super.init()
        selected = null
        originalPos.clear()
    }



    /**
     * Counts completed moves only, not selections; after three moves applied is 3, and both
     * getRange and apply stop.
     */
    override fun isDone():Boolean {
        return applied >= n
    }

    override fun getRange(): List<FloorModel>? {
        if (isDone())
            return null
        if (selected != null) {
            val room = Global.mc.currentRoom ?: return null
            val floors: ArrayMap<Int, FloorModel>? = room.floors ?: return null
            var l = floors!!.values()?.toList()
            // Second phase: walkable, empty, non-door floors; the selected unit's own floor is
            // left out because it holds that unit.
            l = l?.filter { !it.isDoor() && it.content != selected && it.content == null && it.isWalkable() }
            return l
        }

        val room = Global.mc.currentRoom ?: return null
        val floors: ArrayMap<Int, FloorModel>? = room.floors ?: return null
        var l = floors!!.entries().asIterable().map { it.value }.toList()
        // First phase: walkable floors holding a unit that is neither an indestructible obstacle
        // nor a character.
        l = l.filter {
            if (!it.isWalkable()) {
                false
            } else{
                val uc=it.content as? UnitModel
                if (uc==null||(uc.unitType == EUnitType.OBS_INDEST||uc.unitType == EUnitType.CHAR)){
                    false
                }else
                    true
            }
        }
        return l
    }
    override fun undo(): Boolean {
        if (selected != null) {
            selected = null
            return true
        }
        // Moves are undone last in, first out; the unit goes back to its recorded floor and
        // applied drops by one, so the move can be made again.
        if (originalPos.size > 0) {
            val selected2 = originalPos.pollLast()
            if (selected2 != null) {
                Global.mc.currentRoom?.setUnit(selected2.first, selected2.second, true)
                selected2.first.matchView()
                applied--
                SoundManager.playSound("negative_blip.wav")
                return true
            }
        }
        return false
    }

    override fun apply(coord: Coord?): Boolean {
        if (coord == null)
            return false
        if(isDone())
            return false
        val model = Global.mc.currentRoom?.get(coord)
        val umodel=model?.content as? UnitModel
        if (model==null||!model.isWalkable()||model.isDoor()){
            return false
        }
        if (selected==null) {
            if (umodel==null||(umodel.unitType==EUnitType.OBS_INDEST || umodel.unitType==EUnitType.CHAR))
                return false
            selected = umodel
            Global.mc.selectedModel=selected

        } else {
            // An occupied target keeps the selection and returns false, so another floor can be
            // tried.
            if (umodel != null) {
                //nothing
            } else {
                // The unit's current floor is saved before the unit is removed, so undo can return
                // it there.
                originalPos.add(Pair(selected!!,selected!!.floor()!!))
                selected!!.removeFromRoom()
                Global.mc.currentRoom?.setUnit(selected!!, model, false)
                selected?.matchView()
                selected = null
                applied++
                return true
            }

        }

        return false
    }
}
