/*
 * Makes a room cold. On attach it records the room's temperature, detaches any other perk on the
 * room with the same temperature effect type, and switches the room to Cold through a command. On
 * detach it sets the room back to its base temperature before the base detach runs.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.ChangeTemperature
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class Cold : Perk() {
  var temperatureBefore: Room.ETemperature? = null

  init {
    name = "Cold"
    targetType = ETargetType.ERoomTarget
  }

  override var perkType = EPerkType.Env
  override var statusEffectType = EStatusEffectType.Temperature
  override var derived = false

  override fun onAttached(room: Room) {
    super.onAttached(room)
    temperatureBefore = room.temperature
    // only one temperature perk may stay on a room
    room
      .turnPerks
      ?.find { it.statusEffectType == statusEffectType && it != this }
      ?.dettach()
    Global.cm.runCommands(ChangeTemperature(Room.ETemperature.Cold, room))
  }

  override fun onDettached(attached: Model?) {
    roomAttached?.let {
      Global.cm.runCommands(ChangeTemperature(it.baseTemperature, it))
    }
    super.onDettached(attached)
  }
}
