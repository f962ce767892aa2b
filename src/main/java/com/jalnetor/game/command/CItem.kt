/*
 * Carries out one item action as a command: picking up, using, removing, equipping, unequipping,
 * placing, creating or returning a thrown weapon. applyModelChange changes the model for the
 * chosen EItemCommand and records success in applied. It often hands follow-up CItem commands to
 * the command manager instead of doing the work itself. applyMotion relies on the fields the model
 * step left (applied, itemModel, slotAfter, isDropped) to refresh views, play sounds and finish
 * the command. A thrown weapon is tracked through backup fields on the unit's inventory: a
 * successful SET with throwMainWeapon fills them, and a later PICK_UP of that same item uses them
 * to re-equip.
 */
package com.jalnetor.game.command

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.getEquipPosition
import com.jalnetor.game.perks.CursedWeapon
import com.jalnetor.game.perks.passivePerk.HeavyDualWield
import com.jalnetor.game.perks.passivePerk.ShieldBearer
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.UnitView
import ktx.actors.then

/**
 * The mutable fields serve as both input and output: constructors fill only some of them, and
 * applyModelChange may overwrite itemModel and slotAfter with what it actually moved, for
 * applyMotion to read.
 */
class CItem : Command {
    override var name: String = "Item"
    override val hasMotion: Boolean = true
    /**
     * Every constructor overwrites this default, so PICK_UP only remains when a command is built
     * some other way.
     */
    var itemCommandType: EItemCommand = EItemCommand.PICK_UP
    /**
     * Constructors accept only UnitModel?, but the field is typed Model?, so each branch casts it
     * back with as? and treats a failed cast like null.
     */
    var model: Model? = null
    /**
     * Source slot of the item; REMOVE, USE and UN_EQUIP need it, while EQUIP and SET can work from
     * itemModel instead.
     */
    var slotBefore: Slot? = null
    /**
     * Target slot; EQUIP derives it from the item's equip position when null, and SET and CREATE
     * replace it with the first empty floor when the given floor is taken.
     */
    var slotAfter: Slot? = null
    var soundName: String? = null
    var itemModel: ItemModel? = null
    /**
     * Read only by SET when there is no item in slotBefore; it sends the detached itemModel to the
     * party inventory rather than to a floor.
     */
    var toInven: Boolean = false
    /**
     * Makes applyMotion play the drop animation for SET and CREATE instead of finishing at once;
     * PICK_UP sets it on the SET it queues when the inventory is full.
     */
    var isDropped: Boolean = false
    /**
     * Read only by backupWeapons, which runs after a successful SET.
     */
    var throwMainWeapon: Boolean = false

    /**
     * With Kryo's VersionFieldSerializer this field counts as added at the given version, so data
     * written before it existed still reads, leaving it null.
     */
    @VersionFieldSerializer.Since(260305)
    var n: Int? = null

    /**
     * Starts false and is set only by applyModelChange; applyMotion does its per-type work only
     * when it is true and otherwise just finishes the command.
     */
    var applied: Boolean = false


    /**
     * NONE is what the name constructor picks for an unknown template, and both phases do nothing
     * for it.
     */
    enum class EItemCommand {
        PICK_UP, USE, REMOVE, EQUIP, UN_EQUIP, SET, CREATE, NONE, RETURN_THROWN
    }


    /**
     * Used for actions that need no slot, such as RETURN_THROWN.
     */
    constructor(type: EItemCommand, model: UnitModel?) : super() {
        this.itemCommandType = type
        this.model = model
    }

    /**
     * Used when the item is identified by the slot it sits in.
     */
    constructor(type: EItemCommand, model: UnitModel?, slotBefore: Slot, slotAfter: Slot? = null) : super() {
        this.slotBefore = slotBefore
        this.slotAfter = slotAfter
        this.itemCommandType = type
        this.model = model
    }

    /**
     * Used for an item that is not tied to a source slot, such as a detached item to place or
     * equip.
     */
    constructor(type: EItemCommand, model: UnitModel?, item: ItemModel, slotAfter: Slot? = null) : super() {
        this.itemModel = item
        this.slotAfter = slotAfter
        this.itemCommandType = type
        this.model = model
    }

