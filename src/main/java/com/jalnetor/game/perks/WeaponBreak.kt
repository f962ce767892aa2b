/*
 * A two-turn physical nerf that marks an item unavailable while attached and available again on
 * detach. Models that are not items are left unchanged.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.items.ItemModel

class WeaponBreak : Perk() {
  override var name = "Weapon Break"
  override var perkType = EPerkType.StatusEffect
  override var statusEffectType = EStatusEffectType.PhyNerf
  override var duration: Int = 2
  override fun onAttached(model: Model) {
    super.onAttached(model)
    if (model is ItemModel) model.available = false
  }

  override fun onDettached(attached: Model?) {
    if (modelAttached is ItemModel) (modelAttached as ItemModel).available = true
    super.onDettached(attached)
  }
}
