/*
 * Shows one item from a slot in a small centred window, optionally beside the item the current
 * unit already has equipped, and builds a row of action buttons for it (buy, sell, use, equip,
 * unequip, drop, quick slot and storage moves). Assigning slot sets itemModel, and the itemModel
 * setter fills the info tables, lays out the window through setWindow and, unless setButtons is
 * false, rebuilds buttonTable through setButtons. Most button handlers read the unit from
 * Global.mc.selectedModel, run or queue CItem commands through Global.cm, and then hide the
 * window. unit and showUpgradeInfo are read by the itemModel setter, so they must be set before
 * slot or itemModel. sellSlot, setButtons and unit are reset in onWindowClosed, so callers set
 * them again before each opening.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ItemInfoTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CItem
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import com.jalnetor.game.model.items.getEquipPosition
import com.jalnetor.game.perks.CursedWeapon
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView

import java.io.FileNotFoundException

class ItemInfoWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small, BaseWindow.EWindowPosition.Center) {
    val descriptionLabel = Label("", Global.assets.uiSkin)

    /**
     * Setting a slot also replaces itemModel with the slot's item, or null when the slot is null,
     * and that assignment triggers the whole refresh below.
     */
    var slot: Slot? = null
        set(slot) {
            field = slot
            this.itemModel = slot?.itemModel
        }
    /**
     * When false, the item setter clears buttonTable instead of building buttons, so the window
     * only shows information.
     */
    var setButtons = true
    val itemInfoTable = ItemInfoTable()
    /**
     * Holds the equipped item shown for comparison; it is placed in the layout only when setWindow
     * is called with addEquipped set to true.
     */
    val itemInfoTable2 = ItemInfoTable()
    /**
     * A null item is stored but skips every step below, so the tables, layout and buttons keep
     * whatever the previous item left in them.
     */
    var itemModel: ItemModel? = null
        set(item) {
            field = item
            if (item != null) {
                var hasEquippedWeaponToCompare = false
                var equippedWeaponToCompare: ItemModel? = null
                // With no unit there is no comparison, and the main table is filled with a null
                // unit and a null comparison item.
                var _unit: UnitModel? = unit
                if (_unit != null) {
                    equippedWeaponToCompare = item.getEquippedWeaponToCompare(_unit)
                    // The comparison column appears only for a different item: viewing the weapon
                    // the unit already holds shows a single column.
                    if (equippedWeaponToCompare != null && equippedWeaponToCompare != item) {
                        // The roles are swapped here: the equipped item is the subject and the
                        // viewed item is its comparison, with showEquipped marking this table.
                        itemInfoTable2.setInfo(equippedWeaponToCompare, _unit, item, showUpgradeInfo, 200f, showEquipped = true)
                        hasEquippedWeaponToCompare = true
                    }
                }
                // The comparison item is passed even when it is the viewed item itself, because
                // only the second table depends on the check above.
                itemInfoTable.setInfo(item, _unit, equippedWeaponToCompare, showUpgradeInfo, 200f)
                setWindow(hasEquippedWeaponToCompare)
                if (setButtons) {
                    setButtons()
                } else {
                    buttonTable.clear()
                }
            }
        }
    val buttonTable = Table()
    /**
     * Buys for the player party; on success it refreshes the owning building's presenter so the
     * shop stock redraws, then closes. A failed purchase leaves the window open.
     */
    var buyButton = TextButton(I18NManager.getBundle("buy_button"), Global.assets.uiSkin).apply {
        // Turning off touch on the label sends touches to the button, so the handler below
        // receives them.
        label.touchable = Touchable.disabled
        onTouchDown {
            if (slot?.buyItem(Global.mc.playerParty!!, true) == true) {
                ((slot?.owner as? BuildingModel))?.buildingPresenter?.update()
                hideTable()
            }
            // Returning true marks the touch as handled, whatever the outcome of the purchase.
            true
        }
    }
    /**
     * Same flow as buying: a successful sale refreshes the building presenter when the slot
     * belongs to a building, then hides the window.
     */
    var sellButton = TextButton(I18NManager.getBundle("sell_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            if (slot?.sellItem() == true) {
                ((slot?.owner as? BuildingModel))?.buildingPresenter?.update()
                hideTable()
            }
            true
        }
    }
    /**
     * Opens skill info for a book's ability or a scroll's use ability. For a book the unit can
     * upgrade, the unit's own copy of the ability is shown instead of the book's.
     */
    var infoButton = TextButton(I18NManager.getBundle("info_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            var i_model = itemModel
            var a_model = i_model as? BookModel
            var a: Ability? = a_model?.ability ?: (i_model as? ScrollModel)?.useAbility
            if (a_model != null && a_model.isBookUpgradable(unit)) {
                val unitAbilities = unit?.abilities
                var matchingBook: Ability? = null
                if (unitAbilities != null) {
                    // The unit's ability is matched to the book's ability by info name; if nothing
                    // matches, no window opens.
                    matchingBook = unitAbilities.firstOrNull { it.info.name == a?.info?.name }
                }
                if (matchingBook != null) {
                    Windows.skillInfoWindow.setAndOpen(matchingBook, null, false, true, false, false)
                }
            } else if (a != null) {
                Windows.skillInfoWindow.setAndOpen(a, null, false, false, false)
            }
            true
        }
    }

    /**
     * Throwable is checked before usable, so an item that is both is thrown. Either path also
     * closes the player information window. Nothing happens when unit is null.
     */
    var useButton = TextButton(I18NManager.getBundle("use_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            unit?.apply {
                if (slot?.isThrowable() == true) {
                    slot?.throwNearItem(this)
                    hideTable()
                    Windows.playerInformationWindow.hideTable()
                } else if (slot?.isUsable(this) == true) {
                    slot?.use(this)
                    hideTable()
                    Windows.playerInformationWindow.hideTable()
                }

            }

            true
        }
    }
    /**
     * Equips the item at the position from getEquipPosition. A unit that is not proficient,
     * outside the tutorial, gets a confirmation window first, and the equip runs only from its
     * callback.
     */
    var equipButton = TextButton(I18NManager.getBundle("equip_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            val unit = Global.mc.selectedModel
            val inventory = unit?.inventory
            val s = slot
            val i = itemModel
            val equipPosition = i?.let { getEquipPosition(it) }
            // Shared by the confirmation callback and the direct path, so both run the same EQUIP
            // command and then hide this window.
            val proceedToEquip: (UnitModel, Slot, UnitInventory, UnitInventory.EInventorySlots, ItemInfoWindow) -> Unit =
                    { unit, slot, inventory, slots, itemInfoWindow ->
                        Global.cm.runCommand(CItem(CItem.EItemCommand.EQUIP, unit, slot, inventory.getSlot(slots)))
                        itemInfoWindow.hideTable()
                    }
            if(s != null && inventory != null && equipPosition != null) {
                // inventory comes from unit and equipPosition comes from i, so the non-null check
                // above already rules out a null unit or item here.
                val proficient = i!!.isProficient(unit!!)
                if (Global.gameMode!=Environment.EGameMode.Tutorial && proficient == false) {
                    // The warning names the weapon type and its mastery type, with "???" when the
                    // weapon type has no mastery type.
                    Windows.confirmWindow.setAndOpenWindow(bundle("not_proficient"),bundle("not_proficient_warning_message",
                        i.weaponType.getName(),i.weaponType.masteryType?.getName()?: "???")
                    , {proceedToEquip(unit, s, inventory, equipPosition, this@ItemInfoWindow)},bundle("equip_button"),true)
                } else {
                    proceedToEquip(unit, s, inventory, equipPosition, this@ItemInfoWindow)
                }
            }
            true
        }
    }
    /**
     * Always targets ACC2, whatever getEquipPosition would return; setButtons offers it only to
     * AccOnly units viewing an accessory.
     */
    var equipAcc2Button = TextButton(I18NManager.getBundle("acc2_equip_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            val unit = Global.mc.selectedModel
            val inventory = unit?.inventory
            val s = slot
            val i = itemModel
            val slotToEquip = UnitInventory.EInventorySlots.ACC2
            if(s != null && inventory != null) {
                Global.cm.runCommand(CItem(CItem.EItemCommand.EQUIP, unit, s, inventory.getSlot(slotToEquip)))
                this@ItemInfoWindow.hideTable()
            }
            true
        }
    }

    /**
     * Uses a full InputListener rather than onTouchDown so that hover enter and exit can show and
     * release the tooltip.
     */
    var offHandEquipButton = TextButton(I18NManager.getBundle("offhand_equip_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        addListener(object : InputListener() {
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                val unit = Global.mc.selectedModel
                if(unit!=null){
                    // The description tooltip appears only for a selected unit whose
                    // DUAL_WIELD_MASTERY stat is zero or less.
                    if(unit.get(EStat.DUAL_WIELD_MASTERY)<=0){
                        TooltipManager.setTooltip(this@apply,null,null,I18NManager.getBundle("offhand_equip_button_desc"),180f)
                    }
                }

            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                val unit = Global.mc.selectedModel
                val s = slot
                val i = itemModel
                val inventory = unit?.inventory
                if(s != null && i!=null && inventory != null){
                    // Queues an EQUIP into GEAR_OFF_HAND, hides the window, then runs the queue,
                    // so the command executes after the window has closed.
                    Global.cm.commandQueue.add(CItem(CItem.EItemCommand.EQUIP, unit, s, inventory.getSlot(
                        UnitInventory.EInventorySlots.GEAR_OFF_HAND)))
                    hideTable()
                    Global.cm.runCommands()
                }


                return true
            }
        })
    }

    /**
     * Moves the item back to the party inventory. It needs at least one empty slot there;
     * otherwise a full-inventory message shows for 2 seconds and the window stays open.
     */
    var unEquipButton = TextButton(I18NManager.getBundle("unequip_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            val unit = Global.mc.selectedModel
            val s = slot
            val i = itemModel
            if (s != null && i != null) {
                val playerInventory = unit?.party?.inventory
                if (playerInventory?.getEmptySlot() != null) {
                    Global.cm.commandQueue.add(CItem(CItem.EItemCommand.UN_EQUIP, unit, s))
                    hideTable()
                    Global.cm.runCommands()
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("inventory_is_full_message"), 2f)
                }
            }
            true
        }
    }
    /**
     * Also acts as the upgrade button: setButtons changes its text when the book is upgradable.
     * The USE command runs only if isLearnable(unit, true) passes.
     */
    var memorizeButton = TextButton(I18NManager.getBundle("memorize_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {

            val unit = Global.mc.selectedModel
            val s = slot
            val i = itemModel
            if (unit != null) {
                val book = s?.itemModel as? BookModel
                if (book != null && book.isLearnable(unit, true)) {
                    Global.cm.runCommands(CItem(CItem.EItemCommand.USE, unit, s))
                    this@ItemInfoWindow.hideTable()
                    this@ItemInfoWindow.hideTable()
                }
            }
            true
        }
    }
    /**
     * Sends a storage item to the party shown in the player information window. A null result from
     * set plays the negative sound; the window hides in both cases once party and slot exist.
     */
    var toInventoryButton = TextButton(I18NManager.getBundle("to_inventory_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown{
            val unit = Global.mc.selectedModel
            val s = slot
            val i = itemModel

            val party = playerInformationWindow.party
            if (party != null && s != null) {
                if (party.inventory.set(s) == null) {
                    SoundManager.playSound("negative_blip.wav")
                } else {
                    SoundManager.playSound("button_click.wav")

                }
                hideTable()
            }
            true
        }
    }
    /**
     * Sends the item to the town storage. On success it refreshes the player information window,
     * the owner's unit view and the item's view. The window hides whether or not the move worked.
     */
    var toStorageButton = TextButton(I18NManager.getBundle("to_storage_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown{
            val unit = Global.mc.selectedModel
            val s = slot
            val i = itemModel

            if (s?.let { Global.mc.town.storage.set(it) } ==null) {
                SoundManager.playSound("negative_blip.wav")
            } else {
                SoundManager.playSound("button_click.wav")
                playerInformationWindow.update()
                (s?.owner?.view as? UnitView)?.updateViewUnits()
                s?.itemModel?.matchView()
            }
            hideTable()
            true
        }
    }
    /**
     * Read through Windows on every access, so it always refers to the current player information
     * window.
     */
    val playerInformationWindow: PlayerInformationWindow
        get() = Windows.playerInformationWindow
    /**
     * When true, setButtons offers only the sell button and ignores the slot type and unit.
     */
    var sellSlot = false
    var showUpgradeInfo = false

    /**
     * Rebuilds a two-row grid: the info table or tables on top and the buttons below. With a
     * comparison, an empty grown cell fills the second column so buttonTable stays under the first
     * table.
     */
    fun setWindow(addEquipped: Boolean = false) {
        table.clearChildren()
        table.add(itemInfoTable).width(240f).space(5f)
        if (addEquipped) {
            table.add(itemInfoTable2).width(240f).space(5f)
        }
        table.row()
        table.add(buttonTable).space(5f).grow()
        if (addEquipped) {
            table.add().space(5f).grow()
        }
    }

    /**
     * Adds appropriate buttons to the item window according to unit and slot
     */
    fun setButtons() {
        val unit = Global.mc.selectedModel
        val i_model = itemModel
        buttonTable.clear()
        val s = slot
        if (s == null || i_model == null) {
            return
        }

        // Priority order: a sell context, then a shop slot, then the need for a selected unit.
        // Each early return skips every later button, including the storage buttons at the end.
        if (sellSlot) {
            buttonTable.add(sellButton).pad(5f)
            return
        }
        if (s.slotType === UnitInventory.EInventorySlots.SHOP) {
            buttonTable.add(buyButton).pad(5f)
            return
        }
        if (unit == null) {
            return
        }
        if ((i_model is ScrollModel) && (i_model.useAbility != null)) {
            buttonTable.add(infoButton).pad(5f)
        }
        // A unit under the CannotAct restriction gets none of the action buttons below; the
        // storage move buttons are still added.
        if (!unit.isRestricted(UnitModel.ERestrictType.CannotAct)) {

            // A throwable item gets the use button here and may get a second one from the usable
            // branch below when it is not a book.
            if (slot?.isThrowable() == true && Global.mc.metaState !== Environment.EMetaState.Town) {
                buttonTable.add(useButton).pad(5f)
            }

            // The info button is added only when the book has an ability, and the memorize text is
            // set on every rebuild so it never keeps the previous item's label.
            if (i_model is BookModel) {
                buttonTable.add(memorizeButton).pad(5f)
                if(i_model.ability != null) {
                    buttonTable.add(infoButton).pad(5f)
                }
                if (i_model.isBookUpgradable(unit)) {
                    memorizeButton.setText(bundle("upgrade"))

                } else {
                    memorizeButton.setText(bundle("memorize_button"))
                }
            } else if ((slot?.isUsable(unit) == true) &&
                Global.mc.metaState !== Environment.EMetaState.Town
            ) {
                buttonTable.add(useButton).pad(5f)

            }
            val inventory = Global.mc.selectedModel?.inventory
            if (inventory != null && unit.isEquipAndUnEquippable()) {
                // An item in an equipment slot is already worn, so it gets an unequip button; an
                // item anywhere else is checked for equipping.
                when (slot?.slotType) {
                    UnitInventory.EInventorySlots.GEAR_HEAD,
                    UnitInventory.EInventorySlots.GEAR_BODY,
                    UnitInventory.EInventorySlots.GEAR_MAIN_HAND,
                    UnitInventory.EInventorySlots.GEAR_OFF_HAND,
                    UnitInventory.EInventorySlots.ACC,
                    UnitInventory.EInventorySlots.ACC2 -> if (slot?.itemModel != null) {
                        buttonTable.add(unEquipButton).pad(5f)
                    }
                    else -> if (slot?.itemModel != null && s != null) {
                        val slotToEquip = getEquipPosition(slot?.itemModel!!)
                        // Any equip type except None can equip an accessory, and AccOnly units
                        // also get the ACC2 button.
                        if(slot?.itemModel!!.itemType == ItemModel.EItemType.ACCESSORY){
                            if(unit.equipType!= EEquipType.None){
                                buttonTable.add(equipButton).pad(5f)
                            }
                            if(unit.equipType == EEquipType.AccOnly){
                                buttonTable.add(equipAcc2Button)
                            }
                        }else if(slotToEquip!=null){
                            // Example: a NoArmor unit viewing body armour has slotToEquip
                            // GEAR_BODY, so proceed is false and no equip button appears; the same
                            // unit viewing a weapon gets one.
                            var proceed = when(unit.equipType){
                                EEquipType.NoArmor -> slotToEquip!=UnitInventory.EInventorySlots.GEAR_HEAD && slotToEquip!=UnitInventory.EInventorySlots.GEAR_BODY
                                EEquipType.None -> false
                                EEquipType.AccOnly -> slotToEquip==UnitInventory.EInventorySlots.ACC
                                else -> true
                            }
                            if(proceed){
                                buttonTable.add(equipButton).pad(5f)
                                // The off-hand button is offered only alongside the normal equip
                                // button and only when isEquippableOnOffHand accepts the unit.
                                if(slot?.itemModel!!.isEquippableOnOffHand(unit)){
                                    buttonTable.add(offHandEquipButton).pad(5f)
                                }
                            }
                        }
                    }
                }
            }
            // Quick move button.
            if (((slot!=null && slot?.isUsable(unit) == true) || (slot!=null && slot?.isThrowable() == true)) && s != null) {
                val inventory = unit.party?.inventory
                // The index is -1 when the slot is not a quick slot or the party or inventory is
                // null, and that leads to the add button.
                val slotIndex = inventory?.quickSlots?.indexOf(s)?:-1
                if (slotIndex>=0) {
                    val quickMoveButton = TextButton(I18NManager.getBundle("quickslot_remove_button"), Global.assets.uiSkin).apply {
                        label.touchable = Touchable.disabled
                        onTouchDown {
                            // Removal uses the index captured when the buttons were built, so it
                            // relies on the quick slots not changing while the window is open.
                            unit.party?.inventory?.removeQuickSlot(slotIndex)
                            Global.hud?.updateQuickSlots(unit.party)
                            hideTable()
                            true
                        }
                    }
                    buttonTable.add(quickMoveButton)
                } else {
                    val quickMoveButton = TextButton(I18NManager.getBundle("quickslot_add_button"), Global.assets.uiSkin).apply {
                        label.touchable = Touchable.disabled
                        onTouchDown {
                            unit.party?.inventory?.setQuickSlot(s)
                            Global.hud?.updateQuickSlots(unit.party)
                            hideTable()
                            true
                        }
                    }
                    buttonTable.add(quickMoveButton)
                }
            }
            // Dropping is not offered in town, or for a unit that cannot equip and unequip.
            if (Global.mc.metaState !== Environment.EMetaState.Town &&
                unit.isEquipAndUnEquippable()
            ) {
                val dropButton = TextButton(I18NManager.getBundle("drop_button"), Global.assets.uiSkin).apply {
                    label.touchable = Touchable.disabled
                    onTouchDown {
                        if (slot != null && i_model != null) {
                            val unit = Global.mc.selectedModel
                            if (unit != null) {
                                // A cursed item owned by the unit cannot be dropped unless
                                // equalsAmong matches its slot type against null or SHOP.
                                if (slot?.owner == unit && i_model.hasPerk { it is CursedWeapon }) {
                                    if (slot?.slotType?.equalsAmong(null, UnitInventory.EInventorySlots.SHOP) != true) {
                                        MessageManager.showBigMessage(bundle("cannot_unequip_cursed_weapon_message"),2f)
                                        return@onTouchDown true
                                    }
                                }
                                // The item goes to the item slot of the first empty floor found
                                // from the unit's position.
                                val emptySlot = Global.mc.currentRoom?.getEmptyFloorsFrom(unit.xx,unit.yy)?.get(0)?.itemSlot
                                if (emptySlot!=null){
                                    // Example: from a stack of 3, n becomes 2 and a freshly
                                    // created item of the same name is placed on the floor. A
                                    // stack of 1 moves the slot itself, and n of 0 or less only
                                    // clears the item.
                                    if (slot!!.n>0) {
                                        val dropItemModel = if(slot!!.n>1) UnitGenerator.createItem(i_model.name) else null
                                        if(dropItemModel!=null){
                                            slot!!.n -= 1
                                            Global.cm.commandQueue.add(
                                                CItem(
                                                    CItem.EItemCommand.SET,
                                                    Global.mc.selectedModel,
                                                    dropItemModel,
                                                    emptySlot
                                                ).also { it.isDropped = true }
                                            )
                                        }else{
                                            Global.cm.commandQueue.add(
                                                CItem(
                                                    CItem.EItemCommand.SET,
                                                    Global.mc.selectedModel!!,
                                                    slot!!,
                                                    emptySlot
                                                ).also { it.isDropped = true }
                                            )
                                        }
                                    } else {
                                        slot!!.itemModel = null
                                    }
                                } else {
                                    MessageManager.showBigMessage(I18NManager.getBundle("cannot_drop_item_message"))
                                }
                                // Hides the window and runs the queue on every path that reaches
                                // this point, including when the drop failed.
                                hideTable()
                                Global.cm.runCommands()
                            }
                        }
                        true
                    }
                }
                buttonTable.add(dropButton).pad(5f)
            }
        }


        // In the warehouse view, items held by a unit or a party can go to storage, and items held
        // by anything else can go to the inventory.
        if(isInStorage()){
            if(slot?.owner is UnitModel || slot?.owner is Party){
                buttonTable.add(toStorageButton).pad(5f)
            }else{
                buttonTable.add(toInventoryButton).pad(5f)
            }
        }
    }

    /**
     * True only when the last window was the player information window and it is showing the
     * warehouse.
     */
    fun isInStorage(): Boolean {
        return Global.vc.lastWindow == playerInformationWindow && playerInformationWindow.uiType == PlayerInformationWindow.UIType.EWareHouse
    }

    /**
     * Resets the per-opening flags and the unit so that the next caller starts from defaults.
     */
    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()
        sellSlot = false
        setButtons = true
        unit = null
    }

    /**
     * Registers each button for focus navigation. The first child of buttonTable becomes the first
     * focused actor, whether or not it is a Button.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        firstFocuseActor = null
        for (a in buttonTable.children) {
            if (a is Button) Global.ui_stage!!.addFocusableActor(a)
            if (firstFocuseActor == null) firstFocuseActor = a
        }
    }

    /**
     * The MENU_PROCEED hot key is bound to the buy button, and the first layout has no comparison
     * column.
     */
    init {
        table.height = 330f
        descriptionLabel.setWrap(true)
        enrollHotKey(GameInput.MENU_PROCEED, buyButton)
        setWindow()
    }
}
