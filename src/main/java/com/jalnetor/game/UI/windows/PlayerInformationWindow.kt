/*
 * Shows a unit and its party in tabs, with one method per tab that clears both inner tables and
 * refills them. Every tab change goes through setWindowType, which sets uiType, marks the tab
 * button, builds the tab and, if the window is on stage, refreshes focus from tabFocusables.
 * party, enemy and selectedSlot are set by whoever opens the window and are reset in
 * onWindowClosed. Input routes previous and next keys to shiftUI, and quick slot keys to the
 * selected slot, before the base window sees them. The check box actions and the party and class
 * button actions live in separate classes that take this window and change its fields.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CardButton
import com.jalnetor.game.UI.CardInfoTable
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.ClassInfoTable
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.UI.SimpleStatTable
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.inventory.UnitEquipSlotsPresenter
import com.jalnetor.game.UI.inventory.UnitSkillSlotsPresenter
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot

/**
 * A unit of the party (or, with enemy, any unit) in tabs: the equipment and the party inventory,
 * the status, the abilities, the party's cards, the class history and the party members. The
 * warehouse view moves items between the party inventory and the town storage. The previous and
 * next keys change the tab unless lockUIShift; over an inventory slot, a quick slot key puts that
 * slot on the quick slot.
 */
class PlayerInformationWindow : BaseWindow(true, true, EWindowSize.Normal) {
    /**
     * The first six entries must keep the order of tabButtons, because setWindowType checks a
     * button by comparing its index with the ordinal. EWareHouse (ordinal 6) has no button, so no
     * tab is checked for it.
     */
    enum class UIType { EEquip, EStatus, EAbility, ECard, EClass, EParty, EWareHouse }

    /**
     * When set, this takes precedence over the unit's own party in currentParty.
     */
    var party: Party? = null
    var enemy = false
    var lockUIShift = false
    var showUpgradeInfo = false
    var uiType = UIType.EEquip
    var windowType: UIType
        get() = uiType
        /**
         * The property getter only reads uiType, while the setter rebuilds the tab. The JVM name
         * keeps the setter from clashing with the setWindowType function, which has the same
         * signature.
         */
        @JvmName("assignWindowType") set(value) = setWindowType(value)
    /**
     * Renamed for the same clash, with setSelectedSlot. selectedSlot is what a quick slot key acts
     * on.
     */
    @set:JvmName("assignSelectedSlot")
    var selectedSlot: SlotPresenter? = null

    val equipButton = tabButton("player_info_equip", UIType.EEquip)
    val statButton = tabButton("player_info_status", UIType.EStatus)
    val abilityButton = tabButton("player_info_abilities", UIType.EAbility)
    val cardButton = tabButton("player_info_cards", UIType.ECard)
    val classButton = tabButton("player_info_classes", UIType.EClass)
    val partyButton = tabButton("player_info_party", UIType.EParty)
    /**
     * Order must match UIType, as noted on the enum.
     */
    val tabButtons = listOf(equipButton, statButton, abilityButton, cardButton, classButton, partyButton)
    val tabTable = Table()

    val leftInnerTable = Table(Global.assets.uiSkin).also { it.setBackground("outlined_button_dark_up_10") }
    val rightInnerTable = Table(Global.assets.uiSkin).also { it.setBackground("outlined_button_dark_up_10") }

    val equipSlotsPresenter = UnitEquipSlotsPresenter()
    val skillSlotsPresenter = UnitSkillSlotsPresenter()
    /** The party inventory's slots. */
    val slots = ArrayList<SlotPresenter>()
    val inventoryTable = Table()
    val storageSlots = ArrayList<SlotPresenter>()
    val storageTable = Table()
    /**
     * Scrolls vertically only; horizontal scrolling is disabled. The same holds for the other
     * panes below.
     */
    val storagePane = createScrollPane(storageTable, "no-background", true).also { it.setScrollingDisabled(true, false) }
    val sortButton = TextButton(bundle("sort"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            currentParty?.inventory?.sort()
            // update rebuilds the whole current tab, so the sorted items show at once.
            update()
            true
        }
    }
    val hideArmorCheck = ControllerCheckBox(" " + bundle("hide_armor"))

