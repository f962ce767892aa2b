/*
 * Wraps a dead unit as a corpse item. Construction links the unit back to this corpse, takes it
 * off the room, flattens its height and marks machinery units as scrap. While the corpse moves,
 * position updates are forwarded to the unit. When the corpse is removed and the unit is still
 * DEAD, it loses its non-class perks, and unsummoned player party members drop their most
 * expensive weapons before the base removal runs.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class CorpseModel(unitModel: UnitModel) : ItemModel() {
    var unit: UnitModel = unitModel
    var isScrap: Boolean = false

    init {
        name = "corpse"
        noShadow = true
        unit.corpse = this
        unit.onRoom = false
        modelHeight = Height(0f)
        isScrap = unit.isInCategory(EUnitCategory.Machinary);
    }


    override fun updateContentPosition() {
        unit.updatePositionFromContainer(this)
        // The unit's top height is recomputed after it takes its position from this corpse and
        // before its own contents are placed.
        unit.computeTopHeight()
        unit.updateContentPosition()
    }


    override fun onRemoved() {
        if (unit.state == EUnitState.DEAD) {
            unit.perks?.let {
                // iterate a snapshot, perks are removed while looping
                for (perk in it.begin()) {
                    if (perk != null) {
                        perk.perkType.let {
                            // Class perks are kept and every other perk type is removed.
                            if(perk.perkType!= Perk.EPerkType.Class)
                                unit.removePerk(perk);
                        }
                    }
                }
                // Pairs with the begin() call above and runs only after the loop is done.
                it.end()
            }

            // Summoned units never drop weapons here.
            if(unit.summonedType!=ESummonType.Summon) {
                if (unit.isOrWasPlayerPartyMember()) {
                    //Players drop their most expensive weapons
                    unit.dropMostExpensiveWeapons();
                }
            }



        }

        super.onRemoved()
    }
}
