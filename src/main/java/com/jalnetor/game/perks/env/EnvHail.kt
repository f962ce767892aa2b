/*
 * An environmental hazard casting ice bolts, retained only while its room is Cold.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.Room

class EnvHail : EnvHazard(Ability("env_hail_ice_bolt"), "selector_env_ice") {
  init {
    name = "EnvHail"
  }

  override val isHazardRetained: Boolean
    get() = (roomAttached?.temperature == Room.ETemperature.Cold)
}
