/*
 * Gives a unit extra perks: a knowledge perk and a skill perk, each on its own chance, then one
 * trait drawn from the asset-defined merc traits that fit its role and class. A quirk from a pool
 * filtered the same way may follow. TraitInfo describes one pool entry and the rules that keep it
 * away from unfitting units.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitRole
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

object MercTraitAdder {

    fun addMercTraits(unit: UnitModel?, className: String? = null) {
        if (unit != null) {
            // An explicit className overrides the unit's own, both for the template role lookup
            // and for the class filters below.
            val unitClassName = className ?: unit.className
            val role = Global.assets.getUnitTemplate(unitClassName)?.unitRole
            // A null role or a null class array sets no limit, and an entry is dropped when the
            // unit already has something the entry excludes.
            val traits = Global.assets.mercTraits.filter { (it.unitRole == null || it.unitRole == role) && it.bannedClasses?.contains(unitClassName) != true &&
                    it.allowedClasses?.contains(unitClassName) != false && !it.hasMutuallyExclusiveTrait(unit) }

            if (Randomizer.static.isInPercent(33)) {
                unit.addPerk(Global.assets.perkInfoMap["AdditionalKnowledge"]!!.createPerk(1, null))
            }

            if (Randomizer.static.isInPercent(40)) {
                unit.addPerk(Global.assets.perkInfoMap["AdditionalSkill"]!!.createPerk(Randomizer.static.nextIntFromTo(1, 2), null))
            }

            if (traits.size > 0) {
                val trait = traits.getRandom()
                // The chosen trait is stored as a Trait perk and hidden from the perk info table.
                unit.addPerk(PerkGenerator.createPerk(trait?.perkName)?.apply{ perkType = Perk.EPerkType.Trait; displayOnPerkInfoTable = false })

                // Higher trait levels raise the chance of an extra quirk
                if (Randomizer.static.isInPercent((trait?.traitLevel ?: 0) * 33)) {
                    // The quirk roll passes 66 for a level 2 trait and 99 for level 3, and a null
                    // trait passes 0.
                    val quirks = Global.assets.mercQuirks?.filter { (it.unitRole == null || it.unitRole == role) && it.bannedClasses?.contains(unitClassName) != true &&
                            it.allowedClasses?.contains(unitClassName) != false && !it.hasMutuallyExclusiveTrait(unit) }
                    if ((quirks?.size ?: 0) > 0) {
                        val quirk = quirks?.getRandom()
                        unit.addPerk(PerkGenerator.createPerk(quirk?.perkName)?.apply{ perkType = Perk.EPerkType.Trait; displayOnPerkInfoTable = false }, false)
                    }
                }
            }
        }
    }

    class TraitInfo {
        var traitLevel: Int = 1
        var perkName: String? = null
        var unitRole: EUnitRole? = null
        var bannedClasses: Array<String>? = null
        var allowedClasses: Array<String>? = null
        var meTraits: Array<String>? = null

        // Entries of meTraits may name either a perk or a unit category
        fun hasMutuallyExclusiveTrait(unit: UnitModel): Boolean {
            // Names are matched against EUnitCategory constants, so a name that matches no
            // constant counts only through hasPerk.
            return meTraits?.any{ unit.hasPerk(it) || EUnitCategory.values().find{ c -> c.name == it }?.let{ category -> unit.isInCategory(category) } == true } == true
        }
    }
}
