/*
 * Lets a unit activate a device and then deals with an item lying on the device's floor. If the
 * item is used on pickup, a derived CItem USE command uses it. A scrap corpse gives a charge to a
 * character's set_scrap ability and is removed. Any other item that is not a corpse is picked up
 * through a derived PICK_UP command, and a corpse that is not scrap is left where it is. The
 * constructor works out the device from the model passed in, and applyMotion ends the command
 * straight away.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel

class CActivateDevice(model: UnitModel?, device: Model?) : Command() {

    var device: UnitModel? = null
    /**
     * The floor under the model that was passed in. It is also used to find a unit standing there
     * to act as the device.
     */
    var deviceFloor: FloorModel?
    var applied = false
    var model: UnitModel? = null

    var itemModel:  ItemModel? = null

    var pickUp = false
    override var name: String = "command_activate_device"
    override val hasMotion: Boolean = true
    override fun reset() {
        super.reset()
        model = null
        deviceFloor = null
        device = null
        applied = false
        pickUp = false
        itemModel = null
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val model = this.model
        if (model != null) {
            device?.onActivated(model)

            val deviceFloorItemSlot = deviceFloor?.itemSlot
            val deviceFloorItemModel = deviceFloorItemSlot?.itemModel
            // item lying on the device's floor:
            if (deviceFloorItemSlot?.itemModel != null) {
                // A corpse that is not scrap skips all item handling.
                if (deviceFloorItemModel !is CorpseModel ||
                        (deviceFloorItemModel as CorpseModel).isScrap
                ) {
                    // used on pickup
                    if (deviceFloorItemSlot?.itemModel?.useOnPickup == true) {
                        val item = CItem(
                                CItem.EItemCommand.USE,
                                model,
                                deviceFloorItemSlot)
                        item.soundName = "item.wav"
                        cm.addDerivedCommand(item)
                        return
                    }

                    // scrap
                    if (deviceFloorItemModel is CorpseModel && (deviceFloorItemModel as CorpseModel).isScrap) {
                        // Only CHAR units that have a set_scrap ability can extract scrap; for any
                        // other unit the scrap stays on the floor.
                        if (model?.unitType == EUnitType.CHAR) {
                            val extractAbility = model!!.abilities?.find { a -> a.name == "set_scrap" }
                            if (extractAbility != null) {
                                extractAbility.currentCharge++
                                (deviceFloorItemModel as Model).removeFromRoom()
                                (deviceFloorItemModel as CorpseModel?)!!.matchView()
                            }
                        }
                        // pick up
                    } else {
                        val cPickUp = CItem(CItem.EItemCommand.PICK_UP,
                                this.model,
                                deviceFloorItemSlot)
                        cm.addDerivedCommand(cPickUp)
                    }
                }
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        // The command has no motion of its own to play, so both branches end it at once.
        super.applyMotion(cm)
        if (applied) {
            onCommandDone()
        } else {
            onCommandDone()
        }
    }

    init {
        this.model = model
        deviceFloor = if (device != null) device.floor() else null
        // A DeviceModel is used as it is. For any other model, the device is the UnitModel on its
        // floor, if one is there; otherwise it is null and onActivated is not called.
        this.device = when {
            device is DeviceModel -> {
                device
            }
            deviceFloor?.content is UnitModel -> {
                deviceFloor?.content as UnitModel?
            }
            else -> {
                null
            }
        }
    }
}
