/*
 * Room perk that makes a room pour while attached. On attach it records the current climate,
 * detaches any other climate-type turn perk and runs a "pour" climate change whose instant flag
 * follows this perk's instant field. On detach it returns the room to its base climate, naming
 * Rain and Snow and mapping anything else to "none".
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class Pour: Perk() {
    override var derived = false
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Climate
    var climateBefore: Room.EClimate? = null
    /**
     * Must be set before attaching to affect the pour change; the restoring change on detach is
     * always instant, whatever this field holds.
     */
    var instant = false

    init {
        name = "Pour"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room) {
        super.onAttached(room)

        climateBefore = room.climate
        // only one climate effect may be active on a room at a time
        room.turnPerks?.firstOrNull { it.statusEffectType == statusEffectType && it != this }?.dettach()

        Global.cm.runCommands(ChangeClimate("pour", room).also{it.instant = instant})
    }

    override fun onDettached(attached: Model?) {
        val climateString = when(roomAttached?.baseClimate) {
            Room.EClimate.Rain -> "rain"
            Room.EClimate.Snow -> "snow"
            else -> "none"
        }

        roomAttached?.let {
            Global.cm.runCommands(ChangeClimate(climateString, it).also{it.instant = true})
        }

        super.onDettached(attached)
    }
}