    val simpleStatCheck = ControllerCheckBox(" " + bundle("simple_stats"))
    val simpleStatTable = SimpleStatTable()

    val abilityButtons = ArrayList<SkillInfoButton>()
    val abilityTable = Table()
    val abilityPane = createScrollPane(abilityTable, "no-background", true).also { it.setScrollingDisabled(true, false) }
    val abilityWindowInfoTable = SkillInfoTable()
    val abilityWindowInfoPane = createScrollPane(abilityWindowInfoTable, "no-background", true).also { it.setScrollingDisabled(true, false) }
    val upgradeInfoCheck = ControllerCheckBox(" " + bundle("show_upgrade_info"))

    val cardButtons = ArrayList<CardButton>()
    val cardTable = Table()
    val cardPane = createScrollPane(cardTable, "no-background", true).also { it.setScrollingDisabled(true, false) }
    val cardInfoTable = CardInfoTable()

    val classButtons = ArrayList<ClassInfoButton>()
    val classTable = Table()
    val classInfoTable = ClassInfoTable()
    val classInfoPane = createScrollPane(classInfoTable, "no-background", true).also { it.setScrollingDisabled(true, false) }

    val memberButtons = ArrayList<PartyMemberButton>()

    /** The actors of the tab shown, for the focus. */
    private val tabFocusables = ArrayList<Actor>()

    val currentParty: Party? get() = party ?: unit?.party

    init {
        addNameTableLeft()
        nameRightTable.add(charChangeTable).right()
        table.add(tabTable).colspan(2).padTop(2f).row()
        tabButtons.forEach { tabTable.add(it).height(22f).space(3f) }
        table.add(leftInnerTable).width(300f).grow().pad(5f)
        table.add(rightInnerTable).width(300f).grow().pad(5f)

        // 18 party inventory slots, six per row: the row ends after indexes 5, 11 and 17, giving
        // three rows.
        for (i in 0 until 18) slots.add(SlotPresenter().also { it.partyInventorySlot = true })
        slots.forEachIndexed { i, s ->
            inventoryTable.add(s).size(40f).space(2f)
            if (i % 6 == 5) inventoryTable.row()
        }
        // Each touch makes a fresh action object with the box and this window, then runs it.
        hideArmorCheck.onTouchDown(false) { HideArmorCheckBoxAction(hideArmorCheck, this).invoke() }
        simpleStatCheck.onTouchDown(false) { SimpleStatCheckBoxAction(simpleStatCheck, this).invoke() }
        upgradeInfoCheck.onTouchDown(false) { PlayerInformationUpgradeInfoCheckAction(upgradeInfoCheck, this).invoke() }
    }

