/*
 * Holds one ability for a unit. Setting an ability unequips the old one and equips the new one. If
 * no unit is set yet, the assignment is ignored.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.model.UnitModel

class SkillSlot {
    var ability: Ability? = null
        set(value) {
            // Without a unit the setter skips even `field = value`, so the slot stays empty or
            // keeps its previous ability.
            if (unit != null) {
                if (field != null) {
                    field?.unEquip(unit!!)
                }
                if (value != null) {
                    value.equip(unit!!)
                }
                field = value
            }
        }

    var unit: UnitModel? = null
    var slotType = EAbilitySlotType.Main
}