    /**
     * Builds a fresh item from the named template as a CREATE into slotAfter; when no template
     * matches, only the type is set to NONE, leaving slotAfter and model unset.
     */
    constructor(name: String, slotAfter: Slot, model: UnitModel? = null) : super() {
        Global.assets.getItemTemplate(name)?.let {
            itemModel = it.createItem()
            itemCommandType = EItemCommand.CREATE
            this.slotAfter = slotAfter
            this.model = model
        } ?: run {
            itemCommandType = EItemCommand.NONE
        }
    }

    /**
     * Every early return below is made from inside an inline lambda (let), so it leaves this whole
     * method with applied false.
     */
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // Cleared on every item command, including NONE and ones that fail.
        Global.cm.undoCounter = 0

        // Copying the var property into a local val lets Kotlin smart-cast it to non-null inside
        // the branches.
        val slotBefore = slotBefore

        when (itemCommandType) {
            EItemCommand.RETURN_THROWN -> {
                val unit = model as? UnitModel
                // applied takes the result of returnThrownWeapon; a model that is not a unit gives
                // false.
                applied = unit?.returnThrownWeapon() ?: false
            }

            EItemCommand.NONE -> Unit

            EItemCommand.PICK_UP -> {
                val unit = model as? UnitModel
                // Corpses and empty slots are not picked up; applied stays false, so applyMotion
                // shows the inventory-full message.
                if (slotBefore != null && slotBefore.itemModel != null && slotBefore.itemModel !is CorpseModel) {
                    itemModel = slotBefore.itemModel

                    var processed = false

                    if (unit != null) {
                        // A thrown weapon coming back is re-equipped in the hands it was thrown from
                        unit.inventory?.let { inventory ->
                            if (inventory.itemMainHandBackup == itemModel) {
                                // Both hand slots are read only when the picked-up item is the
                                // remembered thrown weapon.
                                val mainHandSlot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                                val offHandSlot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                                val itemOffHandBackup = inventory.itemOffHandBackup

                                // If neither case matches (main hand is taken by something else),
                                // processed stays false and the item goes through the normal
                                // pick-up below.
                                when {
                                    // An empty main hand simply receives the returned weapon
                                    // through a queued EQUIP.
                                    mainHandSlot.itemModel == null -> {
                                        cm.addDerivedCommand(
                                            CItem(
                                                EItemCommand.EQUIP,
                                                unit,
                                                slotBefore,
                                                mainHandSlot
                                            )
                                        )
                                        applied = true
                                        processed = true
                                    }

                                    // The one-handed weapon remembered at throw time now sits in
                                    // the main hand with the off hand free, so two EQUIPs are
                                    // queued: the returned weapon into the main hand, then the
                                    // remembered weapon into the off hand.
                                    itemOffHandBackup != null &&
                                            mainHandSlot.itemModel == itemOffHandBackup &&
                                            offHandSlot.itemModel == null -> {
                                        cm.addDerivedCommand(CItem(EItemCommand.EQUIP, unit, slotBefore, mainHandSlot))
                                        cm.addDerivedCommand(
                                            CItem(
                                                EItemCommand.EQUIP,
                                                unit,
                                                itemOffHandBackup,
                                                offHandSlot
                                            )
                                        )
                                        applied = true
                                        processed = true
                                    }
                                }

                                // Backups are cleared whenever the item matched, even when neither
                                // case applied, so they are used at most once.
                                inventory.itemMainHandBackup = null
                                inventory.itemOffHandBackup = null
                            }
                        }

                        if (!processed) {
                            if (unit.isPlayerMember()) {
                                // set(slotBefore) returns the inventory slot the item went to, or
                                // null when it could not be stored.
                                slotAfter = unit.party?.inventory?.set(slotBefore)

                                if (slotAfter != null) {
                                    applied = true
                                } else {
                                    // Inventory full: the item is moved to the nearest empty floor
                                    // from the unit by a queued SET that animates as a drop.
                                    // applied stays false here, so the inventory-full message
                                    // still appears.
                                    val fl =
                                        Global.mc.currentRoom?.getEmptySlotFloorFrom(unit.xx, unit.yy, unit)?.itemSlot

                                    if (fl != null) {
                                        cm.addDerivedCommand(CItem(EItemCommand.SET, unit, slotBefore, fl).apply {
                                            isDropped = true
                                        })
                                    } else {
                                        // With no free floor either, the item is taken out of the
                                        // room and its view refreshed.
                                        itemModel?.removeFromRoom()
                                        itemModel?.matchView()
                                    }
                                }
                            } else {
                                // Non-party units take the item directly: it is logged, given to
                                // the unit, cleared from its slot and marked as off the room.
                                LogManager.addLog(LogManager.ELogType.LOG_Pickup, unit, itemModel)
                                unit.enemyPickUp(itemModel)
                                slotBefore.itemModel = null
                                applied = true
                                itemModel?.onRoom = false
                            }
                        }
                    }
                }
            }

            EItemCommand.USE -> {
                val unit = model as? UnitModel
                if (slotBefore != null) {
                    // An item is used up only when useItem returns true; for example a consumed
                    // potion queues a REMOVE on the same slot, with a null model.
                    if (slotBefore.itemModel?.useItem(unit, null) == true) {
                        applied = true
                        cm.addDerivedCommand(CItem(EItemCommand.REMOVE, null, slotBefore))
                    }
                }
            }

            EItemCommand.REMOVE -> {
                // The item is captured before removal so applyMotion can still refresh its view.
                itemModel = slotBefore?.itemModel
                applied = slotBefore?.removeItem() ?: false
            }

            EItemCommand.EQUIP -> {
                // Without an explicit item, the item in slotBefore is the one to equip.
                if (itemModel == null) itemModel = if (slotBefore != null) slotBefore.itemModel else null

                if (slotBefore?.itemModel != null || itemModel != null) {
                    itemModel?.let { item ->
                        if (item.hasPerk({ it is CursedWeapon })) {
                            item.slot?.let {
                                if ((it.slotType != null)
                                    && (it.slotType != UnitInventory.EInventorySlots.SHOP)
                                ) {
                                    MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), 2f)
                                    applied = false
                                    return
                                }
                            }
                        }
                    }

                    // With no target given, the slot comes from the item's equip position in the
                    // acting unit's inventory; without one slotAfter stays null and nothing
                    // happens.
                    if (slotAfter == null) {
                        val position = itemModel?.getEquipPosition()

                        if (position != null) {
                            val unit = model as? UnitModel
                            slotAfter = unit?.inventory?.getSlot(position)
                        }
                    }

                    slotAfter?.let { item ->
                        val replacedItem = item.itemModel
                        // A cursed item already in the target slot would be displaced, so it
                        // blocks the equip the same way.
                        replacedItem?.let { itemModel ->
                            if (itemModel.hasPerk({ it is CursedWeapon })) {
                                if (slotAfter?.slotType != null) {
                                    if (slotAfter?.slotType != UnitInventory.EInventorySlots.SHOP) {
                                        MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), 2f)
                                        applied = false
                                        return
                                    }
                                }
                            }
                        }

