/*
 * Room perk that sets a room's temperature to Normal while it is attached, after first detaching
 * any other temperature-type turn perk on the same room. On detach it resets the temperature to
 * the room's baseTemperature.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class NormalTemperature: Perk() {
    override var derived = false
    var temperatureBefore: Room.ETemperature? = null
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Temperature

    init {
        name = "NormalTemperature"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room) {
        super.onAttached(room)

        temperatureBefore = room.temperature

        // only one temperature effect may be active on a room at a time
        room.turnPerks?.find {perk -> perk.statusEffectType == statusEffectType && perk != this}?.dettach()

        Global.cm.runCommands(ChangeTemperature(Room.ETemperature.Normal, room))
    }

    override fun onDettached(attached: Model?) {
        roomAttached?.let {
            // The restored value is baseTemperature, not the temperatureBefore captured on attach,
            // so a temperature set by an earlier perk is not brought back.
            val newTemperature = it.baseTemperature

            Global.cm.runCommands(ChangeTemperature(newTemperature, it))
        }

        super.onDettached(attached)
    }
}
