/*
 * An environmental hazard that casts corpse explosion. It narrows the inherited floor list to
 * floors holding a corpse whose unit is not a main player party ally.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.items.CorpseModel

class EnvCorpseExplosion() : EnvHazard(Ability("corpse_explosion"), "selector_env_corpse") {
  init {
    name = "EnvCorpseExplosion"
  }

  /**
   * A null floor, an empty floor or a non-corpse item gives false.
   */
  override fun isFloorApplicable(floor: FloorModel?): Boolean =
    floor?.itemModel?.let { it is CorpseModel && it.unit.isMainPlayerPartyAlly().not() } == true

  override val applicableFloors: MutableList<FloorModel>?
    get() = super.applicableFloors?.filter { isFloorApplicable(it) }?.toMutableList()

  override val applyNForArea: Int
    get() = 2

  override val isHazardRetained: Boolean
    get() = true
}