                        val unit = slotAfter?.owner as? UnitModel
                        var ok = true
                        // Set when a perk allows this item and the one in the coupled slot to be held together
                        var isCompatible = false

                        // horse is the item in the slot coupled to the target; heroMainWeapon is
                        // the item being equipped.
                        val horseSlot = slotAfter?.coupleSlot
                        val horse = horseSlot?.itemModel
                        val heroMainWeapon = itemModel

                        // ShieldBearer allows a two-handed melee weapon or gun going into the main
                        // hand beside a shield, and also a shield being equipped beside such a
                        // weapon; the second case does not check the target slot type.
                        if (unit != null &&
                            unit.hasPerk({ it is ShieldBearer }) &&
                            horse != null
                        ) {
                            if (heroMainWeapon != null &&
                                (
                                        heroMainWeapon.isMeleeWeapon ||
                                                heroMainWeapon.weaponType === ItemModel.EWeaponType.Gun
                                        ) &&
                                heroMainWeapon.isTwoHanded &&
                                slotAfter?.slotType == UnitInventory.EInventorySlots.GEAR_MAIN_HAND &&
                                horse.itemType == ItemModel.EItemType.SHIELD
                            ) {
                                isCompatible = true
                            } else if (heroMainWeapon != null &&
                                heroMainWeapon.itemType == ItemModel.EItemType.SHIELD &&
                                (horse.isMeleeWeapon || horse.weaponType === ItemModel.EWeaponType.Gun) &&
                                horse.isTwoHanded
                            ) {
                                isCompatible = true
                            }
                        }

