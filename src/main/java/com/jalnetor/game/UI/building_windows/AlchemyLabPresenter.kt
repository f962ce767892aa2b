/*
 * Builds the alchemy lab window: a name header, a grid of item slots with a sell button, and the
 * upgrade table below them. On each update the slots are bound to the lab model's item slots.
 * Focus registration lets input reach the slots, the sell button and the upgrade button, starting
 * at the first slot.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.buildings.AlchemyLabModel

class AlchemyLabPresenter : BuildingWindow(true, true, EWindowSize.Half, EWindowPosition.Left) {
    val outerTable = Table()
    val itemTable = Table()
    val equipmentItemTable = Table()

    /**
     * The number of slot presenters is fixed; update leaves any presenter without a matching model
     * slot empty.
     */
    val itemSlotPresenters = Array(18) {SlotPresenter()}
    val sellButton = TextButton(I18NManager.getBundle("sell_items"), Global.assets.uiSkin)

    init {
        addNameTableCenter()

        table.add().height(5f).row()
        table.add(outerTable).pad(5f).grow().row()

        sellButton.onTouchDown {
            // The party is set before open() so the shared sell window opens for the player's
            // party.
            Windows.sellInventoryPresenter.party = Global.mc.playerParty
            Windows.sellInventoryPresenter.open()
            false
        }

        outerTable
                .add(itemTable).pad(5f).expand().row()


        itemTable.add(equipmentItemTable).pad(5f).row()
        itemTable.add(sellButton).pad(5f).row()

        // six slots per row
        var i = 0
        for (slotPresenter in itemSlotPresenters) {
            i++
            equipmentItemTable.add(slotPresenter).size(40f).space(2f).padBottom(8f)
            // A row break after every sixth slot turns 18 slots into three rows of six.
            if (i % 6 == 0) equipmentItemTable.row()
        }

        outerTable.add(upgradeTable).height(110f).pad(5f).grow()
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeTable.upgradeButton)

        showResources = true
    }

    override fun update() {
        super.update()
        // The safe cast gives null for any other building type, which skips the price update and
        // clears every slot.
        val m = building as? AlchemyLabModel
        m?.updatePrice()

        var i = 0
        // The post-increment maps presenter k to itemSlots[k], and getOrNull gives null once k
        // passes the model's slot count.
        itemSlotPresenters.forEach { it.slot = m?.itemSlots?.getOrNull(i++) }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        itemSlotPresenters.forEach { Global.ui_stage.addFocusableActor(it) }
        addFocusableActor(sellButton)
        addFocusableActor(upgradeTable.upgradeButton)

        firstFocuseActor = itemSlotPresenters[0]
    }

}
