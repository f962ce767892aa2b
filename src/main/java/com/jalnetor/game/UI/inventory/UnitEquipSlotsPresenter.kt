/*
 * Shows a unit's four equipment slots and a button that toggles its alternate weapons, and records
 * which gear the shown unit held so that leaving it can detect changes. Assigning unit is the main
 * path: it settles the previous unit's gear changes, points each SlotPresenter at an inventory
 * slot according to the new unit's equip type, enables or disables the upgrade button by game
 * state, and takes a fresh gear snapshot. The snapshot in gearsBackUp is written by backupGears
 * and by the alt-weapon toggle, and is read by isGearsChanged. Learn and upgrade buttons open
 * skill windows for the current unit.
 */
package com.jalnetor.game.UI.inventory

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.SkillSlotPresenter
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.QuickSwap

class UnitEquipSlotsPresenter : Table(Global.assets.uiSkin) {
    /**
     * Snapshot of the shown unit's items per inventory slot, compared against the live inventory
     * to tell whether gear was changed while this unit was displayed.
     */
    var gearsBackUp= HashMap<UnitInventory.EInventorySlots, ItemModel?>()

    /**
     * Always four entries; index 0 is the body slot and index 1 the main hand, while indexes 2 and
     * 3 depend on the unit's equip type.
     */
    var slots: ArrayList<SlotPresenter> = arrayListOf()

    var abilitySlotPresenters: ArrayList<SkillSlotPresenter> = arrayListOf()

    val slotTable = Table()
    val abilitySlotTable = Table()
    var upgradeTable = Table()

    lateinit var levelUpButton: TextButton

    lateinit var toggleAltButton: TextButton

    lateinit var upgradeButton: TextButton

