/*
 * Shows a unit's four equipment slots (body, main hand, off hand, accessory) in a scene2d table,
 * with a button that swaps to the alternate weapons, and wires upgrade and info buttons to their
 * windows. Assigning `unit` drives the flow: the setter settles the outgoing unit, binds the slot
 * presenters to the new unit's inventory, sets whether upgrading is allowed and snapshots the new
 * unit's gear. `gearsBackUp` is the state shared by the setter, `backupGears`, `isGearsChanged`
 * and the swap listener. `update` refreshes the slot views, and `lock` switches slot clicks and
 * the swap button off or on.
 */
package com.jalnetor.game.UI.inventory

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.QuickSwap

/**
 * Used for Start Equip Window
 */
class UnitStartEquipSlotsPresenter : Table(Global.assets.uiSkin) {
    var unit: UnitModel? = null
        set(value) {
            // This runs only when a non-null unit is replaced by a different one, so reassigning
            // the same unit skips it.
            if (field != value && field != null) {
                // The backing field is assigned last, so `isGearsChanged` still reads the outgoing
                // unit's inventory here and compares it with that unit's snapshot.
                if (isGearsChanged()) {
                    // Outside the Battle meta state, a gear change only triggers the equipment
                    // correction below.
                    if (Global.mc.metaState == Environment.EMetaState.Battle) {
                        field!!.decreaseAP()// changing equipment during battle costs AP
                    }
                    field!!.inventory?.correctWeirdEquipping(true)
                }

            }

            if (value != null) {
                val inventory = value.inventory
                if (inventory != null) {
                    // Indices 0 to 3 map to body, main hand, off hand and accessory. ACC2 is
                    // snapshotted but has no presenter.
                    slots[0].slot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                    slots[1].slot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                    slots[2].slot = inventory.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                    slots[3].slot = inventory.getSlot(UnitInventory.EInventorySlots.ACC)
                    slots[0].icon = Global.assets.getStatIcon("icon_armor")
                    slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                    slots[2].icon = Global.assets.getStatIcon("icon_off_hand")
                    slots[3].icon = Global.assets.getStatIcon("icon_acc")
                }

                // Upgrading is allowed only in PrepareBattleState or in the Inspection meta state.
                // For example, during a battle in any other state, the button is disabled.
                if (Global.gsm?.currentState != PrepareBattleState && Global.mc.metaState != Environment.EMetaState.Inspection)
                    upgradeButton.isDisabled = true
                else upgradeButton.isDisabled = false

                // The snapshot is taken only on a real change of unit. Reassigning the same unit
                // keeps the old snapshot, so edits made since then still count as changes.
                if (field != value) {
                    backupGears(value)
                }
            }

            field = value
        }

    /**
     * Holds four presenters whose order matches the slot indices used in the `unit` setter.
     */
    var slots: ArrayList<SlotPresenter>

    /**
     * Maps main hand, off hand, body, ACC and ACC2 to the items held when the unit was assigned. A
     * null value stands for an empty slot.
     */
    var gearsBackUp: HashMap<UnitInventory.EInventorySlots, ItemModel?> = HashMap()

    val slotTable: Table

    val abilitySlotTable: Table

    var upgradeTable: Table

    var toggleAltButton: TextButton
    var upgradeButton: TextButton
    val infoButton: TextButton


