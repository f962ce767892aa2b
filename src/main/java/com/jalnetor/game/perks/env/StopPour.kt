/*
 * Clears a room's climate for as long as this perk is attached, then restores it. On attach, it
 * removes one other climate perk and sets the climate to none. On detach, it reapplies the room's
 * base climate.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeClimate
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Room.EClimate
import com.jalnetor.game.perks.Perk

class StopPour : Perk() {
    init {
        name = "StopPour"
        targetType = ETargetType.ERoomTarget
    }

    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.Climate
    override var derived = false

    override fun onAttached(room: Room) {
        super.onAttached(room)
        // Only the first other perk with the same status-effect type is detached; excluding this
        // perk keeps it from detaching itself.
        room.turnPerks
            ?.firstOrNull { perk -> perk.statusEffectType == statusEffectType && perk != this }
            ?.dettach()
        Global.cm.runCommands(ChangeClimate("none", room))
    }

    override fun onDettached(attached: Model?) {
        // Base climates other than Rain or Snow fall back to none.
        val climateto = when (roomAttached?.baseClimate) {
            EClimate.None -> "none"
            EClimate.Rain -> "rain"
            EClimate.Snow -> "snow"
            else -> "none"
        }
        roomAttached?.let { Global.cm.runCommands(ChangeClimate(climateto, it)) }
        super.onDettached(attached)
    }
}
