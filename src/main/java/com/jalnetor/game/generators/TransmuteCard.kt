/*
 * Turns destructible or explosive obstacles in the current room into traps, on up to n (three)
 * distinct tiles. apply removes the tapped obstacle, records its unit and tile in originalPos the
 * first time a tile is used, and sends a trap command that getName picks from the obstacle's name.
 * Once applied reaches n only recorded tiles are accepted, and undo restores obstacles in reverse
 * order by putting each saved unit back on its tile.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

class TransmuteCard : CardGenerator.ActionCard() {
    override var name        : String = "transmute"
    override var shortName   : String = "Trsmt"
    override var needInput: Boolean = true

    /**
     * Pairs of a removed obstacle and the tile it stood on; the unit is kept so undo can put it
     * back.
     */
    var originalPos  = LinkedList<Pair<UnitModel, FloorModel>>()

    override var n: Int = 3

    override fun init() {
        super.init()
        originalPos.clear()
    }

    /** return true if successful */
    override fun apply(coord: Coord?): Boolean {
        if (coord != null) {
            val room : Room? = Global.mc.currentRoom
            val tile : FloorModel? = room?.get(coord)

            val content : Model? = tile?.content
            val unit : UnitModel? = content as? UnitModel
            // History is matched by tile, not by unit, so a tile counts once however often it is
            // tapped.
            val tempCurrentPair : Pair<UnitModel, FloorModel>? = originalPos.firstOrNull { it.second == tile }
            val beenToThisTile : Boolean = tempCurrentPair != null

            val isDone = isDone()

            if (tile != null && (unit?.unitType == EUnitType.OBS_DEST ||
                        unit?.unitType == EUnitType.OBS_EXPLOSIVE) ) {
                // With the limit reached, only tiles already in the history can be transmuted
                // again; any other tile plays the negative sound and returns false.
                if (isDone) {
                    if (beenToThisTile) {
                        val target : Model? = tile.content
                        val sName = target?.name
                        target?.onRoom = false
                        target?.removeFromRoom()
                        target?.matchView()

                        MyCommandExecutor.set(getName(sName))
                        SoundManager.playSound("positive_blip.wav")
                    } else {
                        SoundManager.playSound("negative_blip.wav")
                        return false
                    }
                } else {
                    // Only a new tile uses up a charge: with n = 3, taps on tiles A, B, A leave
                    // applied at 2.
                    if (!beenToThisTile) {
                        applied++
                        originalPos.add(Pair(unit, tile))
                    }

                    val target : Model? = tile.content
                    val sName = target?.name
                    target?.onRoom = false
                    target?.removeFromRoom()
                    target?.matchView()

                    SoundManager.playSound("positive_blip.wav")
                    MyCommandExecutor.set(getName(sName))
                }
                return true
            } else {
                SoundManager.playSound("negative_blip.wav")
            }
        }

        return false
    }

    /**
     * Maps an obstacle name to a trap command, for example "poison_jar" gives "dtrap"; any other
     * name, or null, gives "ftrap".
     */
    fun getName(current : String?) : String {
        return when(current) {
            "poison_jar" -> {
                "dtrap"
            }
            "ice_jar" -> {
                "ptrap"
            }
            "fire_jar" -> {
                "ltrap"
            }
            "lightning_jar" -> {
                "itrap"
            }
            else -> {
                "ftrap"
            }
        }
    }

    override fun isDone(): Boolean = applied >= n

    override fun getRange() : List<FloorModel>? {
        val room = Global.mc.currentRoom
        if (room != null) {
            return room.floors?.map { it.value }?.filter {
                val content : Model? = it.content
                val unit : UnitModel? = content as? UnitModel

                // Explosive obstacles stay in range even after the limit, while destructible ones
                // drop out once isDone is true.
                val nonObj : Boolean = !isDone() && unit?.unitType == EUnitType.OBS_DEST

                it.isWalkable() &&
                    (nonObj ||
                            unit?.unitType == EUnitType.OBS_EXPLOSIVE
                        )

            }
        }

        return null
    }



    override fun undo(): Boolean {
        if (originalPos.size > 0) {
            val unit : Pair<UnitModel, FloorModel>? = originalPos.pollLast()

            // Clears whatever unit now stands on the saved tile, then puts the saved obstacle back
            // and refreshes its view before returning the charge.
            if (unit != null) {
                (unit.second.content as? UnitModel)?.removeUnit(Global.mc.currentRoom)
                Global.mc.currentRoom?.setUnit(unit.first, unit.second, true)
                unit.first.matchView()

                applied--

                SoundManager.playSound("deselect_char.wav")

                return true
            }



        }
        return false
    }


}
