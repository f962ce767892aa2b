/*
 * Builds a half-width, left-docked shop window with 18 item slots in rows of six, a sell button
 * and the building's upgrade table. The constructor lays out the widgets once. Each update casts
 * the current building to PotionShopModel, writes the upgrade info, and binds every slot presenter
 * to the matching entry of its itemSlots.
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
import com.jalnetor.game.model.buildings.PotionShopModel

class PotionShopPresenter : BuildingWindow(
    true,
    true,
    BaseWindow.EWindowSize.Half,
    BaseWindow.EWindowPosition.Left
) {

    val outerTable = Table()
    val itemTable = Table()
    val equipmentItemTable = Table()

    /**
     * The count is fixed at 18. update binds presenter i to itemSlots[i], so a model with fewer
     * slots leaves the remaining presenters bound to null.
     */
    val itemSlotPresenters = Array(18) {
        SlotPresenter()
    }

    val sellButton = TextButton(I18NManager.getBundle("sell_items"), Global.assets.uiSkin)

    init {

        hotKeyInfoTableY = 20f
        addNameTableCenter()
        table.add(outerTable).pad(5f).row()
        table.add(upgradeTable).height(110f).pad(5f).grow()


        sellButton.onTouchDown {
            // The sell window is pointed at the player's party before it opens, so it lists the
            // current party's inventory.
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
            // x counts the slots added so far. With 18 slots, rows break after the 6th, 12th and
            // 18th slot, giving three full rows.
            if (x % 6 == 0) {
                equipmentItemTable.row();
            }
        }
    }

    override fun update() {
        super.update()
        val building: PotionShopModel? = this.building as? PotionShopModel
        // Without a PotionShopModel the level falls back to 1. The multiplier text is level * 2 +
        // 1, so level 2 shows "5".
        val buildinLevel = building?.buildingLevel ?: 1
        val mult_text = (buildinLevel * 2 + 1).toString()

        // Upgrade info is written only when the building has a non-null name, which is passed as
        // its first argument.
        this.building?.name?.apply {
            setUpgradeInfo(this, buildinLevel.toString(), mult_text)

        }

        for (i in itemSlotPresenters.indices) {
            itemSlotPresenters[i].slot = building?.itemSlots?.getOrNull(i)
        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (slotPresenter in itemSlotPresenters) {
            Global.ui_stage.addFocusableActor(slotPresenter)
        }
        addFocusableActor(sellButton)
        addFocusableActor(upgradeTable.upgradeButton)
        // Slot presenters are registered on the global UI stage, while the buttons go through this
        // window's own addFocusableActor. Focus starts on the first slot.
        setFirstFocuseActor(itemSlotPresenters[0])
    }
}
