/*
 * Shows the party inventory as a grid of 20 slot presenters, five to a row, for choosing an item
 * to sell. Assigning a non-null party binds each inventory slot to the presenter at the same
 * index, then refreshes the grid along with the player information window's equipment slots.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.managers.I18NManager.getBundle
import com.jalnetor.game.model.Party

class SellInventoryPresenter
    : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {


    var party: Party? = null
        set(party) {
            if (party != null) {
                field = party

                party.inventory?.let {
                    // Inventories with more than 20 slots throw here, as presenters are indexed
                    // one to one.
                    it.slots.forEachIndexed { i, s -> slots[i].slot = s }
                }
                update()
            }
            field = party
        }

    var slots = ArrayList<SlotPresenter>()

    val slotTable = Table()
    init {
        for (i in 0 until 20) {
            slots.add(SlotPresenter(true, true))
        }
        val underlinedLabel = UnderlinedLabel(getBundle("click_item_to_sell_message"), BaseWindow.EFontSize.Medium)


        table.add(underlinedLabel).pad(5f).padTop(15f).row()

        table.add(slotTable).pad(10f).row()
        slots.forEachIndexed { i, s ->
            val slotCell = slotTable.add(s).size(35f, 40f).pad(4f).padBottom(10f)
            // Ends a row after every fifth slot, so 20 slots make 4 rows.
            if ((i + 1) % 5 == 0) {
                slotCell.row()
            }
        }
    }


    override fun update() {
        Windows.playerInformationWindow.equipSlotsPresenter.update()

        slots.forEach {
            it.update()
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        slots.forEach {
            Global.ui_stage.addFocusableActor(it)
        }
        // The close button takes focus when there are no slots.
        val firstFocusAble = if (slots.size > 0) {
            slots[0]
        } else {
            closeButton
        }
        setFirstFocuseActor(firstFocusAble)
    }

    override fun onWindowClosed() {
        Global.hud?.update()
    }
}