    init {

        slotTable = Table()
        abilitySlotTable = Table()
        upgradeTable = Table()
        toggleAltButton = TextButton(I18NManager.getBundle("alt_weapon_button"), Global.assets.uiSkin)
        upgradeButton = TextButton("Upgrade", Global.assets.uiSkin)
        infoButton = TextButton("Info", Global.assets.uiSkin)
        slots = arrayListOf()

        for (i in 0..3) {
            slots.add(SlotPresenter())
        }



        // The label ignores touches, so hits land on the button that carries the listener. The
        // other two buttons follow the same pattern.
        toggleAltButton.label.touchable = Touchable.disabled
        toggleAltButton.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // The `== false` check also rejects a null unit, and a unit restricted by
                // CannotAct cannot swap.
                if (unit?.inventory != null && unit?.isRestricted(UnitModel.ERestrictType.CannotAct) == false) {
                    unit!!.inventory!!.toggleAltWeapons()
                    SoundManager.playSound("swoosh.wav")
                    var perk: Perk? = null
                    // A null perk list is treated as empty.
                    for (p in unit!!.perks ?: emptyList()) {
                        if (p is QuickSwap) {
                            perk = p
                            break
                        }
                    }
                    // With QuickSwap, the swapped-in hands are written into the snapshot, so
                    // leaving the unit does not count the swap as a gear change. Without the perk,
                    // the old hands stay in the snapshot, and the swap later costs AP in battle.
                    if (perk != null) {
                        gearsBackUp[UnitInventory.EInventorySlots.GEAR_MAIN_HAND] = unit?.inventory!![UnitInventory.EInventorySlots.GEAR_MAIN_HAND]
                        gearsBackUp[UnitInventory.EInventorySlots.GEAR_OFF_HAND] = unit?.inventory!![UnitInventory.EInventorySlots.GEAR_OFF_HAND]
                    }
                    // The unit's view is refreshed first, then the slot presenters.
                    unit?.matchView()
                    update()
                }


                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(toggleAltButton, null, null, I18NManager.getBundle("alt_weapon_info"))
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })

        upgradeButton.label.touchable = Touchable.disabled
        upgradeButton.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // The disabled flag comes from the `unit` setter. A disabled button still receives
                // the touch and shows a message instead.
                if (!upgradeButton.isDisabled) {
                    Windows.skillUpgradeWindow.unit = unit
                    Windows.skillUpgradeWindow.open()
                } else MessageManager.showBigMessage("Upgrade is not possible in the middle of the battle", 2f)
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(upgradeButton, "Upgrade skills", null, "Some magics are upgradable using [ORANGE]SOUL SHARD[]")
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })

        infoButton.label.touchable = Touchable.disabled
        infoButton.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // The current unit is passed as it is, even when it is null.
                Windows.unitInfoWindow.unit = unit
                Windows.unitInfoWindow.open()
                return true
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(infoButton, "Information", null, "Shows [RED]INFORMATION[] of this unit")
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })


        add(slotTable).row()

        for (slotUI in slots) {
            slotTable.add<SlotPresenter>(slotUI).size(35f, 40f).pad(1f)
        }

        val buttonTable = Table()
        val upgradeTable = Table()
        // The swap button goes at the end of the same row as the four slots, and then the row is
        // closed.
        slotTable.add(toggleAltButton).fill().width(30f).pad(1f).row()
        buttonTable.add(upgradeTable).pad(2f)
        add(buttonTable).row()

    }

    /**
     * This leaves the upgrade and info buttons untouched.
     */
    fun lock(locked: Boolean) {
        for (slotUI in slots) {
            slotUI.isClickable = !locked

        }
        toggleAltButton.touchable = if (locked) Touchable.disabled else Touchable.enabled
        toggleAltButton.isVisible = !locked
    }

    /**
     * The map is cleared first. If the unit has no inventory, the map stays empty and
     * `isGearsChanged` then returns false.
     */
    fun backupGears(newUnit: UnitModel) {
        gearsBackUp.clear()
        newUnit.inventory?.let {
            gearsBackUp[UnitInventory.EInventorySlots.GEAR_MAIN_HAND] = it[UnitInventory.EInventorySlots.GEAR_MAIN_HAND]
            gearsBackUp[UnitInventory.EInventorySlots.GEAR_OFF_HAND] = it[UnitInventory.EInventorySlots.GEAR_OFF_HAND]
            gearsBackUp[UnitInventory.EInventorySlots.GEAR_BODY] = it[UnitInventory.EInventorySlots.GEAR_BODY]
            gearsBackUp[UnitInventory.EInventorySlots.ACC] = it[UnitInventory.EInventorySlots.ACC]
            gearsBackUp[UnitInventory.EInventorySlots.ACC2] = it[UnitInventory.EInventorySlots.ACC2]
        }
    }

    /**
     * Each snapshotted slot is compared by equality with the current unit's item. For example, a
     * sword recorded for main hand with an axe equipped now returns true. An empty snapshot
     * returns false.
     */
    fun isGearsChanged(): Boolean {
        for ((key, value) in gearsBackUp) {

            if (value != unit?.inventory?.get(key)) return true
        }
        return false
    }

    /**
     * Only the slot presenters are refreshed. The enabled state of the upgrade button changes only
     * when `unit` is assigned.
     */
    fun update() {
        for (slotUI in slots) {
            slotUI.update()
        }
    }
}
