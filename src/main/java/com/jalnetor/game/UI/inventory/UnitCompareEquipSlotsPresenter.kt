/*
 * A single shared scene2d table that shows six equipment slots for one unit and builds a Learn
 * button that opens the new-skill window. The init block creates the slot presenters, and the unit
 * setter then fills them with inventory slots and icons chosen by the unit's equip type. Hovering
 * a filled slot shows an item tooltip that compares against itemCompare. The setter indexes slots
 * 0 to 5, so it relies on init having run first; lock and update then act on every presenter in
 * that list.
 */
package com.jalnetor.game.UI.inventory

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SkillSlotPresenter
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel

object UnitCompareEquipSlotsPresenter : Table(Global.assets.uiSkin) {
    var unit: UnitModel? = null
        set(value) {
            // A null unit, or a unit without an inventory, leaves the presenters showing whatever
            // they held before, but the backing field is still replaced.
            value?.let { model ->
                model.inventory?.also {
                    // An AccOnly unit gets a second accessory slot in place of the off hand, and
                    // its two alternate-weapon slots are blanked. For example, presenters 0 to 3
                    // show body, main hand, acc and acc2, while 4 and 5 have no slot and no icon.
                    if (model.equipType == EEquipType.AccOnly) {
                        slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                        slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                        slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                        slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC2)
                        slots[0].icon = Global.assets.getStatIcon("icon_armor")
                        slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                        slots[2].icon = Global.assets.getStatIcon("icon_acc")
                        slots[3].icon = Global.assets.getStatIcon("icon_acc")
                        slots[4].slot = null
                        slots[5].slot = null
                        slots[4].icon = null
                        slots[5].icon = null
                    } else {
                        slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                        slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                        slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                        slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                        slots[0].icon = Global.assets.getStatIcon("icon_armor")
                        slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                        slots[2].icon = Global.assets.getStatIcon("icon_off_hand")
                        slots[3].icon = Global.assets.getStatIcon("icon_acc")
                        // Presenters 4 and 5 show the alternate weapon pair, reusing the main-hand
                        // and off-hand icons.
                        slots[4].slot = it.altMain
                        slots[5].slot = it.altOff
                        slots[4].icon = Global.assets.getStatIcon("icon_main_hand")
                        slots[5].icon = Global.assets.getStatIcon("icon_off_hand")
                    }
                }
            }
            field = value
        }
    /**
     * Passed to every slot tooltip as the item to compare the hovered item against. It is read at
     * hover time, so changes take effect on the next hover.
     */
    var itemCompare: ItemModel? = null
    lateinit var slots: ArrayList<SlotPresenter>
    lateinit var abilitySlotPresenters: ArrayList<SkillSlotPresenter>
    val slotTable = Table()
    val abilitySlotTable = Table()
    var upgradeTable = Table()
    var levelUpButton: TextButton

    /**
     * lock(true) makes all six slots unclickable, and lock(false) restores clicks.
     */
    fun lock(value: Boolean) {
        for (i in slots) {
            i.isClickable = !value
        }
    }

    fun update() {
        for (i in slots) {
            i.update()
        }
    }

    init {
        val slotPresenters: ArrayList<SlotPresenter> = ArrayList()
        // Exactly six presenters are created to match indices 0 to 5 used by the unit setter;
        // changing this count breaks that setter.
        for (i in 0..5) {
            val presenter = SlotPresenter()
            // The default listener is swapped for the one below, which adds item comparison to the
            // tooltip.
            presenter.removeDefaultListener()
            presenter.addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    // The super calls keep ClickListener's own hover tracking in step with
                    // entered.
                    super.enter(event, x, y, pointer, fromActor)
                    presenter.entered = true

                    // A tooltip is shown only when the slot holds an item and the presenter is not
                    // hidden; empty slots set entered but show nothing.
                    if (presenter.slot?.itemModel != null && !presenter.hide) {
                        TooltipManager.setItemTooltip(
                            presenter,
                            presenter.slot?.itemModel,
                            itemCompare
                        )
                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    presenter.entered = false
                    // Released on every exit, even when no tooltip was set on enter.
                    TooltipManager.releaseTooltip()
                }
            })
            slotPresenters.add(presenter)
        }
        slots = slotPresenters
        abilitySlotPresenters = ArrayList()

        // Ten skill slot presenters are created here.
        for (i in 0..9) {
            val presenter = SkillSlotPresenter()
            abilitySlotPresenters.add(presenter)
        }

        val learnButton = TextButton("Learn", Global.assets.uiSkin)
        // Making the label untouchable lets touches on the text reach the button's own listener.
        learnButton.label.touchable = Touchable.disabled
        learnButton.addListener(object: InputListener() {

            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                // The disabled state doubles as the in-battle case: the button still reacts, but
                // it shows a message instead of opening the window.
                if (!learnButton.isDisabled) {
                    Windows.newSkillWindow.unit = unit
                    Windows.newSkillWindow.open()
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("cannot_learn_skill_in_battle_message"), 2f)
                }
                // Returning true claims the touch, whichever branch ran.
                return true
            }

            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                TooltipManager.setTooltip(
                    learnButton,
                    I18NManager.getBundle("learn_selected_skill"),
                    null,
                    I18NManager.getBundle("learn_selected_skill_desc")
                )
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

        })
        levelUpButton = learnButton

        // slotTable becomes the first row and then receives all six presenters side by side, each
        // 35 by 40 with 1 of padding.
        add(slotTable).row()
        for (i in slots) {
            slotTable.add(i).size(35f, 40f).pad(1f)
        }
        // A second row holds a table that contains only an empty padded table.
        val acc3Table = Table()
        acc3Table.add(Table()).pad(2f)
        add(acc3Table).row()
    }
}
