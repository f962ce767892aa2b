/*
 * Builds a half-width, left-docked scroll shop window with 18 slots in rows of six, a sell button
 * and an upgrade table whose parent is this window. The constructor lays out the widgets once.
 * Each update casts the current building to ScrollShopModel and binds each slot presenter to the
 * matching entry of its scrollSlots.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.buildings.ScrollShopModel

class ScrollShopPresenter : BuildingWindow(
    true,
    true,
    BaseWindow.EWindowSize.Half,
    BaseWindow.EWindowPosition.Left
) {

    val outerTable = Table()
    val itemTable = Table()
    val equipmentItemTable = Table()

    /**
     * There are always 18 presenters. A model with fewer scrollSlots leaves the remaining
     * presenters bound to null through getOrNull.
     */
    val itemSlotPresenters = Array(18) {
        SlotPresenter()
    }

    val sellButton = TextButton(I18NManager.getBundle("sell_items"), Global.assets.uiSkin)

    init {

        hotKeyInfoTableY = 20f
        addNameTableCenter()
        table.add(outerTable).pad(5f).row()
        table.add(upgradeTable).height(110f).pad(10f).grow()
        upgradeTable.parentWindow = this

        sellButton.onTouchDown {
            // The party is assigned before opening, so the sell window shows the player party's
            // inventory.
            Windows.sellInventoryPresenter.party = Global.mc.playerParty
            Windows.sellInventoryPresenter.open()
            return@onTouchDown false
        }

        outerTable.add(itemTable).pad(5f)
        itemTable.add(equipmentItemTable).pad(5f).row()
        itemTable.add(sellButton).pad(5f).row()


        // six slots per row
        var x = 0;
        for (itemSlotPresenter in itemSlotPresenters) {
            x += 1;
            equipmentItemTable.add(itemSlotPresenter).size(40f).space(2f).padBottom(8f);
            // A row break follows every sixth slot, so the 18 slots fill three rows.
            if (x % 6 == 0) {
                equipmentItemTable.row();
            }
        }
    }

    override fun update() {
        super.update()
        // If the building is not a ScrollShopModel or is null, all 18 slots become empty. Apart
        // from super.update, no upgrade info is set here.
        val building: ScrollShopModel? = this.building as? ScrollShopModel

        for (i in itemSlotPresenters.indices) {
            itemSlotPresenters[i].slot = building?.scrollSlots?.getOrNull(i)
        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (slotPresenter in itemSlotPresenters) {
            Global.ui_stage.addFocusableActor(slotPresenter)
        }
        addFocusableActor(sellButton)
        addFocusableActor(upgradeTable.upgradeButton)
        // Focus starts on the first scroll slot. The slots are registered on the global UI stage,
        // the buttons through this window.
        setFirstFocuseActor(itemSlotPresenters[0])
    }
}
