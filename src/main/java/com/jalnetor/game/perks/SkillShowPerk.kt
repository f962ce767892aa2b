/*
 * Hidden trait perk that carries an ability, at importance level 3.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.abilities.Ability

class SkillShowPerk(skill: Ability) : Perk() {
	override var name = "SkillShowPerk"

    override var perkType: EPerkType = EPerkType.Trait
    override var importanceLevel: Int = 3
    var skill: Ability
	
	init {
		this.skill = skill
		// Set in init, so every instance starts hidden.
		display = false
	}
}
