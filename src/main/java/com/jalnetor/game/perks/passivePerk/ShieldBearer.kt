/*
 * When the perk is detached from a unit, removes the gear it allowed: a shield in the off hand
 * while the main hand holds a two-handed weapon. The shield is unequipped by a CItem un-equip
 * command, which is queued and run straight away.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.command.CItem
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk

class ShieldBearer: Perk() {
    override var name = "ShieldBearer"
    override var removeAfterBattle = false
    override var perkType = EPerkType.Passive

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        val source = attached as? UnitModel
        var isShieldBeared = false
        if (source != null) {
            val mainHand = source.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
            val offHand = source.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
            // Both parts must hold, so a shield next to a one-handed weapon or an empty main hand
            // is left alone.
            isShieldBeared = offHand?.weaponType == ItemModel.EWeaponType.Shield && mainHand?.isTwoHanded == true
            if (isShieldBeared) {
                val slot = source.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                if (slot != null) {
                    // This needs an empty slot in the party inventory; with a full inventory the
                    // shield stays on.
                    val emptySlot = source.party?.inventory?.getEmptySlot()
                    if (emptySlot != null) {
                        Global.cm.commandQueue.add(CItem(CItem.EItemCommand.UN_EQUIP, source, slot))
                        Global.cm.runCommands()
                    }
                }
            }
        }
    }
}
