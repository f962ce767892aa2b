/*
 * Makes the attached room hot, and sets it back to the room's base temperature on detach.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class Hot: Perk(){

    var temperatureBefore : Room.ETemperature? = null
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Temperature

    init {
        name = "Hot"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room){
        super.onAttached(room)
        temperatureBefore = room.temperature
        // Detaches the first other temperature perk on the room, so temperature effects don't
        // stack. For example, attaching Hot while InvertTemperature is active ends the inversion
        // first.
        room.turnPerks?.firstOrNull { it.statusEffectType == statusEffectType && it != this }?.dettach()
        Global.cm.runCommands(
            ChangeTemperature(
                Room.ETemperature.Hot,
                room
            )
        )
    }

    override var derived: Boolean = false

    override fun onDettached(attached: Model?) {
        roomAttached?.apply {
            // The room goes to its base temperature, whatever it was before this perk attached.
            Global.cm.runCommands(ChangeTemperature(
                baseTemperature,
                this
            ))
        }
        super.onDettached(attached)
    }
}
