/*
 * Applies room temperature and climate changes to game state, terrain and visuals. Temperature
 * changes come in an instant form, which touches terrain only when init is true, and a command
 * form, which queues climate changes through Global.cm; both return whether the temperature
 * actually changed. The view methods only push the temperature's ambient values to Global.vc.
 * onSetRoom syncs precipitation effects and ambient values when a room is set, onTurnInit
 * reapplies weather terrain each turn, and onClimateChange clears fire and poison perks when rain
 * or snow starts.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CSetTerrain
import com.jalnetor.game.command.CWait
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.PoisonCloud
import com.jalnetor.game.view.RoomView

object WeatherManager {
    /**
     * With init false, only the temperature field changes; the terrain and climate updates run
     * only when init is true. If the room already has that temperature, nothing happens and false
     * is returned.
     */
    fun changeTemperatureInstantly(room: Room, to: Room.ETemperature, init: Boolean = false): Boolean {
        val cl = room.climate
        if (room.temperature != to) {
            room.temperature = to
            when (to) {
                Room.ETemperature.Cold -> if (init) {
                    // Rain turns to snow before freezing, so a cold rainy room gets Snow terrain
                    // and then the Freeze pass.
                    if (room.climate == Room.EClimate.Rain) {
                        room.climate = Room.EClimate.Snow
                        room.setTerrain(CSetTerrain.ETerrain.Snow, true, false, false)
                    }
                    room.setTerrain(CSetTerrain.ETerrain.Freeze, true, false, false)
                }
                // Melt is applied before snow turns back to rain; no rain terrain is set here.
                Room.ETemperature.Normal, Room.ETemperature.Hot -> if (init) {
                    room.setTerrain(CSetTerrain.ETerrain.Melt, true, false, false)
                    if (room.climate == Room.EClimate.Snow) {
                        room.climate = Room.EClimate.Rain
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Follows the same transitions as the instant form, but climate switches are queued as
     * ChangeClimate commands instead of being set directly, and the terrain calls pass different
     * flags.
     */
    fun changeTemperature(room: Room, to: Room.ETemperature): Boolean {
        // Climate is read before the switch; this method never sets it, only the queued
        // ChangeClimate does.
        val cl = room.climate
        if (room.temperature != to) {
            room.temperature = to
            when (to) {
                Room.ETemperature.Cold -> {
                    if (cl == Room.EClimate.Rain) {
                        Global.cm.addDerivedCommandSeq(ChangeClimate("snow", room))
                    }
                    room.setTerrain(CSetTerrain.ETerrain.Freeze, false, true, true)
                }
                // Normal queues through addDerivedCommand, while Cold and Hot use
                // addDerivedCommandSeq.
                Room.ETemperature.Normal -> {
                    if (cl == Room.EClimate.Snow) {
                        Global.cm.addDerivedCommand(ChangeClimate("rain", room))
                    }
                    room.setTerrain(CSetTerrain.ETerrain.Melt, false, true, true)
                }
                Room.ETemperature.Hot -> {
                    if (cl == Room.EClimate.Snow) {
                        Global.cm.addDerivedCommandSeq(ChangeClimate("rain", room))
                    }
                    room.setTerrain(CSetTerrain.ETerrain.Melt, false, true, true)
                }
            }
            return true
        }
        return false
    }

    /**
     * The room argument is unused; only the target temperature's ambient x, y and z reach the view
     * controller.
     */
    fun changeTemperatureViewInstantly(room: Room, to: Room.ETemperature) {
        to.ambient.let { Global.vc.setAmbientTemperature(it.x, it.y, it.z) }
    }

    fun changeTemperatureView(room: Room, to: Room.ETemperature, command: Command) {
        // The extra .3f is passed on to setAmbientTemperature, and the command is marked done
        // immediately after that call returns.
        to.ambient.let { Global.vc.setAmbientTemperature(it.x, it.y, it.z, .3f) }
        command.onCommandDone()
    }

    /**
     * A null room is ignored. Rain or snow effects start, or pouring stops, instantly, and then
     * the ambient values are set.
     */
    fun onSetRoom(room: Room?) {
        if (room == null) {
            return
        }
        when (room.climate) {
            Room.EClimate.Rain -> {
                RoomView.rain.startRainInstantly(room)
            }
            Room.EClimate.Snow -> {
                RoomView.rain.startSnowInstantly(room)
            }
            else -> RoomView.rain.stopPouringInstantly(room)
        }
        changeTemperatureViewInstantly(room, room.temperature)
    }

    /**
     * Temperature terrain is applied first and climate terrain second, so a cold snowy room gets
     * Freeze and then Snow each turn. Normal temperature and other climates add nothing.
     */
    fun onTurnInit(room: Room?) {
        if (room == null) {
            return
        }
        when (room.temperature) {
            Room.ETemperature.Cold -> room.setTerrain(CSetTerrain.ETerrain.Freeze, true, true)
            Room.ETemperature.Hot -> room.setTerrain(CSetTerrain.ETerrain.Melt, true, true)
            else -> {}
        }
        when (room.climate) {
            Room.EClimate.Rain -> room.setTerrain(CSetTerrain.ETerrain.WaterPuddle, true, true)
            Room.EClimate.Snow -> room.setTerrain(CSetTerrain.ETerrain.Snow, true, true)
            else -> {}
        }
    }

    /**
     * Only Rain and Snow trigger cleanup. Each FireOnFloor or PoisonCloud perk yields a removal
     * plus a 0.05 wait, so two fires and one cloud produce six commands, run as one batch.
     */
    fun onClimateChange(room: Room, value: Room.EClimate) {
        when (value) {
            Room.EClimate.Rain, Room.EClimate.Snow -> {
                // Perks are turned into commands instead of being removed inside the loop, so
                // turnPerks is not modified while it is being iterated.
                val comms: MutableList<Command> = ArrayList()
                for (p in room.turnPerks) {
                    if (p is FireOnFloor) {
                        comms.add(CRemovePerk(p))
                        comms.add(CWait(.05f))
                    }
                    if (p is PoisonCloud) {
                        comms.add(CRemovePerk(p))
                        comms.add(CWait(.05f))
                    }
                }
                // An empty list is never passed to runCommands.
                if (comms.size > 0) {
                    Global.cm.runCommands(comms)
                }
            }
            else -> {}
        }
    }
}
