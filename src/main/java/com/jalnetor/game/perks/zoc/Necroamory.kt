/*
 * A trait perk that limits hiring to Unholy units and turns temporary Unholy summons that join the
 * owner's side into permanent party members. agreeHire refuses any other unit and shows a message.
 * onAllyAdded converts a qualifying summon into a player-controlled, non-summoned unit that
 * survives the battle, counts it against the party's hires and strips its decay perk.
 */
package com.jalnetor.game.perks.zoc

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Necroamory : Perk() {
	override var name: String = "Necroamory"
	override var perkType = EPerkType.Trait
	override var iconName: String = "undead"
	override fun agreeHire(unit: UnitModel): Boolean {
		if (unit.isInCategory(EUnitCategory.Unholy)) {
			return true
		}
		// Non-Unholy units are refused, and a localized message is shown for 2.0 seconds in the
		// middle of the screen.
		MessageManager.showBigMessage(
			I18NManager.getBundle("not_agree_hire_necroamory_message"), 2.0f, MessageManager.EMessagePosition.Middle
		)
		return false
	}

	override fun onAllyAdded(member: UnitModel, activateMemberPerks: Boolean) {
		super.onAllyAdded(member, activateMemberPerks)
		// Only summons flagged to die after battle and in the Unholy category are converted. Every
		// other ally gets just the base handling.
		if (member.summonedType == ESummonType.Summon && member.deadAfterBattle && member.isInCategory(EUnitCategory.Unholy)) {
			val own = modelAttached as? UnitModel
			val ownParty: Party? = own?.party
			// The party must accept the unit and still have hire room. Otherwise the summon stays
			// temporary and dies after battle.
			if (ownParty != null && ownParty.isUnitHireable(member) && ownParty.hasEnoughHire()) {
				ownParty.hired += 1
				member.controlled = EControlled.PLAYER
				member.summonedType = ESummonType.NotSummon
				member.deadAfterBattle = false
				//remove decaying
				val decaying = member.findPerk { el -> el.name == "DecayingPresence" }
				member.removePerk(decaying)
			}
		}
	}
}
