/*
 * Runs a building window where the player picks one upgradable item from the current unit's
 * equipment or the party inventory, then a compatible core, and either merges the two or
 * decomposes the item alone. Every selection change goes through the `slot` and `coreSlot`
 * setters, which update the two "selected" presenters and call `update()`. `update()` rebuilds all
 * list presenters, dimming and button states, then registers focus again. Setting `slot` always
 * clears `coreSlot`, so a core can only be chosen against the item currently selected. Merging is
 * handed off to `Windows.itemMergeWindow`, while decomposing is confirmed and applied here.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.InfoButton
import com.jalnetor.game.UI.ItemInfoTable
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat

class ItemUpgradeWindow: BuildingWindow(true, true, EWindowSize.Normal, EWindowPosition.Center){

    /**
     * The chosen core. The setter mirrors the value into `coreSlotPresenter` and calls `update()`,
     * so the core list's dimming and the merge/decompose button states are recomputed at once.
     */
    var coreSlot: Slot? = null
        set(value) {
            field = value
            coreSlotPresenter.slot = value
            update()
        }

    /**
     * Setting the item first clears `coreSlot`, because a core's compatibility depends on the
     * item. That inner assignment already runs `update()` through the `coreSlot` setter, so one
     * item change rebuilds the lists twice. The first rebuild sees the new `slot` field but the
     * old selected presenter.
     */
    var slot: Slot? = null
        set(value) {
            field = value
            coreSlot = null
            selectedSlotPresenter.slot = value
            update()
        }

    override var windowName: String? = "item_upgrade_shop"
    var leftTable = Table()
    var rightTable = Table()

    var unitItemTable = TintedTable()
    var partyItemTable = TintedTable()
    /**
     * `setScrollingDisabled(false, true)` leaves horizontal scrolling on and turns vertical
     * scrolling off, so the row of items scrolls sideways only; the core pane below is set up the
     * same way.
     */
    var partyItemPane = partyItemTable.createScrollPane().apply { setScrollingDisabled(false,true) }
    var coreTable = TintedTable()
    var corePane = coreTable.createScrollPane().apply { setScrollingDisabled(false,true) }
    var abilityInnerTable = Table()
    var itemInfoTable = ItemInfoTable()
    var abilityOuterTable = Table(Global.assets.uiSkin)
    /**
     * Cap on `fortifier` for the party inventory list only. Party items at or above it are left
     * out, and an item with no `fortifier` counts as 1. Equipped items are not checked against it.
     */
    var maxUpgradeLevel = 16

    /**
     * The label is made untouchable so touches on the text are hit-tested to the button itself,
     * where the `onTouchDown` handler below is attached.
     */
    var decomposeButton = TextButton(I18NManager.getBundle("decompose"), Global.assets.uiSkin, "text_large").apply {
        label.touchable = Touchable.disabled
    }
    var decomposeInfoButton = InfoButton(bundle("decompose"), bundle("decompose_desc"))

    var mergeButton = TextButton(I18NManager.getBundle("merge"), Global.assets.uiSkin, "text_large").apply {
        label.touchable = Touchable.disabled
    }
    var mergeInfoButton = InfoButton(bundle("merge"), bundle("merge_desc", "20"))

    var statTable = StatTable(EStat.Soul, 2)

    /**
     * Presenters created by the last `update()` for equipped items, party items and cores. The
     * list is cleared and refilled on every rebuild, and `addFocusableActors()` uses it for focus
     * order.
     */
    var slotPresenters = arrayListOf<SlotPresenter>()
    var selectedSlotPresenter = SlotPresenter()
    var coreSlotPresenter = SlotPresenter()

    var coreDescLabel = Label(bundle("core_desc"), Global.assets.uiSkin).apply {
        setWrap(true)
    }

    var selectedLabel = UnderlinedLabel(bundle("selected_item"), EFontSize.Medium)
    var selectedCoreLabel = UnderlinedLabel(bundle("selected_core"), EFontSize.Medium)

    /**
     * Lays out a left column (character switcher, then the rows for equipped items, inventory
     * items and cores) and a right column (the selected item and core presenters, then the merge
     * and decompose buttons).
     */
    init {
        hotKeyInfoTableY = 20f
        charChangeTable.addNextPrevButton( )
        addNameTableCenter( )

        val centerTable = Table()
        table.add(centerTable).grow()
        centerTable.add(leftTable).width(280f).grow().pad(5f).grow()
        centerTable.add(rightTable).width(250f).grow().pad(5f).grow().row()

        leftTable.add(charChangeTable).pad(5f).width(275f).row()
        leftTable.add(abilityOuterTable).width(275f).growY().row()

        val equipped_label = Label(bundle("equipped"), Global.assets.uiSkin)
        val inven_label = Label(bundle("inven"), Global.assets.uiSkin)

        val core_label = Label(bundle("core"), Global.assets.uiSkin).apply {
            addTooltip(bundle("core"), bundle("core_desc"), TooltipManager.EPosition.Upper)
        }

        val equippedTable = Table(Global.assets.uiSkin)
        val invenTable = Table(Global.assets.uiSkin)
        val coreOuterTable = Table(Global.assets.uiSkin)

        abilityOuterTable.add(equippedTable).height(50f).growX().row()
        equippedTable.add(equipped_label).width(60f)
        equippedTable.add(unitItemTable).grow()

        abilityOuterTable.add().height(5f).row()
        abilityOuterTable.add(invenTable).growX().height(50f).row()
        invenTable.add(inven_label).width(60f)
        invenTable.add(partyItemPane).grow()

        abilityOuterTable.add().height(5f).row()
        abilityOuterTable.add(coreOuterTable).growX().height(80f).row()
        coreOuterTable.add(core_label).width(60f)
        coreOuterTable.add(corePane).grow()

        val selectTable = Table()
        rightTable.add(selectTable).width(250f).grow().pad(5f).row()
        selectTable.add(selectedLabel).expandX()
        selectTable.add(selectedCoreLabel).expandX().row()

        // The default presenter listeners are removed so these two presenters react only to the
        // handlers below, where a tap deselects instead of doing the default action.
        selectedSlotPresenter.removeDefaultListener()
        coreSlotPresenter.removeDefaultListener()

        // On a touch-only HUD, a tap opens the item's tooltip window with a "remove" action that
        // clears the selection. Otherwise the tap clears it at once. Returning true consumes the
        // touch.
        selectedSlotPresenter.onTouchDown {
            if (Global.isTouchOnlyHUD()) {
                slot?.itemModel?.run {
                    Windows.tooltipWindow.open(this, bundle("remove")) {
                        // The qualified `this` is needed because inside `run` the receiver is the
                        // item model, not the window.
                        this@ItemUpgradeWindow.slot = null
                    }
                }
            } else {
                slot = null
            }

            true
        }
        selectedSlotPresenter.addListener(object : InputListener() {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setItemTooltip(selectedSlotPresenter, selectedSlotPresenter.slot)
            }
        })

        coreSlotPresenter.onTouchDown {
            if (Global.isTouchOnlyHUD()) {
                coreSlot?.itemModel?.run {
                    Windows.tooltipWindow.open(this, bundle("remove")) {
                        this@ItemUpgradeWindow.coreSlot = null
                    }
                }
            } else {
                coreSlot = null
            }

            true
        }
        coreSlotPresenter.addListener(object : InputListener() {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setItemTooltip(coreSlotPresenter, coreSlotPresenter.slot)
            }
        })

        selectTable.add(selectedSlotPresenter).size(40f, 50f).pad(5f)
        selectTable.add(coreSlotPresenter).size(40f, 50f).pad(5f)

        rightTable.add(mergeButton).colspan(2).expandX().height(32f).space(4f).fill()
        // The info buttons go into the layout only on a touch-only HUD. On other HUDs the row ends
        // without them, and the hover tooltips added further down remain.
        if (Global.isTouchOnlyHUD()) rightTable.add(mergeInfoButton).row() else rightTable.row()
        rightTable.add(decomposeButton).colspan(2).expandX().height(32f).space(4f).fill()
        if (Global.isTouchOnlyHUD()) rightTable.add(decomposeInfoButton).row() else rightTable.row()

        // The checks run in this order: an item is selected, no core is selected, and an equipped
        // item (its slot has a `slotType`) has a free party slot for the result. Then the first
        // equip perk must be a `CustomPerk` with perk items. Each failure shows a message and
        // returns false.
        decomposeButton.onTouchDown {
            val itemModel = slot?.itemModel
            if (itemModel == null) {
                MessageManager.showBigMessage(bundle("select_item_first_message"))
                false
            } else if (coreSlot?.itemModel != null) {
                MessageManager.showBigMessage(bundle("remove_core_first_message"))
                false
            } else if (itemModel.slot?.slotType != null && unit?.party?.inventory?.getEmptySlot() == null) {
                // An equipped item needs a free party inventory slot for its result
                MessageManager.showBigMessage(bundle("no_space_in_inventory"))
                false
            } else {
                // Only the first equip perk is examined; if it is absent or not a `CustomPerk`,
                // the item is reported as having no property.
                val perk = itemModel.equipPerks?.getOrNull(0) as? CustomPerk
                if (perk == null || perk.perkItems.isNullOrEmpty()) {
                    MessageManager.showBigMessage(bundle("item_has_no_property_message"))
                    false
                } else {
                    Windows.confirmWindow.setAndOpenWindow(bundle("decompose"), bundle("are_you_sure_to_decompose_message"), {
                        // If `decompose()` returns null, nothing further happens and no message is
                        // shown. Otherwise the original item leaves its slot and the result goes
                        // into the party inventory. The building is then used, the unit view is
                        // refreshed, the lists are rebuilt, the info table is emptied, and a
                        // result dialog is shown.
                        itemModel.decompose()?.run {
                            this@ItemUpgradeWindow.slot?.removeItem()
                            this@ItemUpgradeWindow.unit?.party?.inventory?.set(this)
                            matchView()

                            building?.useBuilding(true)
                            this@ItemUpgradeWindow.unit?.matchView()

                            update()
                            itemInfoTable.clear()

                            SoundManager.playSound("positive_blip.wav")
                            Windows.confirmWindow.setAndOpenWindow(bundle("decompose"), bundle("decomposed_text"), null, null, false)
                        }
                    })

                    true
                }
            }
        }

        decomposeButton.addTooltip(bundle("decompose"), bundle("decompose_desc"), TooltipManager.EPosition.Upper)

        // The merge itself is not done here: both selected slots are passed to the merge window,
        // which is then opened. The handler returns false in every case.
        mergeButton.onTouchDown {
            val item = slot?.itemModel
            val core = coreSlot?.itemModel

            if (item == null || core == null) {
                MessageManager.showBigMessage(bundle("select_item_and_core_first_message"))
            } else {
                Windows.itemMergeWindow.slot = this.slot
                Windows.itemMergeWindow.slot2 = this.coreSlot
                Windows.itemMergeWindow.open()
            }

            false
        }

        mergeButton.addTooltip(bundle("merge"), bundle("merge_desc", "20"), TooltipManager.EPosition.Upper)

    }

    /**
     * Rebuilds every list from scratch, so any presenter references held from a previous call are
     * no longer shown.
     */
    override fun update() {
        super.update()
        statTable.setDigit(0)
        unitItemTable.clear()
        partyItemTable.clear()
        coreTable.clear()
        slotPresenters.clear()

        // The button states match the handler checks. With an item and a core selected, merge is
        // enabled and decompose is disabled. With only an item selected, it is the other way
        // round.
        mergeButton.isDisabled = slot?.itemModel == null || coreSlot?.itemModel == null
        decomposeButton.isDisabled = slot?.itemModel == null || coreSlot?.itemModel != null

        unit?.run {
            // Despite its name, this becomes true only when a core presenter is added; it decides
            // whether the core description text is shown instead.
            var haveEquipSlot = false

            // The five gear slots are checked in a fixed order. A null inventory or an empty slot
            // yields null, which the safe call skips.
            for (slot in arrayListOf(
                inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND),
                inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND),
                inventory?.getSlot(UnitInventory.EInventorySlots.GEAR_BODY),
                inventory?.getSlot(UnitInventory.EInventorySlots.ACC),
                inventory?.getSlot(UnitInventory.EInventorySlots.ACC2))) {
                slot?.itemModel?.run {
                    // Equipped items are filtered only by `isUpgradable`, with no `fortifier` cap.
                    if (isUpgradable) {
                        SlotPresenter().apply {
                            this.slot = slot
                            this.removeDefaultListener()

                            slotPresenters.add(this)

                            onTouchDown {
                                if (Global.isTouchOnlyHUD()) {
                                    this.slot?.itemModel?.run {
                                        Windows.tooltipWindow.open(this, bundle("select_item")) {
                                            this@ItemUpgradeWindow.slot = this@apply.slot
                                        }
                                    }
                                } else {
                                    this@ItemUpgradeWindow.slot = this.slot
                                }

                                true
                            }
                            addListener(object : InputListener() {
                                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                    TooltipManager.releaseTooltip()
                                }
                                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                    TooltipManager.setItemTooltip(this@apply, this@apply.slot?.itemModel)
                                }
                            })

                            unitItemTable.add(this).size(35f, 40f).space(2f)
                        }
                    }
                }
            }

            party?.inventory?.run {
                // An upgradable party item under the cap goes to the inventory row, and `continue`
                // stops the same slot from also being tested as a core. With `maxUpgradeLevel` 16,
                // an item with `fortifier` 15 is listed and one with 16 is not.
                for (slot in slots ?: emptyArray()) {
                    if (slot?.itemModel?.isUpgradable == true && ((slot?.itemModel?.fortifier ?: 1) < maxUpgradeLevel)) {
                        SlotPresenter().apply {
                            this.slot = slot
                            this.removeDefaultListener()

                            slotPresenters.add(this)

                            onTouchDown {
                                if (Global.isTouchOnlyHUD()) {
                                    this.slot?.itemModel?.run {
                                        Windows.tooltipWindow.open(this, bundle("select_item")) {
                                            this@ItemUpgradeWindow.slot = this@apply.slot
                                        }
                                    }
                                } else {
                                    this@ItemUpgradeWindow.slot = this.slot
                                }

                                true
                            }
                            addListener(object : InputListener() {
                                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                    TooltipManager.releaseTooltip()
                                }
                                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                    TooltipManager.setItemTooltip(this@apply, this@apply.slot?.itemModel)
                                }
                            })
                            partyItemTable.add(this).size(35f, 40f).space(2f)
                        }

                        continue
                    }
                    // Cores are picked by item type alone, whether or not they are upgradable. A
                    // core that is also upgradable and under the cap lands in the inventory row
                    // instead.
                    if (slot?.itemModel?.itemType == ItemModel.EItemType.CORE) {
                        SlotPresenter().apply {
                            this.slot = slot
                            this.removeDefaultListener()

                            slotPresenters.add(this)
                            haveEquipSlot = true

                            // Compatibility is fixed when the list is built, against the item
                            // selected at that moment. It stays current because every item change
                            // runs `update()`. With no item selected, it is false.
                            val attachable = this@ItemUpgradeWindow.slot?.itemModel?.run {
                                this.isAttacheable(slot?.itemModel as? ItemModel.CoreModel )
                            } ?: false

                            // There are three outcomes. With no item selected, the player is told
                            // to choose one first. With a compatible core, the core is selected,
                            // through the tooltip window on a touch-only HUD. With an incompatible
                            // core, a type-mismatch message is shown.
                            onTouchDown {
                                if (this@ItemUpgradeWindow.slot?.itemModel == null) {
                                    MessageManager.showBigMessage(bundle("choose_an_item_to_merge_first_message"), 2f)
                                } else if (attachable) {
                                    if (Global.isTouchOnlyHUD()) {
                                        this.slot?.itemModel?.run {
                                            Windows.tooltipWindow.open(this, bundle("select_core")) {
                                                this@ItemUpgradeWindow.coreSlot = this@apply.slot
                                            }
                                        }
                                    } else {
                                        this@ItemUpgradeWindow.coreSlot = this.slot
                                    }
                                } else {
                                    MessageManager.showBigMessage(bundle("weapon_type_is_different_message"), 2f)
                                }

                                true
                            }
                            // A core is dimmed only when an item is selected and the core does not
                            // fit it. With no item selected, all cores look normal even though
                            // they cannot be picked yet.
                            dimmed = this@ItemUpgradeWindow.slot?.itemModel != null && !attachable
                            addListener(object : InputListener() {
                                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                    TooltipManager.releaseTooltip()
                                }
                                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                    TooltipManager.setItemTooltip(this@apply, this@apply.slot?.itemModel)
                                }
                            })
                            coreTable.add(this).size(35f, 40f).space(2f)
                        }
                    }
                }
                // The description label replaces the core row when the party inventory holds no
                // listed core. If the party or its inventory is null, this block is skipped and
                // the row stays empty.
                if (!haveEquipSlot) {
                    coreTable.add(coreDescLabel).width(180f)
                }
            }
        }

        // Focus has to be registered again here because the old list presenters were just
        // discarded.
        addFocusableActors()
    }

    /**
     * The selection is reset before the window opens. Each assignment runs `update()` against the
     * current unit.
     */
    override fun open(): Boolean {
        slot = null
        coreSlot = null

        return super.open( )
    }

    /**
     * The focus order is the list presenters, then the selected item and core presenters, then
     * decompose and merge. The first focused actor is the first list presenter, or null when no
     * list presenter was built.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        for (slotPresenter in slotPresenters) {
            // List presenters are registered through `Global.ui_stage`, while the fixed widgets
            // below use the window's own `addFocusableActor`.
            Global.ui_stage.addFocusableActor(slotPresenter)
        }
        addFocusableActor(selectedSlotPresenter)
        addFocusableActor(coreSlotPresenter)
        addFocusableActor(decomposeButton)
        addFocusableActor(mergeButton)
        setFirstFocuseActor(slotPresenters.getOrNull(0))
        // The info buttons are registered for focus under the same touch-only condition that added
        // them to the layout.
        if (Global.isTouchOnlyHUD()) {
            mergeInfoButton.addFocusableActor()
            decomposeInfoButton.addFocusableActor()
        }
    }

}
