/*
 * Shows one inventory, shop or quick slot as a scene2d button and handles clicks on it. Assigning
 * `slot` refreshes cached prices and the short name. `SlotInnerTable` then draws, each frame, the
 * item, a faded partner item, price labels, the quick index, the stack count, the name and an X
 * overlay. `defaultListener` reports hover to the tooltip and player window. On touch it uses,
 * sells or inspects the item, or calls `instantUse` when the FUNCTION input is held. `instantUse`
 * moves items between storage and party, sells, buys, unequips, equips, learns books, throws or
 * uses, depending on the slot kind.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.command.CItem
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.getEquipPosition
import com.jalnetor.game.view.ItemView
import com.jalnetor.game.view.UnitView

/**
 * The `clickable`, `sellSlot` and `quickSlot` arguments only set the starting values of the
 * mutable fields of the same meaning. The frame style comes from the skin entry "outline_dark".
 */
class SlotPresenter(
    clickable: Boolean = true,
    sellSlot: Boolean = false,
    quickSlot: Boolean = false,
) : Button(Global.assets.uiSkin.get("outline_dark", Button.ButtonStyle::class.java)) {

    /**
     * When true, hovering this slot makes it the selected slot of the player information window.
     */
    var partyInventorySlot = false
    /**
     * The short name is drawn above the slot only when this is true, the slot is not hidden and a
     * name exists.
     */
    var showName = false
    /**
     * Set by `updateName` whenever `slot` is assigned; it can also be overwritten directly before
     * drawing.
     */
    var shortName: String? = null
    /**
     * When false, the item is greyed in quick slots and the labels are greyed. A touch then only
     * opens a read-only item info window.
     */
    var isClickable: Boolean = clickable
    /**
     * True from the listener's enter until its exit.
     */
    var entered: Boolean = false
    /**
     * The four prices are copies taken by `updatePrice`. They do not follow later changes to the
     * slot until `updatePrice` runs again.
     */
    private var price = 0
    private var sellPrice = 0
    private var soulPrice = 0
    private var sellSoulPrice = 0
    /**
     * The "Q" label is drawn only for values above 0, so the default -1 and also 0 show nothing.
     */
    var quickIndex: Int = -1
    /**
     * Drawn with its top edge at the top of the slot, and skipped while `hide` is set.
     */
    var icon: TextureRegion? = null
    /**
     * When set, the item is drawn as a black silhouette, with no cooldown and no labels, and
     * hovering shows no tooltip.
     */
    var hide: Boolean = false
    /**
     * Greys the item with `unusableColor` whatever the other flags are.
     */
    var dimmed: Boolean = false
    /**
     * Switches drawing to `drawItemQuick`. A touch then acts on the selected unit at once instead
     * of opening the info window.
     */
    var quickSlot: Boolean = quickSlot
    /**
     * Centered over the slot when `equippable` is false.
     */
    val xIcon = Global.assets.getIcon("button_close_small")
    val unusableColor = Color(.5f, .5f, .5f, 1f)
    var goldIcon: TextureAtlas.AtlasRegion = Global.assets.smallGoldIcon
    var soulIcon: TextureAtlas.AtlasRegion = Global.assets.smallSoulIcon
    /**
     * When set, the labels show the sell prices and a touch sells or opens the info window in sell
     * mode.
     */
    var sellSlot: Boolean = sellSlot
    // when false, an x is drawn over the slot
    var equippable: Boolean = true
    /**
     * Each assignment, including null, refreshes the cached prices (all 0 for null) and the short
     * name.
     */
    var slot: Slot? = null
        set(value) {
            field = value
            updatePrice()
            updateName()
        }
    /**
     * Added as a free child in `init`, so it is drawn after the button's own content and lies on
     * top of it.
     */
    var innerTable = SlotInnerTable()

    /**
     * Draws everything of the slot except the frame and the tinted background. It reads all its
     * state from the enclosing `SlotPresenter`.
     */
    inner class SlotInnerTable : Table(Global.assets.uiSkin) {
        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            val slotPresenter = this@SlotPresenter
            // Sizes come from the parent presenter, or 0 when detached. The centre is truncated to
            // whole pixels: a 45 by 45 slot gives x = y = 22.
            val h = parent?.height ?: 0f
            val w = parent?.width ?: 0f
            val x = (w / 2f).toInt()
            val y = (h / 2f).toInt()
            val slot = slotPresenter.slot
            val pixelFont = Global.assets.pixelFont
            val infoFont = Global.assets.infoFont
            // Flushing first keeps sprites already queued from being cut by the scissor set up
            // next.
            batch.flush()
            // The clip starts 1 px in and is 3 px smaller, so for 45 by 45 it covers 42 by 42 from
            // (1,1). If `clipBegin` fails, nothing below is drawn, not even the labels or the X.
            if (clipBegin(getX() + 1f, getY() + 1f, w - 3f, h - 3f)) {
                if (!slotPresenter.hide) {
                    slotPresenter.icon?.let { icon ->
                        batch.draw(icon, getX(), getY() + h - icon.regionHeight)
                    }
                }
                if (slot != null) {
                    if (slotPresenter.hide) {
                        // The tint shader blackens the item; it is removed again after the item is
                        // drawn.
                        ShaderLoader.setTintShader(batch, 512f, 512f, Color.BLACK)
                    }
                    // Only views that are `ItemView` get drawn here; other views are skipped.
                    if (slot.itemModel?.view != null && slot.itemModel?.view is ItemView) {
                        val view = slot.itemModel?.view!! as ItemView?
                        val tint: Color? =
                            if (slotPresenter.quickSlot && !slotPresenter.isClickable || slotPresenter.dimmed) {
                                slotPresenter.unusableColor
                            } else {
                                null
                            }
                        // The cooldown overlay is requested only when the slot is visible and the
                        // item is not `DISPOSABLE`.
                        val cooldown = !slotPresenter.hide && slot.itemModel?.itemType != ItemModel.EItemType.DISPOSABLE
                        if (slotPresenter.quickSlot) {
                            view!!.drawItemQuick(
                                batch,
                                parentAlpha,
                                getX() + x,
                                getY() + y,
                                1f,
                                1f,
                                0f,
                                cooldown,
                                tint
                            )
                        } else {
                            view!!.drawItemCenter(
                                batch,
                                parentAlpha,
                                getX() + x,
                                getY() + y,
                                1f,
                                1f,
                                0f,
                                cooldown,
                                tint
                            )
                        }

                        // Resets the shared batch colour so that later draws are not tinted.
                        batch.color = Color.WHITE
                    }

                    // SECOND SLOT ITEM DRAW
                    if (slotPresenter.hide) {
                        // Restores the default shader and colour, so the labels and X drawn later
                        // are not blackened.
                        batch.shader = null
                        batch.color = Color.WHITE
                    }

                    // An empty slot marked `secondSlot` shows its partner slot's item, half
                    // transparent through `secondColor` and with no cooldown.
                    if (!slotPresenter.hide && slot.itemModel == null && slot.secondSlot) {
                        val secondSlot = slot.coupleSlot
                        val view = secondSlot?.itemModel?.view as? ItemView
                        if (view != null) {
                            if (slotPresenter.quickSlot) {
                                view.drawItemQuick(
                                    batch,
                                    parentAlpha,
                                    getX() + x,
                                    getY() + y,
                                    1f,
                                    1f,
                                    0f,
                                    false,
                                    secondColor
                                )
                            } else {
                                view.drawItemCenter(
                                    batch,
                                    parentAlpha,
                                    getX() + x,
                                    getY() + y,
                                    1f,
                                    1f,
                                    0f,
                                    false,
                                    secondColor
                                )
                            }
                            batch.color = Color.WHITE
                        }
                    }
                }
                // The queued item sprites must be flushed while the scissor is active, or they
                // would render unclipped.
                batch.flush()
                clipEnd()
                // Labels are drawn after `clipEnd`, so they can go past the slot. The prices sit
                // 10 px below the bottom edge.
                if (slot != null && !slotPresenter.hide) {
                    if (!slotPresenter.isClickable) {
                        // `pixelFont` is a shared asset, so the grey set here is reset to white at
                        // the end of this block.
                        pixelFont.color = slotPresenter.unusableColor
                    }
                    // Shop slots show buy prices. Gold goes at the left edge and soul 25 px to the
                    // right, each only when above 0.
                    if (slot.slotType == UnitInventory.EInventorySlots.SHOP) {
                        if (slot.itemModel != null) {
                            if (slotPresenter.price > 0) {
                                batch.draw(slotPresenter.goldIcon, getX(), getY() - 10f)
                                pixelFont.draw(
                                    batch, slotPresenter.price.toString(),
                                    getX() + 10f, getY()
                                )
                            }
                            if (slotPresenter.soulPrice > 0) {
                                batch.draw(slotPresenter.soulIcon, getX() + 25, getY() - 10f)
                                pixelFont.draw(
                                    batch, slotPresenter.soulPrice.toString(),
                                    getX() + 35f, getY()
                                )
                            }
                        }
                    } else if (slotPresenter.sellSlot && slot.itemModel != null) {
                        // Gold shows when there is a gold price or no soul price. So an item with
                        // both at 0 shows "0" gold, while a soul-only item shows just the soul
                        // price.
                        if (slotPresenter.sellPrice > 0 || slotPresenter.sellSoulPrice == 0) {
                            batch.draw(slotPresenter.goldIcon, getX(), getY() - 10f)
                            pixelFont.draw(
                                batch, slotPresenter.sellPrice.toString(),
                                getX() + 10f, getY()
                            )
                        }
                        if (slotPresenter.sellSoulPrice > 0) {
                            batch.draw(slotPresenter.soulIcon, getX() + 25, getY() - 10f)
                            pixelFont.draw(
                                batch, slotPresenter.sellSoulPrice.toString(),
                                getX() + 35f, getY()
                            )
                        }
                    }
                    // `infoFont` is shared, so it goes back to white right after the yellow label.
                    if (slotPresenter.quickIndex > 0) {
                        infoFont.setColor(Color.YELLOW)
                        infoFont.draw(
                            batch, "Q" + slotPresenter.quickIndex,
                            getX() + 3f, getY() + 10f
                        )
                        infoFont.setColor(Color.WHITE)
                    }
                    // The stack count shows near the right edge only for stacks of two or more.
                    if (slot.n > 1) {
                        pixelFont.draw(
                            batch, slot.n.toString(), getX() + w - 8,
                            getY() + 10
                        )
                    }
                    val name = slotPresenter.shortName
                    if (slotPresenter.showName && !slotPresenter.hide && name != null) {
                        // Centred over the slot width, 10 px above its top, without wrapping.
                        pixelFont.draw(
                            batch, name, getX(),
                            getY() + 10f + h, 0, name.length, w, Align.center, false, ""
                        )
                    }

                    if (!slotPresenter.isClickable) {
                        pixelFont.color = Color.WHITE
                    }
                }

                // The X is drawn even for an empty slot, but only when the clip above succeeded.
                if (!slotPresenter.equippable) {
                    batch.draw(
                        slotPresenter.xIcon,
                        getX() + w / 2 - slotPresenter.xIcon.regionWidth / 2,
                        getY() + h / 2 - slotPresenter.xIcon.regionHeight / 2
                    )
                }
            }
        }
    }

    /**
     * Disabling touch stops every listener, including `defaultListener`, from receiving events
     * until unlocked.
     */
    fun lock(bool: Boolean) {
        if (bool) {
            touchable = Touchable.disabled
        } else {
            touchable = Touchable.enabled
        }
    }

    var tooltipPosition = TooltipManager.EPosition.Upper
    /**
     * True only when the last window is the player information window in warehouse mode.
     * `instantUse` then moves items instead of using them.
     */
    val isInStorage: Boolean
        get() {
            return (Global.vc.lastWindow == Windows.playerInformationWindow
                    && Windows.playerInformationWindow.uiType == PlayerInformationWindow.UIType.EWareHouse)
        }
    /**
     * Added in `init`. `removeDefaultListener` and `addDefaultListener` detach and reattach this
     * same instance.
     */
    val defaultListener: ClickListener = object : ClickListener() {
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            super.enter(event, x, y, pointer, fromActor)
            // The hover tooltip is set only for a visible slot holding an item, but `entered` is
            // set for every slot.
            entered = true
            val slot = slot
            val item = slot?.itemModel
            if (partyInventorySlot) {
                Windows.playerInformationWindow.setSelectedSlot(this@SlotPresenter)
            }
            if (item != null && !hide) {
                TooltipManager.setItemTooltip(this@SlotPresenter, this@SlotPresenter.slot)
            }
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
            super.exit(event, x, y, pointer, toActor)
            entered = false
            // The selection is cleared on every exit, even for slots that never set it.
            Windows.playerInformationWindow.setSelectedSlot(null)
            TooltipManager.releaseTooltip()
        }

        // Always returns true, so the touch counts as handled in every path, including info mode
        // and a locked tutorial.
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (Global.infoMode) {
                return true
            }
            // Input is ignored only while a tutorial runs with its input lock on.
            if (!TutorialManager.isRunning || !TutorialManager.lockInput) {
                if (isClickable) {
                    // A quick slot needs a selected unit that is not restricted by `CannotAct`.
                    // Throwing is tried before use.
                    if (quickSlot) {
                        val unit = Global.mc.selectedModel
                        if (unit != null) {
                            if (!unit.isRestricted(UnitModel.ERestrictType.CannotAct)) {
                                if (slot != null && slot!!.isThrowable()) {
                                    slot!!.throwNearItem(unit)
                                } else if (slot != null && slot!!.isUsable(unit)) {
                                    slot!!.use(unit)
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("select_a_unit_message"), 2f)
                        }
                    } else if (sellSlot) {
                        // On a non-touch-only HUD, holding FUNCTION sells at once. Otherwise the
                        // info window opens in sell mode for the selected unit.
                        if (!Global.isTouchOnlyHUD() && InputManager.isButtonDown(
                                GameInput.FUNCTION
                            )
                        ) {
                            slot?.sellItem()
                        } else {
                            Windows.itemInfoWindow.unit = Global.mc.selectedModel
                            Windows.itemInfoWindow.sellSlot = true
                            Windows.itemInfoWindow.slot = slot
                            Windows.itemInfoWindow.open()
                        }
                    } else {
                        // Holding FUNCTION runs `instantUse`; a plain touch opens the info window
                        // for the selected unit.
                        if (slot?.itemModel != null) {
                            if (!Global.isTouchOnlyHUD() && InputManager.isButtonDown(
                                    GameInput.FUNCTION
                                )
                            ) {
                                instantUse()
                            } else {
                                Windows.itemInfoWindow.unit = Global.mc.selectedModel
                                Windows.itemInfoWindow.slot = slot
                                Windows.itemInfoWindow.open()
                            }
                        } else if (slot != null && slot!!.secondSlot) {
                            val slot = slot?.coupleSlot
                            if (slot != null) {
                                Windows.itemInfoWindow.unit = Global.mc.selectedModel
                                Windows.itemInfoWindow.slot = slot // TODO adapt for quick window and others
                                Windows.itemInfoWindow.open()
                            }
                        }
                    }
                } else {
                    // A non-clickable slot opens an info window for the item only, with no unit
                    // and no action buttons.
                    val item = slot?.itemModel
                    if (item != null) {
                        Windows.itemInfoWindow.unit = null
                        Windows.itemInfoWindow.setButtons = false
                        Windows.itemInfoWindow.itemModel = item
                        Windows.itemInfoWindow.open()
                    }
                }
            }
            return true
        }
    }

    init {
        // `TintedTable` fills the button's cell, while `innerTable` is a free actor that is not
        // laid out by the cell.
        add(TintedTable()).grow()
        addActor(innerTable)
        skin = Global.assets.uiSkin
        background = Global.assets.frameBackGround
        // Fixes the slot at 45 by 45.
        width = BUTTON_WIDTH
        height = BUTTON_HEIGHT
        touchable = Touchable.enabled

        addDefaultListener()
    }

    fun addDefaultListener() {
        addListener(defaultListener)
    }

    fun removeDefaultListener() {
        removeListener(defaultListener)
    }

    /**
     * A null slot or a missing price becomes 0, which hides that label.
     */
    fun updatePrice() {
        price = slot?.price ?: 0
        sellPrice = slot?.sellPrice ?: 0
        soulPrice = slot?.soulPrice ?: 0
        sellSoulPrice = slot?.sellSoulPrice ?: 0
    }

    /**
     * Null when there is no slot or no item.
     */
    fun updateName() {
        shortName = if (slot == null) {
            null
        } else {
            slot?.itemModel?.shortName
        }
    }

    /**
     * Performs the default action for the slot without opening a window. It is used when FUNCTION
     * is held on a normal slot.
     */
    fun instantUse() {
        val unit = Global.mc.selectedModel
        val item = slot?.itemModel
        if (isInStorage) {
            // An owner that is neither a unit nor a party marks a storage slot, so its item goes
            // into the window's party inventory. A null result from `set` plays the failure sound.
            if (slot?.owner !is UnitModel && slot?.owner !is Party) {
                val slot =
                    if (Windows.playerInformationWindow.party == null || slot == null) null else Windows.playerInformationWindow.party!!.inventory.set(
                        slot!!
                    )
                if (slot == null) {
                    SoundManager.playSound("negative_blip.wav")
                } else {
                    SoundManager.playSound("button_click.wav")
                }
            } else {
                val storedSlot = slot
                // Otherwise the item goes from the unit or party into town storage. On success the
                // window, the owner's unit view and the item view are refreshed.
                val slot = if (storedSlot == null) null else Global.mc.town.storage.set(storedSlot)
                if (slot == null) {
                    SoundManager.playSound("negative_blip.wav")
                } else {
                    SoundManager.playSound("button_click.wav")
                    Windows.playerInformationWindow.update()
                    (storedSlot?.owner?.view as? UnitView)?.updateViewUnits()
                    storedSlot?.itemModel?.matchView()
                }
            }
            return
        }
        // Outside storage, it needs a selected unit and a slot holding an item.
        if (unit == null || slot == null || item == null) {
            return
        }
        if (sellSlot) {
            slot!!.sellItem()
        } else if (slot?.slotType == UnitInventory.EInventorySlots.SHOP) {
            // Buys for the player party, passing true as the second argument.
            slot!!.buyItem(Global.mc.playerParty!!, true)
        } else {
            val inventory = unit.inventory
            inventory ?: return
            // A slot of the listed gear and accessory types holds equipped items. Any other slot
            // type is treated as carried items.
            when (slot!!.slotType) {
                UnitInventory.EInventorySlots.GEAR_HEAD,
                UnitInventory.EInventorySlots.GEAR_BODY,
                UnitInventory.EInventorySlots.GEAR_MAIN_HAND,
                UnitInventory.EInventorySlots.GEAR_OFF_HAND,
                UnitInventory.EInventorySlots.ACC,
                UnitInventory.EInventorySlots.ACC2 -> {
                    // the item is equipped, so it is taken off
                    val party = unit.party
                    // Unequipping runs only if the party inventory has an empty slot to receive
                    // the item; otherwise a full-inventory message shows.
                    if (party?.inventory?.getEmptySlot() != null) {
                        Global.cm.commandQueue.add(CItem(CItem.EItemCommand.UN_EQUIP, Global.mc.selectedModel!!, slot!!))
                        Global.cm.runCommands()
                    } else {
                        MessageManager.showBigMessage(I18NManager.getBundle("inventory_is_full_message"), 2f)
                    }
                }
                else -> {
                    // Accessories are checked first, so their equip position is not used: they
                    // always go to the `ACC` slot unless the unit's equip type is `None`.
                    val equipPosition = getEquipPosition(slot!!.itemModel!!)
                    if (slot!!.itemModel!!.itemType == ItemModel.EItemType.ACCESSORY) {
                        if (unit.equipType != EEquipType.None && slot != null) {
                            Global.cm.commandQueue.add(
                                CItem(
                                    CItem.EItemCommand.EQUIP,
                                    Global.mc.selectedModel!!, slot!!, inventory.getSlot(UnitInventory.EInventorySlots.ACC)
                                )
                            )
                            Global.cm.runCommands()
                        }
                    } else if (equipPosition == null) {
                        // Items with no equip position are tried in order: a learnable book, then
                        // a throwable, then a usable item. Windows close only when throwing or
                        // using reports success.
                        if (item is BookModel) {
                            val bookModel = slot?.itemModel as? BookModel
                            if (bookModel != null && bookModel.isLearnable(unit, true)) {
                                Global.cm.runCommands(
                                    CItem(
                                        CItem.EItemCommand.USE,
                                        unit, slot!!
                                    )
                                )
                            }
                        } else if (slot != null && slot?.isThrowable() == true) {
                            if (slot != null && slot!!.throwNearItem(unit)) {
                                Global.vc.closeAllWindows()
                            }
                        } else if (slot != null && slot?.isUsable(unit) == true) {
                            if (slot != null && slot!!.use(unit)) {
                                Global.vc.closeAllWindows()
                            }
                        }
                    } else if ((unit.equipType == EEquipType.NoArmor
                                && (equipPosition == UnitInventory.EInventorySlots.GEAR_HEAD || equipPosition == UnitInventory.EInventorySlots.GEAR_BODY))
                        || (unit.equipType == EEquipType.None)
                    ) {
                        // unit has no armor and doesn't require one
                    } else {
                        // Any other gear is queued for equipping into the unit's slot for that
                        // equip position, and the queue runs at once.
                        if (slot != null) {
                            Global.cm.commandQueue.add(
                                CItem(
                                    CItem.EItemCommand.EQUIP,
                                    Global.mc.selectedModel!!, slot!!, inventory.getSlot(equipPosition)
                                )
                            )
                            Global.cm.runCommands()
                        }
                    }
                }
            }
        }
    }

    fun update() {
    }

    /**
     * The slot size is 45 by 45, so the centre constants are 22.5. `secondColor` is a
     * half-transparent light grey, used for partner items.
     */
    companion object {
        const val BUTTON_HEIGHT = 45f
        const val BUTTON_WIDTH = 45f
        const val BUTTON_CENTER_X = BUTTON_WIDTH / 2f
        const val BUTTON_CENTER_Y = BUTTON_HEIGHT / 2f
        val secondColor = Color(.7f, .7f, .7f, .5f)
    }
}
