/*
 * Places up to n (two) bolt turrets on empty tiles of the current room, one tile per accepted tap.
 * apply records each tile in originalPos and raises applied, getRange and isDone read that count,
 * and undo pops the tiles in reverse order.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

class BoltTurretCard : CardGenerator.ActionCard() {
    override var name        : String = "bolt_turret"
    override var shortName   : String = "Bolt"
    override var needInput: Boolean = true

    /**
     * Tiles accepted so far, in tap order; undo takes them from the end.
     */
    var originalPos  = LinkedList<FloorModel>()

    override var n: Int = 2

    override fun init() {
        super.init()
        // Clears the history from an earlier use of this card, so its old tiles are neither
        // rotated nor undone.
        originalPos.clear()
    }

    /** return true if successful */
    override fun apply(coord: Coord?): Boolean {
        if (coord != null) {
            val room : Room? = Global.mc.currentRoom
            val tile : FloorModel? = room?.get(coord)

            val unit : UnitModel? = tile?.content as? UnitModel
            val beenToThisTile : Boolean = originalPos.contains(tile)

            val isDone = isDone()

            if (tile != null) {
                // A second tap on an already used tile calls rotate90 on whatever unit stands
                // there instead of placing again; this path plays no sound and returns false.
                if (beenToThisTile) {
                    unit?.rotate90(matchView = true)
                } else {
                    if (!isDone) {
                        if (unit == null) {
                            applied++
                            originalPos.add(tile)
                            MyCommandExecutor.set("bolt_turret")

                            SoundManager.playSound("positive_blip.wav")
                            return true
                        }
                    }
                    // Reached when the limit is already hit or the new tile holds a unit.
                    SoundManager.playSound("negative_blip.wav")
                }

            }
        }

        return false
    }
    override fun isDone(): Boolean = applied >= n



    override fun getRange() : List<FloorModel>? {
        val room = Global.mc.currentRoom
        if (room != null) {
            // Once isDone is true every tile fails the filter, so the range is empty; null means
            // there is no room or no floor map.
            return room.floors?.map { it.value }?.filter {
                val unit : UnitModel? = it.content as? UnitModel

                it.isWalkable() &&
                    !isDone() &&
                    unit == null
            }
        }

        return null
    }



    override fun undo(): Boolean {
        if (originalPos.size > 0) {
            val lastMoved : FloorModel? = originalPos.pollLast()

            if (lastMoved != null) {
                val unit : UnitModel? = lastMoved.content as? UnitModel
                // Removes the unit on the last recorded tile and gives back one use.
                unit?.removeUnit(Global.mc.currentRoom)

                applied--

                SoundManager.playSound("deselect_char.wav")

                return true
            }



        }
        return false
    }


}