    /**
     * Setting a different unit first settles the old one; setting the same unit again skips that
     * step and keeps the snapshot, but still remaps the slots.
     */
    var unit: UnitModel? = null
        set(value) {
            val isUnitNotChanged = field == value
            if (!isUnitNotChanged) {
                field?.let {
                    // isGearsChanged reads unit, which inside this setter still returns the old
                    // unit because field is only assigned at the end, so it compares the old
                    // unit's inventory against its own snapshot.
                    if (isGearsChanged()) {
                        // A gear change costs the previous unit action points only during a
                        // battle; outside battle only the equipment correction runs.
                        if (Global.mc.metaState == Environment.EMetaState.Battle) {
                            it.decreaseAP()
                        }
                        it.inventory?.correctWeirdEquipping(true)
                    }
                }
            }
            if (value != null) {
                value.inventory?.let {
                    // All four slots always get an inventory slot and icon; the equip type only
                    // decides which of them may be equipped.
                    when (value.equipType) {
                        EEquipType.All -> {
                            slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                            slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                            slots[0].icon = Global.assets.getStatIcon("icon_armor")
                            slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                            slots[2].icon = Global.assets.getStatIcon("icon_off_hand")
                            slots[3].icon = Global.assets.getStatIcon("icon_acc")
                            slots[0].equippable = true
                            slots[1].equippable = true
                            slots[2].equippable = true
                            slots[3].equippable = true
                        }
                        EEquipType.NoArmor -> {
                            slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                            slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                            slots[0].icon = Global.assets.getStatIcon("icon_armor")
                            slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                            slots[2].icon = Global.assets.getStatIcon("icon_off_hand")
                            slots[3].icon = Global.assets.getStatIcon("icon_acc")
                            slots[0].equippable = false
                            slots[1].equippable = true
                            slots[2].equippable = true
                            slots[3].equippable = true
                        }
                        // Here the two right-hand slots show ACC and ACC2 instead of off hand and
                        // ACC, so both carry the accessory icon.
                        EEquipType.AccOnly -> {
                            slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                            slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                            slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC2)
                            slots[0].icon = Global.assets.getStatIcon("icon_armor")
                            slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                            slots[2].icon = Global.assets.getStatIcon("icon_acc")
                            slots[3].icon = Global.assets.getStatIcon("icon_acc")
                            slots[0].equippable = false
                            slots[1].equippable = false
                            slots[2].equippable = true
                            slots[3].equippable = true
                        }
                        else -> {
                            slots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                            slots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            slots[2].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            slots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)
                            slots[0].icon = Global.assets.getStatIcon("icon_armor")
                            slots[1].icon = Global.assets.getStatIcon("icon_main_hand")
                            slots[2].icon = Global.assets.getStatIcon("icon_off_hand")
                            slots[3].icon = Global.assets.getStatIcon("icon_acc")
                            slots[0].equippable = false
                            slots[1].equippable = false
                            slots[2].equippable = false
                            slots[3].equippable = false
                        }
                    }
                } ?: slots.forEach {
                    it.slot = null
                    it.equippable = false
                }
                // The upgrade button is enabled only in the battle-preparation state or the
                // inspection meta state.
                if (Global.gsm?.currentState == PrepareBattleState || Global.mc.metaState == Environment.EMetaState.Inspection) {
                    upgradeButton.isDisabled = false
                } else {
                    upgradeButton.isDisabled = true
                }
                // field is still the previous unit here, so a new snapshot is taken only when the
                // unit actually changes.
                if (field != value) {
                    backupGears(value)
                }
            } else {
                // Clearing to no unit empties the slots but leaves gearsBackUp as it was.
                slots[0].slot = null
                slots[1].slot = null
                slots[2].slot = null
                slots[3].slot = null
                upgradeButton.isDisabled = true
            }
            // Must stay last, since the steps above rely on field still holding the previous unit.
            field = value
        }

    init {

        for (i in 0..3) {
            slots.add(SlotPresenter())
        }
        // Ten skill slot presenters are created here, independent of the unit.
        for (i in 0..9) {
            abilitySlotPresenters.add(SkillSlotPresenter())
        }


        levelUpButton = TextButton("Learn", Global.assets.uiSkin).apply {
            // With the label not touchable, touches on the text land on the button itself.
            this.label.touchable = Touchable.disabled
            onTouchDown {
                // A disabled button shows a message instead of opening the skill window; both
                // branches consume the touch.
                if (!this.isDisabled) {
                    Windows.newSkillWindow.unit = unit
                    Windows.newSkillWindow.open()
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("cannot_learn_skill_in_battle_message"), 2f)
                    return@onTouchDown true
                }
                return@onTouchDown true
            }
            addTooltip(
                I18NManager.getBundle("learn_selected_skill"), null,
                I18NManager.getBundle("learn_selected_skill_desc"), 180f, TooltipManager.EPosition.Upper
            )
        }

        toggleAltButton = TextButton(I18NManager.getBundle("alt_weapon_button"), Global.assets.uiSkin).apply {
            this.label.touchable = Touchable.disabled
            onTouchDown {
                unit?.inventory?.let {
                    // A unit restricted by CannotAct cannot swap weapons; the touch is consumed
                    // anyway.
                    if (unit != null && !unit!!.isRestricted(UnitModel.ERestrictType.CannotAct)) {
                        it.toggleAltWeapons()
                        SoundManager.playSound("swoosh.wav")
                        val quickSwap: Perk? = unit?.perks?.firstOrNull { it is QuickSwap }
                        // With QuickSwap the swapped weapons become the backup, so the swap is not counted as a gear change
                        if (quickSwap != null) {
                            gearsBackUp.put(
                                UnitInventory.EInventorySlots.GEAR_MAIN_HAND,
                                it.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                            )
                            gearsBackUp.put(
                                UnitInventory.EInventorySlots.GEAR_OFF_HAND,
                                it.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                            )
                        }
                        // After the swap the unit's view and all four slot presenters are
                        // refreshed so they show the swapped items.
                        unit?.let { unit -> unit.matchView() }
                        update()
                    }
                }
                return@onTouchDown true
            }
            addTooltip(
                null, null,
                I18NManager.getBundle("alt_weapon_info"), 180f, TooltipManager.EPosition.Upper
            )
        }
        upgradeButton = TextButton("Upgrade", Global.assets.uiSkin).apply {
            this.label.touchable = Touchable.disabled
            onTouchDown {
                // The upgrade window receives whatever unit is shown at the moment of the touch,
                // which may be null.
                if (!this.isDisabled) {
                    Windows.skillUpgradeWindow.unit = unit
                    Windows.skillUpgradeWindow.open()
                } else {
                    MessageManager.showBigMessage("Upgrade is not possible in the middle of the battle", 2f)
                    return@onTouchDown true
                }
                return@onTouchDown true
            }
            addTooltip(
                "Upgrade skills", null, "Some magics are upgradable using [ORANGE]SOUL SHARD[]", 180f,
                TooltipManager.EPosition.Upper
            )
        }

        add(slotTable).padBottom(0f).row()
        // Slots are 40 high; on a touch-only HUD they are 40 wide instead of 35, and the toggle
        // button widens from 30 to 35.
        val btnSize = if (Global.isTouchOnlyHUD()) 40f else 35f
        slots.forEach {
            slotTable.add(it).size(btnSize,40f).pad(1f)
        }
        val flippedFrame = Table()
        val slotFrame = Table()
        // The toggle button sits after the four slots in the same row, and row() ends that row.
        slotTable.add(toggleAltButton).fill().width(if (Global.isTouchOnlyHUD()) 35f else 30f).pad(1f).row()
        slotTable.background = Global.assets.getBackGround("outer_frame2_10patch")
        flippedFrame.add(slotFrame).pad(2f).padBottom(0f)
        add(flippedFrame).row()
    }

    /**
     * Locking makes the slots unclickable and hides the toggle button while also blocking its
     * touches; unlocking reverses both.
     */
    fun lock(value: Boolean) {
        slots.forEach {
            it.isClickable = !value
        }
        toggleAltButton.touchable = if (value) Touchable.disabled else Touchable.enabled
        toggleAltButton.isVisible = !value
    }

    /**
     * Clears the snapshot first, so a unit without an inventory leaves it empty, and
     * isGearsChanged then returns false.
     */
    fun backupGears(newUnit: UnitModel) {
        // Records five slots, including ACC2 even when it is not shown, so a change to any of them
        // counts.
        gearsBackUp.clear()
        newUnit.inventory?.let {
            gearsBackUp.put(
                UnitInventory.EInventorySlots.GEAR_MAIN_HAND,
                it.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
            )
            gearsBackUp.put(
                UnitInventory.EInventorySlots.GEAR_OFF_HAND,
                it.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
            )
            gearsBackUp.put(
                UnitInventory.EInventorySlots.GEAR_BODY,
                it.get(UnitInventory.EInventorySlots.GEAR_BODY)
            )
            gearsBackUp.put(
                UnitInventory.EInventorySlots.ACC,
                it.get(UnitInventory.EInventorySlots.ACC)
            )
            gearsBackUp.put(
                UnitInventory.EInventorySlots.ACC2,
                it.get(UnitInventory.EInventorySlots.ACC2)
            )
        }
    }

    /**
     * Compares with !=, so equal items count as unchanged; a slot that was empty and is still
     * empty also matches. When unit or its inventory is null, every recorded non-null item counts
     * as changed.
     */
    fun isGearsChanged(): Boolean {
        gearsBackUp.forEach { gear ->
            if (gear.value != unit?.inventory?.get(gear.key)) {
                return true
            }
        }
        return false
    }

    /**
     * Only the four slot presenters are refreshed; the skill slots and buttons are left unchanged.
     */
    fun update() {
        slots.forEach { it.update() }
    }


}
