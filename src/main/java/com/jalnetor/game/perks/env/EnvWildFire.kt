/*
 * Fire hazard that picks and strikes only grass floors and detaches at turn end once the room is
 * cold.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain

class EnvWildFire: EnvHazard(Ability("env_wild_fire"), selectorName = "selector_env_fire"){

    init {
        name = "EnvWildFire"
    }

    override val isHazardRetained: Boolean get() = roomAttached?.temperature != Room.ETemperature.Cold

    override fun isFloorApplicable(floor: FloorModel?) = floor?.terrain is GrassTerrain

    override val applicableFloors: List<FloorModel>?
        get() = super.applicableFloors?.filter { isFloorApplicable(it) }

    /**
     * The count still uses all walkable floors, not only grass: 160 walkable floors give 160/80 =
     * 2 strikes.
     */
    override val applyNForArea: Int = 1// floors covered per 80 walkable floors

}
