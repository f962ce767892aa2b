/*
 * Shows a reward item next to the selected unit so the player can compare them. The init block
 * builds two columns. The left column holds a RewardSelector that steps through candidate items.
 * The right column holds the unit switcher, a stat pane, the shared UnitCompareEquipSlotsPresenter
 * and an ability pane. onUnitChanged hands the new unit to the presenter and recomputes the reward
 * comparison, and update rebuilds every stat, slot and ability table from the current unit.
 * onWindowClosed clears the reward and detaches the unit from the shared presenter so it holds no
 * state between openings.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.ItemInfoTable
import com.jalnetor.game.UI.ItemPotraitTable
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.inventory.UnitCompareEquipSlotsPresenter
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ItemModel.EItemType
import com.jalnetor.game.stats.EStat
import ktx.actors.isShown
import java.util.ArrayList
import java.util.LinkedHashMap

class ItemCompareWindow() : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {
    /**
     * The selector gets this window so it can read parentWindow.unit when it fills item info and
     * tooltips.
     */
    var rewardSelector = RewardSelector(this)
    /**
     * There are four presenters because update assigns indices 0 to 3 to the main hand, off hand,
     * body and accessory slots. Init places only indices 0 and 1 into the gear tables.
     */
    var statusSlots : ArrayList<SlotPresenter> = ArrayList<SlotPresenter>().apply {
        repeat(4) { add(SlotPresenter(false)) }
    }
    /**
     * This fixed pool of 30 buttons is reused on every update, so any ability past the thirtieth
     * gets no button, because getOrNull returns null for it.
     */
    var abilityButtons : ArrayList<SkillInfoButton> = ArrayList<SkillInfoButton>().apply {
        repeat(30) { add(SkillInfoButton().apply{addListener(AbilityButtonListener(this))}) }
    }

    val statTable = Table()
    val mainWeaponTable = Table()
    val offWeaponTable = Table()
    /**
     * Every EStat gets a presenter except the six listed, so a lookup of an excluded stat returns
     * null. The LinkedHashMap keeps enum declaration order, and statTable rows follow that order.
     */
    val statPresenters = LinkedHashMap<EStat, StatPresenter>().apply {
        EStat.values().forEach { stat ->
            when (stat) {
                EStat.PARTYSTAT,
                EStat.MAXHP,
                EStat.MAXAP,
                EStat.MAXEXP,
                EStat.DODGE,
                EStat.TWO_HANDED_MASTERY,
                -> {}
                else -> {
                    this[stat] = StatPresenter()
                }
            }
        }
        // statTable must already exist when this initializer runs. Kotlin initializes properties
        // in declaration order, so statTable has to stay declared above this map.
        values.forEach{
            statTable.add(it).pad(1f).row()
        }
    }
    val statusSlotTable = Table()
    val abilityTable = TintedTable()
    /**
     * Horizontal scrolling is disabled and vertical scrolling stays on, so long rows do not widen
     * the 244-wide pane.
     */
    val abilityPane = abilityTable.createScrollPane("no-background").apply {setScrollingDisabled(true,false)}
    val knowledgeTable = TintedTable()
    val masteryTable = Table(Global.assets.uiSkin).apply {
        background = Global.assets.frameBackGround
    }
    var primaryWeaponTable = Table()
    val mainGearTable = Table(Global.assets.uiSkin).apply {
        background = Global.assets.frameBackGround
    }
    val offGearTable = Table(Global.assets.uiSkin).apply {
        background = Global.assets.frameBackGround
    }
    val armorTable = TintedTable()
    val armorPane = armorTable.createScrollPane("no-background").apply {setScrollingDisabled(true,false)}
    val masteryLabel = Label(I18NManager.getBundle("masteries"),Global.assets.uiSkin)
    val leftTable = Table(Global.assets.uiSkin)
    val rightTable = Table(Global.assets.uiSkin)
    val knowledgesLabel = UnderlinedLabel(I18NManager.getBundle("knowledges"),EFontSize.Medium)
    val skillsLabel = UnderlinedLabel(I18NManager.getBundle("skills"),EFontSize.Medium)
    val equipmentLabel = UnderlinedLabel(I18NManager.getBundle("equipments"),EFontSize.Medium)
    /**
     * Builds the fixed layout once; update later changes only the contents of the tables placed
     * here.
     */
    init {
        charChangeTable.setBaseStatInfo()
        charChangeTable.addNextPrevButton()
        val primaryStat = Table(Global.assets.uiSkin)
        // Each gear table stacks a 45-pixel slot over a 55x65 block of weapon stats that
        // setWeaponTable fills.
        mainGearTable.add(statusSlots[0]).size(45f).pad(2f).row()
        mainGearTable.add(mainWeaponTable).size(55f,65f)
        offGearTable.add(statusSlots[1]).size(45f).pad(2f).row()
        offGearTable.add(offWeaponTable).size(55f,65f)

        leftTable.background = Global.assets.fancyFrameBackGround
        rightTable.background = Global.assets.fancyFrameBackGround
        charChangeTable.onlyActable = false

        // A 15-pixel spacer spans both columns, so the two 290-wide columns start on the next row.
        table.add(Table()).height(15f).colspan(2).row()
        table.add(leftTable).width(290f).pad(5f).grow()
        table.add(rightTable).width(290f).pad(5f).grow()


        leftTable.add(rewardSelector).grow()
        rightTable.add().height(20f).row()
        rightTable.add(charChangeTable).width(270f).padBottom(5f).padLeft(5f).top().left().row()
        rightTable.add(armorPane).size(244f,48f).row()
        rightTable.add(equipmentLabel).height(18f).padTop(10f).padLeft(5f).left().row()
        // The presenter is one shared instance referenced by name, so the unit and item assigned
        // to it elsewhere are what this cell shows.
        rightTable.add(UnitCompareEquipSlotsPresenter).row()
        rightTable.add(skillsLabel).height(18f).padLeft(5f).left().padTop(15f).row()
        rightTable.add(abilityPane).size(244f,55f).padLeft(15f).row()
        rightTable.add().grow()

        // The menu next and previous keys trigger the selector's arrow buttons.
        enrollHotKey(GameInput.MENU_NEXT,rewardSelector.nextButton)
        enrollHotKey(GameInput.MENU_PREV,rewardSelector.prevButton)
    }
    /**
     * The base handling runs first. The presenter then gets the new unit, and setReward recomputes
     * the comparison for the same reward against that unit.
     */
    override fun onUnitChanged(){
        super.onUnitChanged()
        UnitCompareEquipSlotsPresenter.unit = unit
        rewardSelector.setReward()
    }

    /**
     * Rebuilds the main-hand and off-hand stat blocks from the item types in those inventory
     * slots. It returns without touching anything if there is no unit. If there is no inventory,
     * it returns after clearing only the main-hand table.
     */
    fun setWeaponTable(){
        val unit = unit ?: return
        mainWeaponTable.clearChildren()
        val invn = unit.inventory ?: return
        val mainHandType = invn.get(EInventorySlots.GEAR_MAIN_HAND)?.itemType
        // mainHandType may be null. Example: an empty main hand gives a null type, which falls to
        // the else branch and hides the table.
        mainHandType.let{
            when(it){
                EItemType.ONE_HAND_MELEE,
                EItemType.TWO_HAND_MELEE,
                -> {
                    // Melee weapons show damage, accuracy and crit. The last row has no row() call
                    // because nothing follows it.
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_DAM]).pad(1f).left().row()
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_ACC]).pad(1f).left().row()
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                    mainWeaponTable.isVisible = true
                }
                EItemType.ONE_HAND_RANGED,
                EItemType.TWO_HAND_RANGED,
                -> {
                    // Ranged weapons swap in the ranged damage and accuracy stats but keep the
                    // same crit stat as melee.
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_DAM]).pad(1f).left().row()
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_ACC]).pad(1f).left().row()
                    mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                    mainWeaponTable.isVisible = true
                }
                else -> mainWeaponTable.isVisible = false
            }
        }
        // The off hand mirrors the main-hand logic using the OFF_HAND stats.
        offWeaponTable.clearChildren()
        val offHandType = invn.get(EInventorySlots.GEAR_OFF_HAND)?.itemType
        offHandType.let{
            when (it){
                EItemType.ONE_HAND_MELEE,
                EItemType.TWO_HAND_MELEE,
                -> {
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_DAM]).pad(1f).left().row()
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_ACC]).pad(1f).left().row()
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                    offWeaponTable.isVisible = true
                }
                EItemType.ONE_HAND_RANGED,
                EItemType.TWO_HAND_RANGED,
                -> {
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_DAM]).pad(1f).left().row()
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_ACC]).pad(1f).left().row()
                    offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                    offWeaponTable.isVisible = true
                }
                else -> offWeaponTable.isVisible = false
            }
        }

        // Any non-null main-hand type selects the main gear table, even a type the when above
        // hides. Otherwise the off gear table is used if the off hand has a type, and the table
        // stays empty when both hands are empty.
        primaryWeaponTable.clear()
        if (mainHandType != null){
            primaryWeaponTable.add(mainGearTable)
        } else if (offHandType != null){
            primaryWeaponTable.add(offGearTable)
        }
    }

    /**
     * Refreshes every derived table from the current unit. The stat values are copied first so
     * that the tables built afterwards show current numbers.
     */
    override fun update(){
        super.update()
        // When currentParty is null, the player party is written through env before the unit is
        // read.
        if (Global.mc.currentParty==null) Global.mc.env.currentParty = Global.mc.playerParty
        val unit = unit ?: return
        // Each unit stat is pushed into its presenter by statType. Stats without a presenter, such
        // as MAXHP, are skipped by the safe call.
        unit.stats.stats.forEach {
            val stat = it.value
            statPresenters[it.value.statType]?.stat = stat
        }
        knowledgeTable.clearChildren()
        // Only non-zero knowledge stats are added. The trailing expandX filler pushes the entries
        // to the left.
        EStat.knowledgeStats.forEach {
            if (unit[it]!=0) knowledgeTable.add(statPresenters[it]).pad(1f).left()
        }
        knowledgeTable.add(Table()).expandX()
        masteryTable.clearChildren()
        // num counts the masteries shown. A count of zero adds the localized "none" text instead
        // of the filler.
        var num = 0
        EStat.masteryStats.forEach {
            if (unit[it]!=0){
                masteryTable.add(statPresenters[it]).pad(1f).left()
                num += 1
            }
        }
        if (num<=0) masteryTable.add(I18NManager.getBundle("none"))
        else masteryTable.add(Table()).expandX()

        //armorTable
        armorTable.clear()
        // Non-zero stats are wrapped five per row. Example: 7 stats start a new row after the
        // fifth, leaving 5 and 2. Exactly 5 stats leave an empty trailing row.
        var armorTableRow = Table()
        armorTable.add(armorTableRow).expandX().space(2f).left().row()

        var iRow = 0
        (EStat.knowledgeStats + EStat.masteryStats).forEach {
            if (unit[it] != 0){
                armorTableRow.add(statPresenters[it]).pad(1f).left()
                iRow += 1
                if (iRow%5==0){
                    armorTableRow = Table()
                    armorTable.add(armorTableRow).space(2f).expandX().left().row()
                }
            }
        }
        armorTable.add(Table()).expandX()

        //setWeaponTable
        setWeaponTable()
        // Slots are assigned only when the unit has an inventory.
        unit.inventory?.let{inv->
            statusSlots[0]?.slot = inv.getSlot(EInventorySlots.GEAR_MAIN_HAND)
            statusSlots[1]?.slot = inv.getSlot(EInventorySlots.GEAR_OFF_HAND)
            statusSlots[2]?.slot = inv.getSlot(EInventorySlots.GEAR_BODY)
            statusSlots[3]?.slot = inv.getSlot(EInventorySlots.ACC)
        }

        //abilities
        abilityTable.clear()
        var abilityRow = Table()
        abilityTable.add(abilityRow).width(240f).left()
        iRow = 0
        // iRow is reused here as the count of buttons placed. Each pooled button has its previous
        // state reset before the new ability is assigned, so nothing carries over from an earlier
        // unit. Example: 12 abilities make rows of 5, 5 and 2.
        unit.abilities.forEach{ ability: Ability -> abilityButtons.getOrNull(iRow)?.let {
            it.skillInfo = null
            it.statType = null
            it.level = 1
            it.ability = ability
            it.showMinLevel = false
            abilityRow.add(it).left().size(35f).pad(5f).padBottom(12f)
            iRow += 1
            // A growX cell closes each full row so the buttons stay left-aligned before the next
            // 240-wide row starts.
            if (iRow%5==0){
                abilityRow.add().growX()
                abilityRow = Table()
                abilityTable.row()
                abilityTable.add(abilityRow).width(240f).left()
            }
        } }
        // This closes the last, possibly partial row. The growY cell below it keeps the rows
        // pinned to the top of the pane.
        abilityRow.add().growX()
        abilityTable.row()
        abilityTable.add().growY()
    }


    /**
     * Clears the reward before detaching the shared presenter's unit, so that it does not keep the
     * last unit after closing.
     */
    override fun onWindowClosed() {
        super.onWindowClosed()
        rewardSelector.clearReward()
        UnitCompareEquipSlotsPresenter.unit = null
    }

    /**
     * Sets the focus order: base actors, selector arrows, the images of shown stat presenters, all
     * four status slots, shown ability buttons, then the equip slots. It assumes the presenter has
     * at least one slot, because index 0 is read directly.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        rewardSelector.addFosuableActors()
        statPresenters.forEach { if (it.value.isShown()) {
            Global.ui_stage.addFocusableActor(it.value.image)
        } }
        for (slot in statusSlots){
            Global.ui_stage.addFocusableActor(slot)
        }
        abilityButtons.forEach { if (it.isShown()){
            Global.ui_stage.addFocusableActor(it)
        } }
        for (slot in UnitCompareEquipSlotsPresenter.slots){
            addFocusableActor(slot)
        }
        setFirstFocuseActor(UnitCompareEquipSlotsPresenter.slots[0])
    }

    /**
     * Shows one candidate item at a time, either a fixed item or the entry at index in
     * itemRewards, and compares it with the parent window's unit.
     */
    class RewardSelector(var parentWindow: BaseWindow) : Table() {
        /**
         * The setter resets index to 0 and shows the arrows only when there is more than one
         * reward, then refreshes. Example: a list of 3 shows both arrows at index 0, and null
         * counts as size 0, which hides them.
         */
        var itemRewards : List<ItemModel>? = null
            set(value) { field = value
                index = 0
                prevButton.isVisible = value?.size?:0 > 1
                nextButton.isVisible = value?.size?:0 > 1
                setReward()
            }
            get() = field
        /**
         * When this is set, it takes precedence over itemRewards in setReward, so the arrows
         * change index but not what is shown.
         */
        var item: ItemModel? = null
        /**
         * The index is -1 until a list is assigned. getOrNull(-1) returns null, so setReward
         * clears the info.
         */
        var index = -1
        var rewardLabel = Label(bundle("reward"),Global.assets.uiSkin)
        var prevButton: UnitButton = UnitButton("button_arrow_left","simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
            .apply{
                onTouchDown { prev();true }
            }
        var nextButton: UnitButton = UnitButton("button_arrow_right","simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
            .apply{
                onTouchDown { next();true }
            }
        var itemInfoTable = ItemInfoTable()
        /**
         * Assigning null to itemRewards runs its setter, which hides the arrows, resets index to 0
         * and calls setReward again with nothing to show.
         */
        fun clearReward(){
            itemInfoTable?.setInfo(null)
            item = null
            itemRewards = null
        }

        /**
         * The local item shadows the property. The equipped weapon to compare against is looked up
         * only when the parent window has a unit.
         */
        fun setReward(){
            val item = item ?: itemRewards?.getOrNull(index) ?: null
            if (item != null) {
                itemInfoTable.setInfo(item,parentWindow.unit,parentWindow.unit?.let { item.getEquippedWeaponToCompare(it) })
                // The shared presenter's compare item is assigned only in the non-null branch.
                UnitCompareEquipSlotsPresenter.itemCompare = item
            }
            else{
                itemInfoTable.setInfo(null)
            }
        }

        fun next(){
            itemRewards?.let {
                if (it.isEmpty()) return
                // The index wraps forward. Example: size 3 and index 2 give (2+1)%3 = 0.
                index = (index + 1)%it.size
                setReward()
            }
        }
        fun prev(){
            itemRewards?.let {
                if (it.isEmpty()) return
                // Adding size keeps the operand non-negative, because Kotlin's % can return
                // negative results. Example: index 0 and size 3 give (0-1+3)%3 = 2.
                index = (index - 1 + it.size)%it.size
                setReward()
            }
        }

        init {
            // The arrows start hidden until a list with more than one entry is assigned.
            prevButton.isVisible = false
            nextButton.isVisible = false
            add(prevButton).size(24f).space(2f)
            val content = Table()
            add(itemInfoTable).width(180f).height(240f).space(2f)
            add(nextButton).size(24f).space(2f)
            // The portrait is made touchable so it receives enter and exit events. Enter shows the
            // tooltip for the portrait's item against the parent unit, and exit releases it.
            itemInfoTable.itemPotrait.setTouchable(Touchable.enabled)
            itemInfoTable.itemPotrait.addListener(object : InputListener(){
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    TooltipManager.setItemTooltip(itemInfoTable.itemPotrait, itemInfoTable.itemPotrait.itemModel, parentWindow.unit)
                }
            })
        }

        /**
         * Registers only the two arrows. The rest of the window's focus order is added by the
         * enclosing window.
         */
        fun addFosuableActors() {
            prevButton.addFocusableActor()
            nextButton.addFocusableActor()
        }
    }

    /**
     * Shows a single Reward as either an item portrait or a stat label, with a hover tooltip that
     * matches the kind of reward.
     */
    class RewardTable : Table() {
        var unit: UnitModel? = null
        var label: Label = Label("",Global.assets.uiSkin)
        var itemPotrait: ItemPotraitTable = ItemPotraitTable()
        var statLabel: StatTable = StatTable()
        var itemInfoTable: ItemInfoTable = ItemInfoTable()
        fun updateTooltip(unit: UnitModel?){
            if (itemPotrait.itemModel != null)
                TooltipManager.setItemTooltip(this,itemPotrait.itemModel,unit)
        }
        init {
            setTouchable(Touchable.enabled)
            label.setTouchable(Touchable.disabled)
            itemPotrait.setTouchable(Touchable.disabled)
            statLabel.setTouchable(Touchable.disabled)
            // The listener reads reward only when an event fires, so it sees the property declared
            // below this block, whose initializer has run by then.
            addListener(object: InputListener() {
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    reward?.let {
                        val item = it.itemSlot?.itemModel
                        val stat = it.stat
                        val amount = it.amount
                        val amountPercent = it.amountPercent
                        // Item rewards get an item tooltip. EXP gets the XP title and description
                        // with the amount. HP with a positive percent gets the heal text with the
                        // percent. Any other stat gets its own name and description.
                        if (item != null) {
                            item.matchView()
                            TooltipManager.setItemTooltip(this@RewardTable,itemPotrait.itemModel,unit)
                        } else if (stat != null) {
                            if (stat==EStat.EXP) TooltipManager.setTooltip(this@RewardTable,
                                bundle("xp_reward_title",amount.toString()),null, bundle("xp_reward_desc",amount.toString())
                            )
                            else if ((stat==EStat.HP) && (it.amountPercent > 0)) TooltipManager.setTooltip(this@RewardTable,
                                bundle("heal_reward_title",amountPercent.toString()),null, bundle("heal_reward_desc",amountPercent.toString())
                            )
                            else TooltipManager.setTooltip(this@RewardTable,
                                stat.getName(),null, stat.getDesc())
                        }
                    }
                }
            })
        }
        /**
         * The setter clears the children and adds exactly one actor. A stat reward shows amount,
         * or amountPercent when amount is zero or below. Example: amount 0 and percent 25 display
         * 25.
         */
        var reward: Reward? = null
            set(value) {
                field = value
                clearChildren()
                value?.let {
                    val item = it.itemSlot?.itemModel
                    val stat = it.stat
                    val amount = it.amount
                    val amountPercent = it.amountPercent
                    if (item != null) {
                        item.matchView()
                        itemPotrait.itemModel = item
                        add(itemPotrait).grow()
                    } else if (stat != null) {
                        if (stat==EStat.EXP) {
                            statLabel.setStat(stat,if (amount <= 0) amountPercent else amount)
                            add(statLabel).grow()
                        }
                        else if ((stat==EStat.HP) && (it.amountPercent > 0)) {
                            statLabel.setStat(stat,if (amount <= 0) amountPercent else amount)
                            add(statLabel).grow()
                        }
                        else {
                            statLabel.setStat(stat,if (amount <= 0) amountPercent else amount)
                            add(statLabel).grow()
                        }
                    }
                }
            }
        /**
         * Routes through the setter, which clears the children and adds nothing.
         */
        fun clearReward(){
            reward = null
        }
    }

    /**
     * handle returns false for every event, so it never marks an event as handled and propagation
     * continues.
     */
    private class AbilityButtonListener(button: SkillInfoButton) : EventListener {
        override fun handle(event: Event?): Boolean {
            return false
        }

    }
}
