/*
 * Trait perk that keeps a unit model from being pushed: the restriction is added on attach and
 * lifted on undo or detach.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class Rooted : Perk() {
	override var name = "Rooted"
	override var iconName = "rooted"
    override var perkType: EPerkType = EPerkType.Trait
    override var statusEffectType = EStatusEffectType.PhyBuff
	/**
	 * Stays attached after battle, so the push restriction carries over too.
	 */
	override var removeAfterBattle = false
	
	override fun onAttached(model: Model) {
		super.onAttached(model)
		if (modelAttached != null) {
			(modelAttached as? UnitModel)?.restrict(UnitModel.ERestrictType.CannotBePushed)
    	}
	}
	
	override fun undoAttach() {
		(modelAttached as? UnitModel)?.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
		super.undoAttach()
	}
	
	override fun onDettached(attached: Model?) {
		(modelAttached as? UnitModel)?.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
		super.onDettached(attached)
	}
}
