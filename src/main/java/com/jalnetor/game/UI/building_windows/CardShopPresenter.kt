package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.model.buildings.CardShopModel

/**
 * The card shop: the six cards on sale (bought through their slots) and the building's upgrade.
 */
class CardShopPresenter : BuildingWindow(
    true,
    true,
    BaseWindow.EWindowSize.Half,
    BaseWindow.EWindowPosition.Left
) {

    val outerTable = Table()
    val cardTable = Table()

    /**
     * One slot for each card the shop holds, in two rows of three.
     */
    val cardSlotPresenters = Array(6) {
        SlotPresenter()
    }

    init {
        hotKeyInfoTableY = 20f
        addNameTableCenter()
        table.add(outerTable).pad(5f).row()
        table.add(upgradeTable).height(110f).pad(10f).grow()
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeTable.upgradeButton)

        outerTable.add(cardTable).pad(5f)
        cardSlotPresenters.forEachIndexed { i, presenter ->
            cardTable.add(presenter).size(40f).space(6f).padBottom(8f)
            if (i % 3 == 2) cardTable.row()
        }
    }

    override fun update() {
        super.update()
        val building = this.building as? CardShopModel
        // With no card shop every slot is cleared.
        for (i in cardSlotPresenters.indices) {
            cardSlotPresenters[i].slot = building?.itemSlots?.getOrNull(i)
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        cardSlotPresenters.forEach { Global.ui_stage.addFocusableActor(it) }
        addFocusableActor(upgradeTable.upgradeButton)
        firstFocuseActor = cardSlotPresenters[0]
    }
}
