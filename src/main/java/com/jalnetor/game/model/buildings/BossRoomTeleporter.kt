/*
 * A device unit that, when activated, moves the party into the current dungeon's final boss room.
 * It records that room as the dungeon's corruptionRoom and runs a CSetRoom command with no arrival
 * motion. In AbyssalGate mode the arrival is from the west and setFinalBoss is not called;
 * otherwise the room is prepared with setFinalBoss and entered from the south.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.command.CSetRoom
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

open class BossRoomTeleporter : UnitModel() {
    init {
        name = "boss_room_teleporter"
        vuName = "devil_statue"
        animNames[EAnim.IDLE] = "devil_statue"
        unitType = EUnitType.DEVICE
        modelHeight = Height(3f)
        haveBlobShadow = false
        outlineable = true
    }
    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        // With no current dungeon nothing happens; with one, finalBossRoom must be non-null,
        // because the !! on corruptionRoom throws otherwise.
        Global.mc.currentDungeon?.let { dungeon ->
            if (Global.gameMode == Environment.EGameMode.AbyssalGate) {
                dungeon.corruptionRoom = dungeon.finalBossRoom
                Global.cm.runCommands(*arrayOf(CSetRoom(dungeon.corruptionRoom!!).also {
                    it.arriveType = Room.EArriveType.ENoMotion
                    it.fromDir = ModelDir.WEST
                }))
            }
            else {
                dungeon.corruptionRoom = dungeon.finalBossRoom
                dungeon.corruptionRoom?.setFinalBoss()
                Global.cm.runCommands(
                    *arrayOf(
                        CSetRoom(dungeon.corruptionRoom!!).also {
                            it.arriveType = Room.EArriveType.ENoMotion
                            it.fromDir = ModelDir.SOUTH
                        }
                    )
                )
            }
        }
    }
}
