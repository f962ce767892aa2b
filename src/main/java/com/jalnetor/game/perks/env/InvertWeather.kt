/*
 * Room perk that flips a room's climate: a room with no climate starts pouring, and any other
 * climate is cleared. On attach it records the current climate and detaches any other climate-type
 * turn perk on the room. On detach it sets the room back to its base climate, naming Rain and Snow
 * and mapping anything else to "none".
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class InvertWeather: Perk() {
    override var derived = false
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Climate
    var climateBefore: Room.EClimate? = null

    init {
        name = "InvertWeather"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room) {
        super.onAttached(room)
        climateBefore = room.climate
        // only one climate effect may be active on a room at a time
        room.turnPerks?.firstOrNull { it.statusEffectType == statusEffectType && it != this }?.dettach()

        if (climateBefore == Room.EClimate.None) {
            Global.cm.runCommands(ChangeClimate("pour", room))
        } else {
            Global.cm.runCommands(ChangeClimate("none", room))
        }
    }

    override fun onDettached(attached: Model?) {
        // The climate to restore comes from baseClimate, not from climateBefore, so a base of Snow
        // gives "snow" even if the room was raining when the perk attached.
        val climateString = when(roomAttached?.baseClimate) {
            Room.EClimate.Rain -> "rain"
            Room.EClimate.Snow -> "snow"
            else -> "none"
        }

        roomAttached?.let {
            Global.cm.runCommands(ChangeClimate(climateString, it))
        }

        super.onDettached(attached)
    }
}
