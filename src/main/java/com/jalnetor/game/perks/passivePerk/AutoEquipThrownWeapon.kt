/*
 * At the end of each phase, this passive perk tries to pick the unit's main-hand backup item back
 * up. It finds the current-room floor holding that exact item and takes that floor's item slot. It
 * then issues a PICK_UP command for that slot.
 */
package com.jalnetor.game.perks.passivePerk

import com.jalnetor.game.Global
import com.jalnetor.game.command.CItem
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk

class AutoEquipThrownWeapon : Perk() {
    override var perkType = EPerkType.Passive

    override fun phaseEndAction() {
        super.phaseEndAction()
        val m = modelAttached as? UnitModel
        var toEquipSlot: Slot? = null
        val inventory = m?.inventory
        if (m == null || inventory == null) return
        val backupItem: ItemModel? = inventory.itemMainHandBackup
        inventory.itemOffHandBackup
        if (backupItem == null) return
        Global.mc.let {
            // Only the first floor whose item matches is used; with no room or no match,
            // toEquipSlot stays null and nothing runs.
            it.currentRoom?.floors?.firstOrNull { entry ->
                entry.value.itemModel == backupItem
            }?.let { entry ->
                toEquipSlot = entry.value?.itemSlot
            }
        }
        toEquipSlot?.let { slot ->
            if (slot.owner != inventory.owner && slot.owner != m.party) {
                Global.cm.runCommands(CItem(CItem.EItemCommand.PICK_UP, m, slot))
            }
        }
    }
}
