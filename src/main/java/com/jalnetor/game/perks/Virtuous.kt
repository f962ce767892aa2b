/*
 * A quirk perk carrying only its name and no status effect.
 */
package com.jalnetor.game.perks

class Virtuous : Perk() {
  override var name = "Virtuous"
  override var perkType = EPerkType.Quirk
  override var statusEffectType = EStatusEffectType.None
}
