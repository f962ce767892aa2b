/*
 * Swaps a room between hot and cold while attached, and sets it to its base temperature on detach.
 * Like Hot, it first detaches the room's first other temperature perk.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class InvertTemperature: Perk(){

    var temperatureBefore : Room.ETemperature? = null
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Temperature

    init {
        name = "InvertTemperature"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room){
        super.onAttached(room)
        temperatureBefore = room.temperature
        // temperatureBefore is read before that perk is detached, so the swap works from the
        // temperature that perk produced: a room made hot by Hot becomes cold.
        room.turnPerks?.firstOrNull { it.statusEffectType == statusEffectType && it != this }?.dettach()
        // Only hot and cold are swapped; any other temperature is left as it is.
        when(temperatureBefore){
            Room.ETemperature.Hot -> Global.cm.runCommands(
                ChangeTemperature(
                    Room.ETemperature.Cold,
                    room
                )
            )
            Room.ETemperature.Cold -> Global.cm.runCommands(
                ChangeTemperature(
                    Room.ETemperature.Hot,
                    room
                )
            )
            else ->{}
        }
    }

    override var derived: Boolean = false

    override fun onDettached(attached: Model?) {
        roomAttached?.apply {
            // Detach uses baseTemperature, so a cold room inverted to hot does not necessarily
            // return to cold.
            Global.cm.runCommands(ChangeTemperature(
                baseTemperature,
                this
            ))
        }
        super.onDettached(attached)
    }
}
