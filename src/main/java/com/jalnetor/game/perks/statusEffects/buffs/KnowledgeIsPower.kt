/*
 * A passive perk that sets its name and overrides no hooks.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.jalnetor.game.perks.Perk

class KnowledgeIsPower : Perk() {

	override var name = "KnowledgeIsPower"
	override var perkType = EPerkType.Passive

}