                        // HeavyDualWield allows a pair where at least one item is two-handed and
                        // each is either a non-spear melee weapon or a gun.
                        if (unit != null &&
                            unit.hasPerk({ item ->
                                item is HeavyDualWield
                            }) &&
                            horse != null &&
                            heroMainWeapon != null
                        ) {
                            if ((heroMainWeapon.isTwoHanded || horse.isTwoHanded) &&
                                (
                                        (heroMainWeapon.isMeleeWeapon &&
                                                heroMainWeapon.weaponType != ItemModel.EWeaponType.Spear) ||
                                                heroMainWeapon.weaponType == ItemModel.EWeaponType.Gun
                                        ) &&
                                (
                                        (horse.isMeleeWeapon &&
                                                horse.weaponType != ItemModel.EWeaponType.Spear) ||
                                                horse.weaponType == ItemModel.EWeaponType.Gun
                                        )
                            ) {
                                isCompatible = true
                            }
                        }

                        // A two-handed item forces the coupled slot to be emptied into the party inventory
                        if (horseSlot != null &&
                            horse != null &&
                            (heroMainWeapon?.isTwoHanded == true || horse.isTwoHanded) &&
                            !isCompatible
                        ) {
                            // The coupled item would have to leave its slot, so a cursed one
                            // blocks the equip.
                            if (horse.hasPerk({ it is CursedWeapon })) {
                                MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), 2f)
                                applied = false
                                return
                            }

                            // The empty-slot lookup only checks that there is space; the move
                            // itself is the queued UN_EQUIP. With no party or a full inventory, ok
                            // is false, nothing is equipped and applied stays false.
                            ok = (
                                    unit?.party?.inventory?.getEmptySlot()?.also {
                                        cm.addDerivedCommand(CItem(EItemCommand.UN_EQUIP, unit, horseSlot))
                                    }
                                    ) != null
                        }

                        if (ok) {
                            // JUMP is sampled before the change so the effect of the new gear can
                            // be compared.
                            val jumpPrevious = unit?.get(EStat.JUMP)

                            if (slotBefore != null) {
                                // Coming from a slot, the two slots swap contents, so whatever was
                                // in the target ends up in slotBefore.
                                slotAfter?.exchangeItem(slotBefore)
                            } else {
                                // A detached item is placed directly, and anything it displaces
                                // goes to the party inventory or, when that fails, into the room
                                // near the unit.
                                slotAfter?.itemModel = itemModel

                                if (replacedItem != null) {
                                    val unitM = model as? UnitModel

                                    if (unitM?.party?.inventory?.set(replacedItem) != true) {
                                        Global.mc.currentRoom?.setItem(model as? UnitModel, replacedItem)
                                    }
                                }
                            }

                            if (jumpPrevious != null) {
                                val jumpCurrent = unit?.get(EStat.JUMP)
                                // Warns only when JUMP drops below 1: for example 2 to 0 warns,
                                // while 3 to 1 does not because 1 is not below 1.
                                if (jumpCurrent != null && jumpCurrent < jumpPrevious && jumpCurrent < 1) {
                                    MessageManager.showBigMessage(
                                        bundle("jump_stat_dec_warning_message"),
                                        2.0f,
                                        MessageManager.EMessagePosition.Middle,
                                        MessageManager.EMessageType.Negative
                                    )
                                }
                            }

                            applied = true
                        }
                    }
                }
            }

            EItemCommand.UN_EQUIP -> {
                if (slotBefore != null && slotBefore.itemModel != null) {
                    // Falls back to the selected model when the slot belongs to no unit.
                    val unit = (slotBefore.owner as? UnitModel) ?: Global.mc.selectedModel
                    if (unit != null) {
                        slotBefore.itemModel?.let {
                            // Cursed items are checked again here, so UN_EQUIP refuses with the
                            // same message and returns with applied false.
                            if (it.hasPerk({ it is CursedWeapon })) {
                                if (slotBefore.slotType?.let {
                                        it.equalsAmong(null, UnitInventory.EInventorySlots.SHOP)
                                    } != true) {
                                    MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"), 2f)
                                    applied = false
                                    return
                                }
                            }
                        }

                        itemModel = slotBefore.itemModel
                        // slotAfter becomes the inventory slot that received the item, or null
                        // when the inventory is full, in which case applied stays false.
                        slotAfter = unit.party?.inventory?.set(slotBefore)

                        if (slotAfter != null) {
                            applied = true
                        }
                    }
                }
            }

            EItemCommand.SET -> {
                // The detached item is captured before itemModel is overwritten by the slot branch
                // below.
                val item = itemModel
                if (slotBefore != null && slotBefore.itemModel != null) {
                    itemModel = slotBefore.itemModel

                    // Moving from a slot: an empty target floor takes the item by swapping slots.
                    if (slotAfter != null && slotAfter!!.owner is FloorModel &&
                        (slotAfter!!.owner as FloorModel).isEmpty()
                    ) {
                        slotAfter?.exchangeItem(slotBefore)
                        applied = true
                    } else {
                        val floor = slotAfter?.owner as? FloorModel
                        if (floor != null) {
                            // Otherwise the floor is still used when it holds no item and its
                            // content is either absent or a unit whose ignoreState() is true;
                            // failing that, the first floor from getEmptyFloorsFrom is used.
                            if (floor.itemModel == null &&
                                (floor.content == null || (floor.content as? UnitModel)?.ignoreState() == true)
                            ) {
                                slotAfter?.exchangeItem(slotBefore)
                                applied = true
                            } else {
                                val floors = mc.currentRoom?.getEmptyFloorsFrom(floor.xx, floor.yy)

                                if (!floors.isNullOrEmpty()) {
                                    slotAfter = floors[0].itemSlot
                                    slotAfter?.exchangeItem(slotBefore)
                                    applied = true
                                }
                            }
                        }
                    }
                } else if (item != null) {
                    // Placing a detached item: toInven sends it to the party inventory in a count
                    // of n, or 1 when n is null.
                    if (toInven) {
                        var unit = model as? UnitModel

                        if (unit == null) unit = Global.mc.selectedModel

                        val saveToInven = unit?.party?.inventory?.set(item, n ?: 1)

                        if (saveToInven == true) {
                            item.onRoom = false
                            applied = true
                        } else {
                            // If the inventory refuses it, the item is placed in the room instead.
                            if (Global.mc.currentRoom?.setItem(unit, item) == true) {
                                item.matchView()
                                applied = true
                            }
                        }
                    } else {
                        if (slotAfter != null && slotAfter!!.owner is FloorModel &&
                            (slotAfter!!.owner as FloorModel).isEmpty()
                        ) {
                            slotAfter?.itemModel = item
                            applied = true
                        } else {
                            val floor = slotAfter?.owner as? FloorModel
                            if (floor != null) {
                                // The rule differs from the slot branch: a DEVICE unit always
                                // blocks, and any other occupant allows placement only when HP is
                                // at most 0. Content that is not a unit, or a unit with no HP
                                // value, falls back to -1 and so allows it.
                                if (floor.itemModel == null &&
                                    (floor.content as? UnitModel)?.unitType != EUnitType.DEVICE &&
                                    (floor.content == null ||
                                            ((floor.content as? UnitModel)?.get(EStat.HP) ?: -1) <= 0)
                                ) {
                                    slotAfter?.itemModel = item
                                    applied = true
                                } else {
                                    val floors = mc.currentRoom?.getEmptyFloorsFrom(floor.xx, floor.yy)

                                    if (!floors.isNullOrEmpty()) {
                                        slotAfter = floors[0].itemSlot
                                        slotAfter?.itemModel = item
                                        applied = true
                                    }
                                }
                            }
                        }
                    }
                }
                // Weapon backups are recorded only after the item has actually landed somewhere.
                if (applied) backupWeapons(cm)
            }

            EItemCommand.CREATE -> {
                // Same placement rule as SET: an empty floor takes the item, otherwise the search
                // for an empty floor starts from the target's owner.
                if (slotAfter != null && slotAfter!!.owner is FloorModel &&
                    (slotAfter!!.owner as FloorModel).isEmpty()
                ) {
                    slotAfter!!.itemModel = itemModel
                    applied = true
                } else {
                    slotAfter?.let { sl ->
                        sl.owner?.let { m ->
                            mc.currentRoom?.getEmptyFloorsFrom(m.xx, m.yy)?.let { list ->
                                if (list.isNotEmpty()) {
                                    slotAfter = list[0].itemSlot
                                    slotAfter?.itemModel = itemModel
                                    applied = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Remembers the thrown weapon and a one-handed weapon still held, so they can be re-equipped on pick-up
    fun backupWeapons(cm: CommandManager) {
        if (!throwMainWeapon) return
        // The thrown item left slotBefore, so that slot's owner is the thrower; any other owner
        // ends the method without changes.
        val unit = slotBefore?.owner as? UnitModel ?: return
        val inventory = unit.inventory ?: return
        inventory.itemMainHandBackup = itemModel
        val mainHandSlot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
        val offHandSlot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)

        // The off hand is checked first; for example, a one-handed melee item left in the off hand
        // becomes the backup, and the main hand is used only when the off hand is empty.
        val nextWeapon = offHandSlot.itemModel ?: mainHandSlot.itemModel

        if (nextWeapon?.itemType in listOf(
                ItemModel.EItemType.ONE_HAND_MELEE,
                ItemModel.EItemType.ONE_HAND_RANGED
            )
        ) {
            inventory.itemOffHandBackup = nextWeapon
        }
    }

    override fun reset() {
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // Per-type view work runs only after a successful model change.
        if (applied) {
            when (itemCommandType) {
                EItemCommand.NONE -> Unit

                EItemCommand.RETURN_THROWN -> {
                    // The unit view is refreshed if there is one, and the sound plays only in that
                    // case, while onCommandDone always runs.
                    val unit = (model?.view as? UnitView).let { u ->
                        u?.also {
                            u.match()
                        }
                    }
                    if (unit != null) {
                        SoundManager.playSound("item.wav")
                    }

                    onCommandDone()
                }

                EItemCommand.PICK_UP -> {
                    (model?.view as? UnitView)?.also {
                        onCommandDone()
                        SoundManager.playSound("item.wav")
                    }

                    itemModel?.matchView()
                }

                EItemCommand.USE -> {
                    val view = (itemModel?.view as? ItemView)

                    if (applied) SoundManager.playSound("item.wav")

                    (model?.view as? UnitView)?.also {
                        if (view is ItemView) {
                            onCommandDone()
                        } else {
                            onCommandDone()
                        }
                    }
                    itemModel?.matchView()
                }

                EItemCommand.REMOVE -> {
                    // The window is updated because the removed item may have come from the
                    // player's gear or inventory.
                    Windows.playerInformationWindow.update()
                    itemModel?.matchView()
                    onCommandDone()
                }

                EItemCommand.EQUIP, EItemCommand.UN_EQUIP -> {
                    (model?.view as? UnitView)?.updateViewUnits()
                    Windows.playerInformationWindow.update()
                    itemModel?.matchView()
                    onCommandDone()
                }

                EItemCommand.SET -> {
                    itemModel?.matchView()
                    (slotAfter?.owner?.view as? FloorView)?.also { floor ->
                        (itemModel?.view as? ItemView)?.also {
                            it.matchShadow(floor)
                        }
                    }
                    if (isDropped) {
                        setDropAnimation()
                    } else {
                        onCommandDone()
                    }
                }

                EItemCommand.CREATE -> {
                    itemModel?.matchView()
                    (slotAfter?.owner?.view as? FloorView)?.also { floor ->
                        (itemModel?.view as? ItemView)?.also {
                            it.matchShadow(floor)
                        }
                    }
                    if (isDropped) {
                        setDropAnimation()
                    } else {
                        onCommandDone()
                    }
                }
            }
        } else {
            // Any failure, including a pick-up rerouted to the floor or a corpse, shows the
            // inventory-full message for PICK_UP; other types finish silently.
            if (itemCommandType == EItemCommand.PICK_UP) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("inventory_is_full_message"),
                    2f,
                    MessageManager.EMessagePosition.Top
                )
            }

            onCommandDone()
        }
    }

    // The item starts at the unit's floor and jumps onto its target floor
    fun setDropAnimation() {
        // onCommandDone is called before the animation starts, so the jump plays without holding
        // up the command.
        val unit = model
        onCommandDone()

        if (unit != null) {
            // The item view starts on the floor under the unit, then jumps to the target floor's
            // position over 0.4, and the landing sound plays after the jump through ktx's then
            // sequencing.
            val floor = Global.mc.currentRoom?.get(unit.xx, unit.yy)
            (slotAfter?.owner?.view as? FloorView)?.also { f ->
                (itemModel?.view as? ItemView)?.setPosition(floor)
                (itemModel?.view as? ItemView)?.addAction(
                    ExtActions.jumpTo(
                        f.x,
                        f.logicalY,
                        f.screenHeight,
                        0.4f
                    ) then ExtActions.execute { SoundManager.playSound("land.wav") })
            }
        }
    }

}
