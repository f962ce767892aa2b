/*
 * An environmental hazard tying the falling rock ability to its rock selector.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.abilities.Ability

class EnvFallingRock : EnvHazard(Ability("env_falling_rock"), "selector_rock") {
  init {
    name = "EnvFallingRock"
  }
}
