/*
 * Shows a shop window with two rows of five slot presenters, equipment above scrolls, and a button
 * that opens the sell-inventory window for the player's party. The constructor builds the layout
 * once. After that, update copies the current slots of the assigned itemShop into the presenters
 * by index. addFocusableActors registers the equipment slots, the scroll slots and the sell button
 * for controller focus, in that order.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.shops_dungeon.ItemShopModel
import com.jalnetor.game.stats.EStat

class ItemShopPresenter() :
    BaseWindow(true, true, BaseWindow.EWindowSize.Small, BaseWindow.EWindowPosition.Left) {

    /**
     * Must be assigned before update runs, since update dereferences it with !!.
     */
    var itemShop: ItemShopModel? = null
    val outerTable = Table()
    val itemTable = Table()
    val resourcePotionTable = Table()
    val equipmentItemTable = Table()
    val scrollItemTable = Table()
    /**
     * There are five of each, so update reads indices 0 to 4 of the model's slot lists, and those
     * lists need at least five entries.
     */
    val equipslotPresenters = Array<SlotPresenter>(5) { i -> SlotPresenter() }
    val scrollslotPresenters = Array<SlotPresenter>(5) { i -> SlotPresenter() }
    val sellButton = TextButton(I18NManager.getBundle("sell_items"),Global.assets.uiSkin,"text_middle").apply {
        // Disabling touch on the label lets presses on the text reach the button itself.
        label.touchable = Touchable.disabled
    }

    override fun update() {
        super.update()
        val itemShop = itemShop!!

        var i = 0
        for (equipslotPresenter in equipslotPresenters) {
            val slot: Slot? = itemShop.equipSlots[i]
            i++
            if (slot != null) {
                equipslotPresenter.slot = slot
            }
        }


        var i2 = 0
        for (scrollslotPresenter in scrollslotPresenters) {

            val slot: Slot? = itemShop.itemSlots[i2]
            i2++
            if (slot != null) {
                scrollslotPresenter.slot = slot
            }
        }
    }


    /**
     * Button showing a resource stat, with its price and quantity drawn as text at the button's
     * bottom-left corner and the quantity 40 pixels to the right of the price.
     */
    class ResourceSellButton : Button(Global.assets.uiSkin) {
        var quantity =0
        var price =0
        val resourcePresenter = StatTable()


        init {
            add(resourcePresenter).row()
        }

        fun set(resource: EStat, quantity: Int, price: Int) {
            resourcePresenter.setStat(resource)
            this.quantity = quantity
            this.price = price
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            // Text is drawn after super so it lands on top of the button's background.
            super.draw(batch, parentAlpha)
            Global.assets.font.draw(batch, "$"+price, x, y)
            Global.assets.font.draw(batch, quantity.toString(), x+40, y)
        }
    }



    override fun addFocusableActors() {
        super.addFocusableActors()
       for (resourceButton in equipslotPresenters) {
           Global.ui_stage.addFocusableActor(resourceButton)
       }

        for (resourceButton in scrollslotPresenters) {
            Global.ui_stage.addFocusableActor(resourceButton)
        }

        Global.ui_stage.addFocusableActor(sellButton)
        setFirstFocuseActor(equipslotPresenters[0])
    }

    init {

        nameLabel.setText(I18NManager.getBundle("store"))
        addNameTableCenter()
        table.add(outerTable).grow().row()
        sellButton.onTouchDown {
            // The party is set before open so the sell window works on the player party's
            // inventory.
            Windows.sellInventoryPresenter.party = Global.mc.playerParty
            Windows.sellInventoryPresenter.open()
            false
        }

        // The sell button sits below the item table in outerTable, and each slot cell is 35 by 40
        // with 5 padding.
        outerTable.add(itemTable).pad(5f).row()
        itemTable.add(equipmentItemTable).pad(5f).row()
        itemTable.add(scrollItemTable).pad(5f).row()
        for (equipslotPresenter in equipslotPresenters) {
            equipmentItemTable.add(equipslotPresenter).size(35f, 40f).pad(5f)
        }

        for (p in scrollslotPresenters) {
            scrollItemTable.add(p).size(35f, 40f).pad(5f)
        }
        outerTable.add(sellButton).size(150f,32f).pad(20f).row()
    }
}