    private fun tabButton(key: String, type: UIType) = TextButton(bundle(key), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            // Tabs outside availableTypes, such as Equip for an enemy, ignore the touch but still
            // consume it.
            if (!lockUIShift && type in availableTypes()) setWindowType(type)
            true
        }
    }

    fun setSelectedSlot(slot: SlotPresenter?) {
        selectedSlot = slot
    }

    /**
     * An enemy shows only what can be known of it; the warehouse is reached from the town hall
     * alone.
     */
    fun availableTypes(): List<UIType> = if (enemy) listOf(UIType.EStatus, UIType.EAbility, UIType.EClass)
        else listOf(UIType.EEquip, UIType.EStatus, UIType.EAbility, UIType.ECard, UIType.EClass, UIType.EParty)

    fun shiftUI(right: Boolean = true) {
        val types = availableTypes()
        val index = types.indexOf(uiType)
        // Wraps around. With six types, going left from index 0 gives (0 - 1 + 6) % 6 = 5, the
        // party tab; for an enemy, going left from Status reaches Class.
        setWindowType(types[(index + (if (right) 1 else -1) + types.size) % types.size])
    }

    fun setWindowType(type: UIType) {
        uiType = type
        tabButtons.forEachIndexed { i, b -> b.isChecked = i == type.ordinal }
        // The warehouse view has no tab row.
        tabTable.isVisible = type != UIType.EWareHouse
        when (type) {
            UIType.EEquip -> setEquipWindow()
            UIType.EStatus -> setStatsWindow()
            UIType.EAbility -> setAbilityWindow()
            UIType.ECard -> setCardWindow()
            UIType.EClass -> setClassWindow()
            UIType.EParty -> setPartyWindow()
            UIType.EWareHouse -> setWareHouseWindow()
        }
        // Focus is only rebuilt while the window is on stage.
        if (hasParent()) addFocusableActors()
    }

    private fun clearInnerTables() {
        leftInnerTable.clear()
        rightInnerTable.clear()
        // Clearing here means each tab's focus list holds only its own actors.
        tabFocusables.clear()
    }

    private fun setInventorySlots() {
        val inventory = currentParty?.inventory
        // Slots past the inventory's size, or all slots when there is no inventory, get a null
        // slot.
        slots.forEachIndexed { i, s -> s.slot = inventory?.slots?.getOrNull(i) }
        tabFocusables.addAll(slots)
    }

    fun setEquipWindow() {
        uiType = UIType.EEquip
        clearInnerTables()
        equipSlotsPresenter.unit = unit
        equipSlotsPresenter.update()
        leftInnerTable.add(equipSlotsPresenter).grow()
        setInventorySlots()
        // Mirrors the unit's flag; with no unit the box is unchecked.
        hideArmorCheck.boxChecked = unit?.hideArmor ?: false
        rightInnerTable.add(inventoryTable).pad(5f).row()
        rightInnerTable.add(Table().apply {
            add(sortButton).height(24f).space(5f)
            add(hideArmorCheck).height(24f).space(5f)
        })
        tabFocusables.add(sortButton)
        tabFocusables.add(hideArmorCheck)
        tabFocusables.addAll(equipSlotsPresenter.slots)
    }

    /**
     * Keeps the inventory and equipment shown in step with the party's items.
     */
    fun updateEquipWindow() {
        // Does nothing unless the equipment tab is showing and the window is on stage.
        if (uiType == UIType.EEquip && hasParent()) {
            setInventorySlots()
            slots.forEach { it.update() }
            equipSlotsPresenter.update()
        }
    }

    fun setStatsWindow() {
        uiType = UIType.EStatus
        clearInnerTables()
        updateStatsWindow()
        Windows.unitStatsWindow.unit = unit
        // A scene2d actor has one parent, so adding the shared stats pane here moves it out of
        // wherever it was shown before.
        rightInnerTable.add(Windows.unitStatsWindow.pane).grow()
    }

    /**
     * The simple view lists only the stats that differ from nothing; the full view is the unit
     * info.
     */
    fun updateStatsWindow() {
        // Only the left table is cleared, so the simple-stats check box can call this again
        // without rebuilding the right side.
        leftInnerTable.clear()
        leftInnerTable.add(simpleStatCheck).left().pad(3f).row()
        if (simpleStatCheck.boxChecked) {
            simpleStatTable.setUnit(unit)
            leftInnerTable.add(simpleStatTable).grow().top()
        } else {
            Windows.unitInfoWindow.unit = unit
            leftInnerTable.add(Windows.unitInfoWindow.leftTable).grow().top()
        }
        // Repeated calls without clearInnerTables would otherwise add the check box twice.
        if (!tabFocusables.contains(simpleStatCheck)) tabFocusables.add(simpleStatCheck)
    }

    fun setAbilityWindow() {
        uiType = UIType.EAbility
        clearInnerTables()
        // The unit is read once, so the slots and the ability list come from the same unit.
        val unit = unit
        skillSlotsPresenter.unit = unit
        skillSlotsPresenter.update()
        abilityTable.clearChildren()
        abilityButtons.clear()
        unit?.abilities?.forEachIndexed { i, ability ->
            val button = SkillInfoButton()
            button.ability = ability
            button.addListener(AbilityButtonListener(button, button, this))
            abilityButtons.add(button)
            abilityTable.add(button).size(40f).space(3f)
            // Six abilities per row.
            if (i % 6 == 5) abilityTable.row()
        }
        leftInnerTable.add(skillSlotsPresenter).row()
        leftInnerTable.add(abilityPane).grow()
        upgradeInfoCheck.boxChecked = showUpgradeInfo
        abilityWindowInfoTable.clearFromWindow()
        abilityButtons.firstOrNull()?.let {
            // The first ability's details show when the tab opens; with no abilities the info
            // table stays cleared.
            abilityWindowInfoTable.setInitialInfo(it.ability, null, null, it.icon, false, showUpgradeInfo, false, null, true)
        }
        rightInnerTable.add(upgradeInfoCheck).left().pad(3f).row()
        rightInnerTable.add(abilityWindowInfoPane).grow()
        tabFocusables.addAll(skillSlotsPresenter.abilitySlotPresenters)
        tabFocusables.addAll(abilityButtons)
        tabFocusables.add(upgradeInfoCheck)
    }

    fun setCardWindow() {
        uiType = UIType.ECard
        clearInnerTables()
        cardTable.clearChildren()
        cardButtons.clear()
        currentParty?.cards?.forEachIndexed { i, card ->
            val button = CardButton(card)
            button.addListener(CardButtonListener(button, this, button))
            cardButtons.add(button)
            cardTable.add(button).space(4f)
            // Three cards per row.
            if (i % 3 == 2) cardTable.row()
        }
        // With no cards, the info table is emptied instead.
        cardButtons.firstOrNull()?.setInfo(cardInfoTable) ?: cardInfoTable.clearChildren()
        leftInnerTable.add(cardPane).grow()
        rightInnerTable.add(cardInfoTable).grow().top()
        tabFocusables.addAll(cardButtons)
    }

    /**
     * The classes the unit has had, each showing its class info when chosen.
     */
    fun setClassWindow() {
        uiType = UIType.EClass
        clearInnerTables()
        classTable.clearChildren()
        classButtons.clear()
        val unit = unit
        unit?.classHistory?.forEach { (className, level) ->
            val button = ClassInfoButton()
            // The archetype is looked up from the unit's race and sex together with the historic
            // class name.
            button.setUnit(level, Global.assets.getClassArcheoType(null, unit.raceName, className, unit.sex), true)
            button.onTouchDown { ClassInfoButtonAction(button, this).invoke() }
            classButtons.add(button)
            classTable.add(button).size(60f, 80f).space(4f)
            // The count is taken after the add, so a row ends after every fourth button.
            if (classButtons.size % 4 == 0) classTable.row()
        }
        // The info pane starts on the unit itself, before any class button is chosen.
        classInfoTable.setInfo(unit, true)
        leftInnerTable.add(classTable).grow().top()
        rightInnerTable.add(classInfoPane).grow()
        tabFocusables.addAll(classButtons)
    }

    /**
     * The party's members; choosing one shows its statistics beside the list (or, for another
     * party, its unit info).
     */
    fun setPartyWindow() {
        uiType = UIType.EParty
        clearInnerTables()
        memberButtons.clear()
        // Without a party, the tab stays empty.
        val party = currentParty ?: return
        // sortedBy is stable, so the leader comes first and the others keep their party order.
        val members = party.members.toList().sortedBy { if (it == party.leader) 0 else 1 }
        members.forEachIndexed { i, member ->
            val button = PartyMemberButton()
            button.setUnit(member)
            // Kept as a plain function value, so the leader and member actions are chosen once and
            // share one touch handler.
            val action: () -> Boolean = if (member == party.leader) PartyLeaderButtonAction(party, member, this, button)
                else PartyMemberButtonAction(party, member, this, button)
            button.onTouchDown { action() }
            memberButtons.add(button)
            leftInnerTable.add(button).size(60f).space(4f)
            if (i % 4 == 3) leftInnerTable.row()
        }
        tabFocusables.addAll(memberButtons)
        // If the shown unit is in the party, its button's action runs at once, so its details
        // appear; otherwise nothing is selected.
        members.indexOf(unit).takeIf { it >= 0 }?.let { i ->
            (if (members[i] == party.leader) PartyLeaderButtonAction(party, members[i], this, memberButtons[i])
                else PartyMemberButtonAction(party, members[i], this, memberButtons[i])).invoke()
        }
    }

    fun setWareHouseWindow() {
        uiType = UIType.EWareHouse
        clearInnerTables()
        setInventorySlots()
        leftInnerTable.add(inventoryTable).pad(5f).row()
        leftInnerTable.add(sortButton).height(24f)
        tabFocusables.add(sortButton)
        val storage = Global.mc.town.storage
        storageTable.clearChildren()
        storage.slots.forEachIndexed { i, slot: Slot ->
            val presenter = storageSlots.getOrNull(i) ?: SlotPresenter().also { storageSlots.add(it) }
            presenter.slot = slot
            storageTable.add(presenter).size(40f).space(2f)
            if (i % 6 == 5) storageTable.row()
        }
        rightInnerTable.add(storagePane).grow()
        tabFocusables.addAll(storageSlots.take(storage.slots.size))
    }

    override fun onUnitChanged() {
        super.onUnitChanged()
        // Only a friendly unit fills in the party, and only when the opener set none.
        if (!enemy && party == null) party = unit?.party
    }

    override fun update() {
        super.update()
        nameLabel.setText(unit?.nameToShow ?: "")
        // A tab the unit can't show falls back to the first available one; for example, an enemy
        // left on Equip opens on Status. The warehouse is kept as it is.
        if (uiType !in availableTypes() && uiType != UIType.EWareHouse) uiType = availableTypes().first()
        setWindowType(uiType)
    }

    override fun onInputReceived(input: GameInput) {
        // Previous and next switch tabs everywhere except the warehouse, and the key then goes no
        // further.
        if (!lockInput && !lockUIShift && uiType != UIType.EWareHouse && (input == GameInput.MENU_NEXT || input == GameInput.MENU_PREV)) {
            shiftUI(input == GameInput.MENU_NEXT)
            return
        }
        // The key's position in quickSlotInputs, 0 to 8, is the quick slot index; keys not in the
        // list give -1.
        val quickIndex = quickSlotInputs.indexOf(input)
        val slot = selectedSlot?.slot
        if (quickIndex >= 0 && slot?.itemModel != null && !enemy) {
            // After the quick slot is set, the HUD and the equipment view are refreshed so both
            // show the new binding.
            currentParty?.inventory?.setQuickSlot(quickIndex, slot)
            Global.hud?.updateQuickSlots(currentParty)
            updateEquipWindow()
            return
        }
        super.onInputReceived(input)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        if (tabTable.isVisible) tabButtons.forEach { addFocusableActor(it) }
        tabFocusables.forEach { addFocusableActor(it) }
        // Falls back to the current tab's button. coerceAtMost turns the warehouse ordinal 6 into
        // 5, the party button, so the index stays in range.
        firstFocuseActor = tabFocusables.firstOrNull() ?: tabButtons[uiType.ordinal.coerceAtMost(tabButtons.size - 1)]
    }

    /**
     * The next opening starts from what its opener sets.
     */
    override fun onWindowClosed() {
        super.onWindowClosed()
        enemy = false
        party = null
        // Clearing the slot stops a quick slot key in the next opening from acting on a slot from
        // this one.
        selectedSlot = null
    }

    companion object {
        /**
         * Nine keys, in slot order.
         */
        val quickSlotInputs = listOf(GameInput.QUICK_SLOT1, GameInput.QUICK_SLOT2, GameInput.QUICK_SLOT3, GameInput.QUICK_SLOT4,
            GameInput.QUICK_SLOT5, GameInput.QUICK_SLOT6, GameInput.QUICK_SLOT7, GameInput.QUICK_SLOT8, GameInput.QUICK_SLOT9)
    }
}
