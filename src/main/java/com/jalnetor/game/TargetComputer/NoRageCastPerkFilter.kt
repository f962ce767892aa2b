/*
 * Perk predicate that is true only for SoulboundChanneling; TargetData's caster setter uses it to
 * switch raged off.
 */
package com.jalnetor.game.TargetComputer

import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.SoulboundChanneling

object NoRageCastPerkFilter : (Perk) -> Boolean {
  override fun invoke(perk: Perk): Boolean {
    if (perk is SoulboundChanneling) {
      return true
    }
    return false
  }
}
