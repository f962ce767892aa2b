/*
 * Teleports the player through `path` one room at a time, running a fast-travel `CSetRoom` command
 * for each room and waiting 200 ms between steps. It stops early when a room after the first is
 * corrupted or when the room just entered is not passable. Before each move, `roomBefore` supplies
 * the previously entered room so that its turn perks can be detached. Every return path unlocks
 * the parent window's input and hides its table.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Room
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun fastTravelAlong(
    path: List<Room>?,
    button: MoveMapWindow.MoveMapButton,
    roomBefore: Ref.ObjectRef<Room?>
) {
    if (path == null) {
        button.parentWindow.lockInput = false
        button.parentWindow.hideTable()
        return
    }
    for ((i,room) in path.withIndex()) {
        // Only rooms after the starting one are checked for corruption, so index 0 is always
        // entered.
        if (i > 0) {
            if (room.isCorruptedUntilNextTurn()) {
                MessageManager.showBigMessage(I18NManager.getBundle(
                    "fast_travel_failed_corrupted_message"
                ),2.0f)
                button.parentWindow.lockInput = false
                button.parentWindow.hideTable()
                return
            }
        }

        // The perks of the room being left are detached before the next room is set; on the first
        // step this uses whatever `roomBefore` held on entry.
        roomBefore.element?.run {
            turnPerks?.forEach {
                it.dettach()
            }
        }

        Global.cm.runCommand(
             CSetRoom(room).apply {
                debug = Global.debug
                fastTravel = true
                arriveType = Room.EArriveType.ETeleport
            })
        roomBefore.element = room

        SoundManager.playSound("button_click.wav")
        (path.getOrNull(i+1)).let { nextRoom ->

            if (!room.isPassable()) {
                button.parentWindow.lockInput = false
                button.parentWindow.hideTable()
                return
            }

            if (nextRoom != null) {

                // The pause happens only between steps, so there is no delay after the last room.
                delay(200)
            }

        }
    }
    button.parentWindow.lockInput = false
    button.parentWindow.hideTable()
}
