/*
 * Lightning hazard that strikes random walkable floors and stays only while the room's climate is
 * rain; otherwise it detaches at the next turn end.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.Room

class EnvThunderStorm: EnvHazard(Ability("wraith_of_sky"), selectorName = "selector_env_lightning"){

    init {
        name = "EnvThunderStorm"
    }

    override val isHazardRetained: Boolean get() = roomAttached?.climate == Room.EClimate.Rain

}
