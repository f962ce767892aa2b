/*
 * When the perk is detached from a unit, checks for the gear it allowed: a melee weapon or gun in
 * the off hand, plus a two-handed weapon in either hand. If that gear is found, the off-hand item
 * is unequipped by a CItem command, which is queued and run at once. Nothing happens when the
 * model it was attached to is not a unit.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.command.CItem
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk

class HeavyDualWield: Perk() {
    override var name = "HeavyDualWield"
    override var removeAfterBattle = false
    override var perkType = EPerkType.Passive

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        val source = attached as? UnitModel
        var isHeavyDualWield = false
        if (source != null) {
            val mainHand = source.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
            val offHand = source.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
            isHeavyDualWield = (offHand?.isMeleeWeapon == true || offHand?.weaponType == ItemModel.EWeaponType.Gun)
                    && (mainHand?.isTwoHanded == true || offHand?.isTwoHanded == true)
            if (isHeavyDualWield) {
                val slot = source.inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                if (slot != null) {
                    // The unequip goes ahead only while the party inventory reports an empty slot;
                    // otherwise the off-hand item stays equipped.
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
