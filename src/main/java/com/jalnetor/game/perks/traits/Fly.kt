/*
 * Makes a unit fly by forcing its move type to Fly on attach and on every updateMoveType query. On
 * detach, the unit is made to recompute its move type.
 */
package com.jalnetor.game.perks.traits

import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Fly : Perk() {
    override var name = "Fly"

    override fun onAttached(model: Model) {
        // Set before super, so the perks it notifies (OnWater) already see Fly.
        (model as? UnitModel)?.also { it.moveType = EMoveType.Fly }
        super.onAttached(model)
    }

    override fun updateMoveType(): EMoveType {
        return EMoveType.Fly
    }
    override fun onDettached(attached: Model?) {
        (attached as? UnitModel)?.also { it.updateMoveType() }
    }

}
