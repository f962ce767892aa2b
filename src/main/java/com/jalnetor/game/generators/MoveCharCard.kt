/*
 * Lets the player relocate up to n characters that are neither in the current party nor a party
 * leader. Play takes two taps: the first apply selects such a character, and the second, on an
 * empty walkable non-door floor, moves it there. Each move pushes the unit and the floor it left
 * onto originalPos, so undo can walk moves back newest first. getRange switches between candidate
 * characters and free target floors depending on whether a selection is pending.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

import java.util.LinkedList

class MoveCharCard : ActionCard() {
    override var needInput = true
    override var name = "move_char"
    override var shortName = "MChar"
    override var n = 3

    /**
     * Character chosen by the first tap and awaiting a destination; null when no move is in
     * progress.
     */
    var selected: UnitModel? = null

    /**
     * Stack of completed moves, each pairing the moved unit with the floor it left; undo pops from
     * the end.
     */
    var originalPos = LinkedList<Pair<UnitModel, FloorModel>>()

    override fun init() {
        super.init()
        // Clears any leftover selection and move history so a reused card starts fresh.
        selected = null
        originalPos.clear()
    }

    override fun apply(coord: Coord?): Boolean {
        if (coord == null) return false
        if (isDone()) return false
        val room = Global.mc.currentRoom
        val floor = room?.get(coord)
        val unit = floor?.content as? UnitModel
        // Both taps must land on a walkable non-door floor; on the first tap that floor must also
        // hold the character being picked.
        if (floor == null || !floor.isWalkable() || floor.isDoor()) return false

        if (selected == null) {
            if (unit == null || unit.unitType != EUnitType.CHAR ||
                unit.isCurrentPartyMember() ||
                unit.party?.leader == unit
            ) return false
            selected = unit
            Global.mc.selectedModel = selected
        } else {
            // A second tap on an occupied floor does nothing and keeps the selection; only an
            // empty floor completes the move.
            if (unit == null) {
                // The old floor is recorded before the unit is removed from the room, so undo has
                // a position to restore.
                originalPos.add(Pair(selected!!, selected?.floor()!!))
                selected!!.removeFromRoom()
                Global.mc.currentRoom?.setUnit(selected!!, floor, false)
                selected?.matchView()
                selected = null
                // Each completed move counts toward n; with n = 3, a fourth attempt is refused
                // because isDone is already true.
                applied++
                return true
            }
        }

        return false
    }

    override fun isDone(): Boolean {
        return (applied) >= n
    }

    // Without a selection: movable characters; with one: free walkable floors to move it to.
    override fun getRange(): List<FloorModel>? {
        val room: Room? = Global.mc.currentRoom
        return if (selected == null || isDone()) {
            room?.floors?.map { it.value }?.filter {
                (it.content as? UnitModel)
                    .let { u ->
                        it.isWalkable() && u != null && u.unitType == EUnitType.CHAR && !u.isCurrentPartyMember()
                                && u.party?.leader != u
                    }
            }
        } else
            room?.floors?.values()?.filter {
                !it.isDoor() && it.content != selected && it.content == null && it.isWalkable()
            }
    }

    /**
     * A pending selection is cancelled first; only when none is pending does undo restore the
     * latest move, putting the unit back on its recorded floor and decrementing applied.
     */
    override fun undo(): Boolean {
        when {
            selected != null -> {
                selected = null
                return true
            }
            originalPos.size > 0 -> {
                val c = originalPos.pollLast()
                c?.let {
                    Global.mc.currentRoom?.setUnit(c.first, c.second, true)
                    c.first.matchView()
                    applied--
                    SoundManager.playSound("deselect_char.wav")
                    return true
                }
            }
            else -> return false
        }
        return false
    }
}
