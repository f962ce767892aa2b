/*
 * A half-width left-side window for a weapon-shop building: a grid of ten item slots in two rows
 * of five, a sell button, the base window's reroll button and an upgrade table. The layout is
 * built once in init. update() fills the slots from the building's item list when the building is
 * a WeaponShopModel, then passes levels to the upgrade info and refreshes the upgrade table.
 * addFocusableActors registers the slots, sell, reroll and upgrade buttons for focus navigation,
 * starting on the first slot.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.buildings.WeaponShopModel

class WeaponShopPresenter: BuildingWindow(autoClose = true, hotKeyToClose = true
    , EWindowSize.Half, EWindowPosition.Left) {
    val outerTable = Table()
    val itemTable = Table()

    val equipmentItemTable = Table()
    /**
     * Slot order matters: init lays these out five per row, and update fills them by index from
     * the building's item slots.
     */
    val itemSlotPresenters = Array(10) { SlotPresenter() }

    /**
     * With the label not touchable, hits on the button text resolve to the button actor itself.
     */
    val sellButton = TextButton(I18NManager.getBundle("sell_items"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
    }

    init {
        hotKeyInfoTableY = 20f
        addNameTableCenter()

        table.add(outerTable).pad(5f).grow()
        outerTable.add(itemTable).pad(5f).row()
        val buttonTable = Table().apply {
            // The row is fixed at 220 wide, so the sell button takes whatever the 80-wide reroll
            // button leaves.
            outerTable.add(this).space(5f).width(220f).row()
            add(sellButton).grow().space(5f)
            add(rerollButton).width(80f).space(5f)
        }

        outerTable.add(upgradeTable).height(110f).pad(5f).growX()
        upgradeTable.parentWindow = this

        sellButton.onTouchDown {
            // The party is set before open() so the sell window opens on the player's party.
            Windows.sellInventoryPresenter.apply {
                party = Global.mc.playerParty
                open()
            }
            false
        }

        itemTable.add(equipmentItemTable).row()
        var counter = 0
        itemSlotPresenters.forEach {
            counter++
            equipmentItemTable.add(it).size(35f, 40f).pad(5f).padBottom(10f)
            // The counter is incremented before the check, so a row break follows the 5th and 10th
            // slots, giving two rows of five.
            if(counter % 5 == 0) {
                equipmentItemTable.row()
            }
        }
    }

    override fun update() {
        super.update()
        // For any other building type the cast yields null, and every slot below becomes null.
        val shopBuilding = building as? WeaponShopModel

        var counter = 0
        itemSlotPresenters.forEach {
            // getOrNull leaves extra presenters empty, e.g. with 6 item slots, presenters 6 to 9
            // get null.
            it.slot = shopBuilding?.itemSlots?.getOrNull(counter++)
        }

        // Both the building level and the item level fall back to "1" when the building or its
        // value is missing.
        setUpgradeInfo("weapon_store", building?.buildingLevel?.toString() ?: "1"
            , shopBuilding?.itemLevel?.toString() ?: "1")

        upgradeTable.update()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        itemSlotPresenters.forEach { Global.ui_stage.addFocusableActor(it) }
        Global.ui_stage.addFocusableActor(sellButton)
        // Focus starts on slot 0, whatever it holds.
        setFirstFocuseActor(itemSlotPresenters[0])
        addFocusableActor(rerollButton)
        addFocusableActor(upgradeTable.upgradeButton)
    }
}
