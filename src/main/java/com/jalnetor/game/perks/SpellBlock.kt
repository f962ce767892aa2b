/*
 * React perk that makes magical attacks guardable before a hit is applied.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

class SpellBlock : Perk() {
	override var name = "SpellBlock"
    override var perkType: EPerkType = EPerkType.React
    override var statusEffectType = EStatusEffectType.None
	
	override fun beforeHit(caster: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean) {
		// The base hook runs first.
		super.beforeHit(caster, floor, info, forInform)
		
		// Only magical attacks are changed; any other attack keeps its guardable value.
		if (info.isMagicalAttack())
			info.guardable = true
    }
}
