/*
 * Builds a scene2d window for looking over and adjusting one party before a quest or dungeon run
 * starts. open() pulls player1 from the skirmish window into party, and the party setter binds the
 * inventory slots. update() then rebuilds the left pane through setPartyWindow, which fills the
 * leader and member buttons, binds resource presenters and controllers to party stats, and calls
 * setPartyInfo for the right pane before re-registering focusable actors. Whether the party is
 * unlocked (from Global.mpm) and its CustomParty, DebugMode and SoloRun params decide which
 * controls appear. Race picks in the select box go to updateRace, which swaps members for
 * regenerated units.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MemberSelectButton
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.SmallStatTable
import com.jalnetor.game.UI.StatController
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getSex
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.objName
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat

/**
 * Property initializers and init blocks run top to bottom. The second init block therefore runs
 * while leaderButton, memberSelectButtons, itemSlots, membersTable and memberTables are still
 * unset. It works only because party is still null then, so setPartyWindow returns before it
 * reaches them.
 */
class SkirmishPartyCompositionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {

    class PartySelectItem {
        var party: Party? = null
        var alt = false
        var altParty: Party? = null
    }

    /**
     * Set by each member button's touch-down to that button's position in memberSelectButtons.
     * Touching the leader button leaves it unchanged.
     */
    var memberTableIndex = 0

    /**
     * A non-null party binds inventory slot n to slots[n], so the inventory must hold at most 18
     * slots or the lookup throws. Setting null leaves the presenters bound to the previous party's
     * slots.
     */
    var party: Party? = null
        set(value) {
            if (value != null) {
                field = value
                value.inventory.slots.forEachIndexed { index, slot -> slots[index].slot = slot }
            }
            field = value
        }
    /**
     * Index 0 selects the first input-info entry, and every other value selects the second.
     * getOrNull hands setIM null when the list is missing or too short. setPartyWindow also reads
     * this value to colour the team label.
     */
    var partyIndex = 0
        set(value) {
            field = value
            InputManager.setIM(Windows.skirmishWindow.inputInfos?.getOrNull(if (value == 0) 0 else 1))
        }

    /**
     * start() starts dungeon mode only for Dungeon and quest mode for every other value, including
     * the Skirmish default. updatePartyStatTable shows the portal cap column only for Quest.
     */
    var gameMode = EGameMode.Skirmish

    var difficultyLabel: Label = Label("", Global.assets.uiSkin)
    val startButton: TextButton = TextButton(I18NManager.getBundle("start_button"), Global.assets.uiSkin, "text_large").apply {
        // Keeps touches from stopping on the label, so they reach the button and its listeners.
        label.touchable = Touchable.disabled

        // The hot-key child is optional; when it exists it is switched to long-press mode.
        val a = children.find { it is HotKeyActor } as? HotKeyActor
        a?.longPress = true

        // Starting needs an 800 ms hold.
        addListener(SkirmishPartyCompositionWindowStartButtonTouchListener(this, 800L, this@SkirmishPartyCompositionWindow))
    }
    val memberCompositionButton = TextButton(I18NManager.getBundle("start_button"), Global.assets.uiSkin, "text_large").apply {
        onTouchDown { true }
    }
    val unlockInfoLabel: Label = Label("", Global.assets.uiSkin).apply {
        setWrap(true)
    }

    /**
     * Kept index-aligned with raceSelectBox. setPartyInfo fills the box with objName() of each
     * entry in the same order, so selectedIndex maps back to the raw race name.
     */
    var possibleRaces = ArrayList<String>()
    var raceSelectBox = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        val box = this
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent?, actor: Actor?) {
                // An index outside the list (for example -1 with no selection) yields null, and
                // updateRace then returns false without touching the party.
                updateRace(possibleRaces.getOrNull(box.selectedIndex))
            }
        })
    }
    val descParentTable = TintedTable()

    init {
        super.tintBackground = true

        // Binds the proceed key to the start button as a long press, matching the hold the button
        // itself requires.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, startButton)
    }

    val leaderLabel = UnderlinedLabel(I18NManager.getBundle("leader"), EFontSize.Medium)
    val membersLabel = UnderlinedLabel(I18NManager.getBundle("members"), EFontSize.Medium)
    val membersButtons = ArrayList<MemberSelectButton>()

    var goldPresenter = StatPresenter().apply { showDifference = true }
    var soulPresenter = StatPresenter()
    var hirePresenter = StatPresenter()
    var manaPresenter = StatPresenter()
    var manaChargePresenter = StatPresenter()
    var ragePresenter = StatPresenter()
    var portalCapPresenter = StatPresenter()
    /**
     * Each controller gets this window as parentWindow. setPartyWindow later gives it its stat,
     * party, visibility and debug flag.
     */
    var goldController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var soulController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var hireController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var manaController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var manaChargeController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var rageController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }
    var portalCapController = StatController().apply {
        parentWindow = this@SkirmishPartyCompositionWindow
    }

    /**
     * Each of these small tables pairs a presenter with its controller. updatePartyStatTable
     * decides which pairs go into partyStatTable and in which row.
     */
    var goldTable = Table().apply {
        add(goldPresenter)
        add(goldController)
    }
    var soulTable = Table().apply {
        add(soulPresenter)
        add(soulController)
    }
    var hireTable = Table().apply {
        add(hirePresenter)
        add(hireController)
    }
    var manaTable = Table().apply {
        add(manaPresenter)
        add(manaController)
    }
    var manaChargeTable = Table().apply {
        add(manaChargePresenter)
        add(manaChargeController)
    }
    var rageTable = Table().apply {
        add(ragePresenter)
        add(rageController)
    }
    var portalCapTable = Table().apply {
        add(portalCapPresenter)
        add(portalCapController)
    }

    var partyStatTable = TintedTable()
    val leftInnerTable = Table(Global.assets.uiSkin)
    val rightInnerTable = Table(Global.assets.uiSkin)

    /**
     * Eighteen inventory presenters. The party setter binds them by index, and initEquipWindow
     * lays them out six per row.
     */
    var slots = ArrayList<SlotPresenter>().apply {
        for (i in 0 until 18) {
            add(SlotPresenter())
        }
    }
    val slotTable = Table()
    val statTable = Table(Global.assets.uiSkin)
    /**
     * LinkedHashMap keeps EStat declaration order. statTable therefore lists the presenters in
     * enum order, one per row. The five skipped stats get no presenter, so looking them up returns
     * null.
     */
    val statPresenters = LinkedHashMap<EStat, StatPresenter>().apply {
        for (stat in EStat.values()) {
            when (stat) {
                EStat.PARTYSTAT, EStat.MAXHP, EStat.MAXAP, EStat.MAXEXP, EStat.TWO_HANDED_MASTERY -> {}
                else -> put(stat, StatPresenter())
            }
        }
        values.forEach {
            statTable.add(it).pad(1f).row()
        }
    }

    /**
     * Four status presenters. initStatWindow places slots 0 and 1 above the weapon tables and
     * slots 2 and 3 above the defence grid.
     */
    var statusSlots = ArrayList<SlotPresenter>().apply {
        for (i in 0 until 4) {
            add(SlotPresenter(false))
        }
    }
    val baseStatTable = Table()

    val mainWeaponTable = Table()
    val offWeaponTable = Table()
    val equipStatusTable = Table()

    val abilityTable = Table()
    val abilityPane = createScrollPane(abilityTable, "no-background")
    val traitsTable = Table()
    val traitsPane = createScrollPane(traitsTable, "no-background")
    val knowledgeTable = Table()

    val masteryTable = Table(Global.assets.uiSkin)

    /**
     * setPartyWindow only clears membersButtons and leftInnerTable here and returns at its
     * null-party check. The real content is built later through update().
     */
    init {
        val leftTable = Table(Global.assets.uiSkin)
        val rightTable = Table(Global.assets.uiSkin)
        //header
        val headerTable = Table(Global.assets.uiSkin)
        // Row one is a header spanning both columns. Row two holds the left pane (280 wide) and
        // the right pane (300 wide).
        table.add(headerTable).expandX().colspan(2).height(10f).row()
        table.add(leftTable).grow().width(280f).space(10f)
        table.add(rightTable).grow().width(300f).space(10f).row()
        table.add()

        leftTable.add(leftInnerTable).grow().row()
        rightTable.add(rightInnerTable).grow().top().row()
        rightTable.background = Global.assets.fancyFrameBackGround

        initEquipWindow()
        initStatWindow()
        setPartyWindow()
    }

    val partyNameLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
    val resourceLabel = UnderlinedLabel(I18NManager.getBundle("resources_label"), EFontSize.Medium)
    val itemLabel = UnderlinedLabel(I18NManager.getBundle("items_label"), EFontSize.Medium)
    val itemTable = Table()

    /**
     * Item presenter i is tied to inventory slot i, the same index setPartyInfo uses when binding
     * it.
     */
    var itemSlots: Array<SlotPresenter> = Array(4) { i ->
        SlotPresenter().apply {
            removeDefaultListener()
            // A touch removes and refunds the item of inventory slot i, or opens the item
            // selection for an empty slot; hovering shows the item.
            addListener(ItemSlotListener(kotlin.jvm.internal.Ref.ObjectRef<Actor>().also { it.element = this }, kotlin.jvm.internal.Ref.BooleanRef(),
                this@SkirmishPartyCompositionWindow, i, this, this@SkirmishPartyCompositionWindow, i, this))
        }
    }

    /**
     * Both the leader and member buttons get the shared touch listener. Only this one flags itself
     * as the leader on touch-down instead of recording memberTableIndex.
     */
    var leaderButton = MemberSelectButton(this).apply {
        val button = this
        partyMemberButton.apply {
            potrait.drawHp = false
            potrait.showClassName = true
            addListener(MemberSelectButtonTouchListener(this, button, this@SkirmishPartyCompositionWindow))
            onTouchDown {
                button.leaderButton = true
                true
            }
        }
    }

    /**
     * Twenty-four reusable member buttons. setPartyWindow assigns them to non-leader units in
     * member order, starting from index 0.
     */
    var memberSelectButtons: Array<MemberSelectButton> = Array(24) { MemberSelectButton(this) }.also {
        for (button in it) {
            button.partyMemberButton.apply {
                potrait.drawHp = false
                potrait.showClassName = true
                addListener(MemberSelectButtonTouchListener(this, button, this@SkirmishPartyCompositionWindow))
                onTouchDown {
                    memberTableIndex = memberSelectButtons.indexOf(button)
                    true
                }
            }
        }
    }

    /**
     * Disabled for touch so a press on the cost display still lands on addMemberButton.
     */
    var addMemberGoldStat = SmallStatTable(EStat.Gold, 50).apply {
        touchable = Touchable.disabled
    }
    var addMemberButton = TextButton(bundle("add_member"), Global.assets.uiSkin, "simple").apply {
        // row() puts the gold cost under the button's label.
        row()
        add(addMemberGoldStat)

        label.touchable = Touchable.disabled
        onTouchDown {
            // The selection window opens only when the party has enough hire; otherwise the touch
            // is consumed and nothing happens. updateResources also hides the button under the
            // same hire check.
            if (party?.hasEnoughHire() == true) {
                Windows.memberSelectionWindow.open()
            }
            true
        }
    }
    var addSkillButton = TextButton(bundle("add_skill_button"), Global.assets.uiSkin)
        .apply {
            addTooltip(bundle("add_skill_button"), null, bundle("add_skill_button_desc"), 180f, TooltipManager.EPosition.Upper)
            label.touchable = Touchable.disabled
            // Shown only for unlocked custom parties; the window opens on this party.
            addListener(AddSkillButtonTouchListener(this, this@SkirmishPartyCompositionWindow))
        }

    val membersTable = Table()
    val memberTables = Array(16) { Table() }

    /**
     * Resets high-level units to level 1. Every non-leader member at level 3 or above is replaced
     * by a new unit built from "race/class/1/sex", so a level 5 unit of race R and class C becomes
     * "R/C/1/sex" and lower units stay as they are. The leader gets the same level check but a
     * valid low class for its race and sex, falling back to "Apprentice".
     */
    fun setLowDifficultyParty(){
        party?.also {party->
            val leader = party.leader
            val members = party.members
            // exchangeMember replaces entries inside this loop; the begin()/end() pair brackets
            // that iteration.
            members.begin().forEach {
                if (it != null){
                    if (it != leader){
                        if (it[EStat.LVL] >= 3){
                            party.exchangeMember(it, UnitGenerator.createUnit("${it.raceName}/${it.className}/1/${it.sex}"))
                        }
                    }
                }
            }
            members.end()
            if (leader != null){
                if (leader[EStat.LVL] >= 3){
                    var name: String? = "Apprentice"
                    val raceName = leader.raceName
                    if (raceName != null) {
                        name = Global.assets.getAValidLowClassName(raceName, leader.sex) ?: name
                    }
                    party.exchangeMember(party.leader, UnitGenerator.createUnit("${leader.raceName}/${name}/1/${leader.sex}"))
                }
            }
        }
    }

    /**
     * Returns false when the name is null or not in unitRaceMap. Otherwise every member not
     * already of that race, leader included, is rebuilt at its current level. Its sex is kept if
     * the race allows it, else a race default is used. Its class is kept if changeable for that
     * race and sex, else replaced. Returns true if at least one unit was exchanged, and false when
     * every member already had the race.
     */
    fun updateRace(raceName: String?):Boolean{
        if (raceName == null) {
            return false
        }

        var updated = false
        val race = Global.assets.unitRaceMap?.getOrNull(raceName)
        if (race == null) {
            return false
        }

        party?.members?.let { members ->
            members.begin().forEach {
                if (it != null){
                    if (it.raceName != raceName){
                        val level = it[EStat.LVL]
                        var sex = it.sex

                        if (!hasSex(race, null, sex)){
                            sex = getSex(race, null)
                        }

                        var className: String? = it.className
                        if (className != null && !isChangeableClass(raceName, className, sex)) {
                            // Level decides the class tier: a level 4 unit gets a valid high
                            // class, while a level 3 unit gets a low one.
                            className = if (level >= 4) Global.assets.getAValidHighClassName(raceName, sex) else Global.assets.getAValidLowClassName(raceName, sex)
                        }
                        // The level is passed separately here rather than inside the spec string,
                        // so the new unit keeps the old unit's level. A null result from
                        // createUnit skips the exchange and leaves updated unchanged.
                        UnitGenerator.createUnit("$raceName/${className}/${sex.name}", level)?.also { newMember ->
                            newMember.matchView()
                            party?.exchangeMember(it, newMember)
                            updated = true
                        }
                        it.healRatio(1f)
                        it.matchView()
                    }
                }
            }
            members.end()
        }

        return updated
    }

    /**
     * A saveIndex of 0 or more is forwarded to the session manager. A negative value selects the
     * overload without a save index. Dungeon mode starts a dungeon run and any other mode a quest
     * run. The method always returns true.
     */
    fun start(party: Party, saveIndex: Int):Boolean{
        if (saveIndex >= 0) {
            if (gameMode == EGameMode.Dungeon)
                GameSessionManager.startDungeonMode(party, saveIndex)
            else
                GameSessionManager.startQuestMode(party, saveIndex)
        }
        else{
            if (gameMode == EGameMode.Dungeon)
                GameSessionManager.startDungeonMode(party)
            else
                GameSessionManager.startQuestMode(party)
        }

        return true
    }

    /**
     * Passing true makes all 18 inventory presenters unclickable, and false makes them clickable
     * again.
     */
    fun lockEquipInventory(value: Boolean){
        slots.forEach {
            it.isClickable = !value
        }
    }

    /**
     * Rebuilt from scratch on each open(), so gameMode must be set before opening. Row one holds
     * gold, soul and hire, plus portal cap in Quest mode. Row two holds mana, mana charge and
     * rage.
     */
    fun updatePartyStatTable(){
        partyStatTable.clearChildren()
        partyStatTable.add(goldTable).space(2f).expandX()
        partyStatTable.add(soulTable).space(2f).expandX()
        partyStatTable.add(hireTable).space(2f).expandX()
        if (gameMode == EGameMode.Quest){
            partyStatTable.add(portalCapTable).space(2f).expandX()
        }

        partyStatTable.row()
        partyStatTable.add(manaTable).space(2f).expandX()
        partyStatTable.add(manaChargeTable).space(2f).expandX()
        partyStatTable.add(rageTable).space(2f).expandX()
    }

    /**
     * Read fresh from the party's params on every access. It is false while party is null.
     */
    val customParty:Boolean
        get(){
            return party?.hasParam("CustomParty") == true
        }

    val debugMode:Boolean
        get() {
            return party?.hasParam("DebugMode") == true
        }

    fun initEquipWindow() {
        slots.forEachIndexed {index, it ->
            slotTable.add(it).size(45f).pad(3f).run {
                // Breaks the row after every sixth cell: index 5 gives (5+1)%6 == 0. The 18 slots
                // therefore form three rows of six.
                if ((index + 1) % 6 == 0) row()
            }
        }
    }

    /**
     * Moves the stat presenters out of statTable into fixed grids. The grids are: status slot 0
     * over the main weapon, status slot 1 over the off weapon, slots 2 and 3 over a 3×3 defence
     * and protection grid, five base stats, and two mastery grids.
     */
    fun initStatWindow() {

        Table(Global.assets.uiSkin).apply {
            add(statusSlots[0]).size(45f).pad(2f).row()
            add(mainWeaponTable).size(70f, 90f)
        }.also {
            equipStatusTable.add(it).pad(1f)
        }

        Table(Global.assets.uiSkin).apply {
            add(statusSlots[1]).size(45f).pad(2f).row()
            add(offWeaponTable).size(70f, 90f)
        }.also {
            equipStatusTable.add(it).pad(1f)
        }

        Table(Global.assets.uiSkin).apply {
            add(statusSlots[2]).size(45f).pad(2f)
            add(statusSlots[3]).size(45f).pad(2f).left().row()

            Table().apply {
                add(statPresenters[EStat.DEF]).pad(1f)
                add(statPresenters[EStat.FIRE_PROT]).pad(1f)
                add(statPresenters[EStat.LIGHTNING_PROT]).pad(1f).row()

                add(statPresenters[EStat.BLOCK]).pad(1f)
                add(statPresenters[EStat.BLIGHT_PROT]).pad(1f)
                add(statPresenters[EStat.ICE_PROT]).pad(1f).row()

                add(statPresenters[EStat.DODGE]).pad(1f)
                add(statPresenters[EStat.HOLY_PROT]).pad(1f)
                add(statPresenters[EStat.DARK_PROT]).pad(1f).row()
            }.also {
                add(it).colspan(2).size(120f, 90f)
            }
        }.also {
            equipStatusTable.add(it).pad(1f)
        }

        baseStatTable.apply {
            add(statPresenters[EStat.STR]).pad(1f)
            add(statPresenters[EStat.CON]).pad(1f)
            add(statPresenters[EStat.DEX]).pad(1f)
            add(statPresenters[EStat.AGI]).pad(1f)
            add(statPresenters[EStat.INT]).pad(1f)
        }

        Table().apply {
            add(statPresenters[EStat.SWORD_MASTERY]).pad(1f)
            add(statPresenters[EStat.AXE_MASTERY]).pad(1f)
            add(statPresenters[EStat.CLUB_MASTERY]).pad(1f)
            add(statPresenters[EStat.SPEAR_MASTERY]).pad(1f).row()

            add(statPresenters[EStat.BOW_MASTERY]).pad(1f)
            add(statPresenters[EStat.GUN_MASTERY]).pad(1f)
            add(statPresenters[EStat.SHIELD_MASTERY]).pad(1f)
            add(statPresenters[EStat.ARMOR_MASTERY]).pad(1f).row()

            add(statPresenters[EStat.DUAL_WIELD_MASTERY]).pad(1f)
            add(statPresenters[EStat.DUAL_GUN_MASTERY]).pad(1f)
            add(statPresenters[EStat.TWO_HANDED_MASTERY]).pad(1f)
        }.also {
            masteryTable.add(it).pad(2f)
        }

        Table().apply {
            add(statPresenters[EStat.FIRE_MASTERY]).pad(1f)
            add(statPresenters[EStat.LIGHTNING_MASTERY]).pad(1f).row()

            add(statPresenters[EStat.POISON_MASTERY]).pad(1f)
            add(statPresenters[EStat.ICE_MASTERY]).pad(1f).row()

            add(statPresenters[EStat.HOLY_MASTERY]).pad(1f)
            add(statPresenters[EStat.DARK_MASTERY]).pad(1f).row()
        }.also {
            masteryTable.add(it).pad(2f)
        }
    }

    /**
     * Registers the resource icons, the listed controllers' own actors and the four item slots.
     * addFocusableActors calls this last, after the party window's actors.
     */
    fun addPartyInfoFocusaleActors(){
        addFocusableActor(manaPresenter.image)
        addFocusableActor(manaChargePresenter.image)
        addFocusableActor(soulPresenter.image)
        addFocusableActor(goldPresenter.image)
        addFocusableActor(hirePresenter.image)
        addFocusableActor(ragePresenter.image)
        addFocusableActor(portalCapPresenter.image)

        manaController.addFocusableActors()
        manaChargeController.addFocusableActors()
        goldController.addFocusableActors()
        soulController.addFocusableActors()
        rageController.addFocusableActors()
        portalCapController.addFocusableActors()

        itemSlots.forEach {
            addFocusableActor(it)
        }
    }

    /**
     * The race list and select box are refreshed even without a party; only the right-pane rebuild
     * is skipped. Each item slot is hidden for locked parties. It is bound to its inventory slot
     * only when that slot holds an item, otherwise it is cleared.
     */
    fun setPartyInfo(){
        val party = party
        possibleRaces = Global.assets.possibleRaces
        // The spread operator passes the display names as varargs, keeping them in possibleRaces
        // order.
        raceSelectBox.setItems(*possibleRaces.map{ it.objName() }.toTypedArray())

        if (party == null) return

        rightInnerTable.apply {
            clear()
            add(resourceLabel).expandX().left().padLeft(20f).height(18f).space(4f).padTop(5f).row()
            add(partyStatTable).growX().padLeft(20f).padRight(20f).row()

            itemTable.apply {
                clear()
                add(itemLabel).padLeft(4f).left()
                var i = 0
                itemSlots.forEach {
                    it.hide = !party.isUnlocked()
                    val slot = party.inventory.slots.getOrNull(i)
                    if (slot?.itemModel != null) {
                        slot.itemModel?.matchView()
                        it.slot = slot
                    } else {
                        it.slot = null
                    }
                    add(it).size(45f).space(4f)
                    i++
                }
            }
            add(itemTable).padTop(15f).row()
        }
    }

    /**
     * Rebuilds the whole left pane for the current party. With no party it returns after clearing,
     * leaving the pane empty. Afterwards it fills the right pane, refreshes focus and resources,
     * and re-selects the default race. membersButtons is refilled leader first, which later sets
     * focus order.
     */
    fun setPartyWindow(){
        val _button = TextButton(bundle("info_button"), Global.assets.uiSkin)
        membersButtons.clear()

        nameLabel.setText(I18NManager.getBundle("party_info_label"))
        leftInnerTable.clear()

        val frameTable = Table().apply {
            background = Global.assets.fancyFrameBackGround
        }
        val partyItem = party ?: return
        val debugMode = debugMode

        leaderButton.party = partyItem

        addMemberGoldStat.isVisible = !debugMode
        Windows.memberSelectionWindow.addMemberGoldStat.isVisible = !debugMode

        // Converting members here, before the leader and member buttons are bound below, lets the
        // buttons show the converted units.
        if (this.customParty){
            updateRace(partyItem.defaultRaceName)
        }
        memberSelectButtons.forEach {
            it.party = partyItem
        }

        val customParty = partyItem.hasParam("CustomParty")
        // Treated as locked when Global.mpm is null.
        val unlocked = Global.mpm?.isPartyUnlocked(partyItem.name) ?: false

        startButton.label.color = if (unlocked) Color.WHITE else Color.GRAY

        // Unlocked custom parties may edit mana, mana charge, soul, rage and portal cap. Gold
        // becomes editable only in debug mode, and hire never gets a controller here. Every other
        // party hides all controllers.
        if (unlocked && customParty) {
            manaController.isVisible = true
            manaChargeController.isVisible = true
            soulController.isVisible = true
            goldController.isVisible = false
            hireController.isVisible = false
            rageController.isVisible = true
            portalCapController.isVisible = true

            manaController.debugMode = debugMode
            manaChargeController.debugMode = debugMode
            soulController.debugMode = debugMode
            goldController.debugMode = debugMode
            rageController.debugMode = debugMode
            portalCapController.debugMode = debugMode

            if (debugMode) {
                goldController.isVisible = true
            }
        }
        else{
            manaController.isVisible = false
            manaChargeController.isVisible = false
            soulController.isVisible = false
            goldController.isVisible = false
            hireController.isVisible = false
            rageController.isVisible = false
            portalCapController.isVisible = false
        }

        manaPresenter.stat = partyItem.stats[EStat.MaxMana]
        manaChargePresenter.stat = partyItem.stats[EStat.ManaCharge]
        soulPresenter.stat = partyItem.stats[EStat.Soul]
        goldPresenter.stat = partyItem.stats[EStat.Gold]
        hirePresenter.stat = partyItem.stats[EStat.Hire]
        ragePresenter.stat = partyItem.stats[EStat.MaxRage]
        // The hire presenter gets both the current Hire and MaxHire. The hire controller is bound
        // to MaxHire rather than Hire.
        hirePresenter.stat2 = partyItem.stats[EStat.MaxHire]
        portalCapPresenter.stat = partyItem.stats[EStat.Portal]

        manaController.stat = partyItem.stats[EStat.MaxMana]
        manaChargeController.stat = partyItem.stats[EStat.ManaCharge]
        soulController.stat = partyItem.stats[EStat.Soul]
        goldController.stat = partyItem.stats[EStat.Gold]
        rageController.stat = partyItem.stats[EStat.MaxRage]
        hireController.stat = partyItem.stats[EStat.MaxHire]
        portalCapController.stat = partyItem.stats[EStat.Portal]

        manaController.party = partyItem
        manaChargeController.party = partyItem
        soulController.party = partyItem
        goldController.party = partyItem
        rageController.party = partyItem
        hireController.party = partyItem
        portalCapController.party = partyItem

        // Locked parties show the resource icons without their numbers.
        if (!unlocked) {
            manaPresenter.hideDigit()
            manaChargePresenter.hideDigit()
            soulPresenter.hideDigit()
            goldPresenter.hideDigit()
            hirePresenter.hideDigit()
            hirePresenter.hideDigit()

            ragePresenter.hideDigit()
        }
        else {
            manaPresenter.showDigit()
            manaChargePresenter.showDigit()
            soulPresenter.showDigit()
            goldPresenter.showDigit()
            hirePresenter.showDigit()
            hirePresenter.showDigit()

            ragePresenter.showDigit()
        }

        val table = Table(Global.assets.uiSkin).apply {
            background = Global.assets.underlineBackGround

            val _team: String
            // Party index 0 is labelled as the green team and any other index as the red team,
            // using colour markup tags around the bundle text.
            val _text = when{
                partyIndex == 0 -> {
                    _team = bundle("green_team")
                    "[GREEN]$_team[]"
                }
                else -> {
                    _team = bundle("red_team")
                    "[RED]$_team[]"
                }
            }
            val label = Label(_text, Global.assets.uiSkin, "little_large", "base_font_color").apply {
                color = if (unlocked) Color.WHITE else Color.GRAY
                this.setAlignment(Align.center)
            }

            _button.onTouchDown {
                if (unlocked) {
                    descParentTable.isVisible = !descParentTable.isVisible
                }
                true
            }
            add(label).grow().space(10f)
        }
        frameTable.add(table).growX().padBottom(4f).row()

        val leaderTable = Table()
        val outerTable = Table()
        val leftTable = Table()

        val partyLeader = partyItem.leader
        if (partyLeader != null) {
            // The leader's class can be changed only on unlocked custom parties; sex can be
            // changed on any unlocked party.
            leaderButton.setUnit(partyLeader, unlocked)
            leaderButton.leaderButton = true
            leaderButton.changeButton.isVisible = unlocked && customParty
            leaderButton.changeSexButton.isVisible = unlocked
            membersButtons.add(leaderButton)

            leaderTable.add(leaderLabel).height(18f).padLeft(5f).row()
            leaderTable.add(leaderButton).size(70f, 75f)
            leftTable.add(leaderTable).grow().padTop(5f)
        }

        // Unlocked custom parties get the race picker and the add-skill button. Otherwise the
        // skill button is hidden, and locked parties show their unlock achievement, or an empty
        // label when none is set.
        val rightBottomTable = TintedTable().apply {
            if (customParty && unlocked){
                Table().apply {
                    val label = Label(I18NManager.getBundle("race")+" ", Global.assets.uiSkin)
                    add(label).height(14f)
                    add(raceSelectBox).height(17f).left().row()
                }.also {
                    this.add(it).padLeft(8f).left().row()
                }
            }

            if (customParty && unlocked){
                add(addSkillButton).left().padLeft(8f).row()
                addSkillButton.isVisible = true
            }
            else {
                if (!unlocked){
                    unlockInfoLabel.setText(
                            partyItem.info?.achToUnlock?.let {
                                "[GREEN]${bundle("unlock_condition")}[]:\n${it.getName()}: ${it.desc}\n\n${bundle("more_info_on_crawlpedia_achievement_msg")}"
                            } ?: ""
                    )
                    add(unlockInfoLabel).pad(5f).growX().row()
                }

                addSkillButton.isVisible = false
            }
            add().growY()

            if (unlocked) {
                add().grow()
            }
        }

        frameTable.add(outerTable).grow().row()
        outerTable.add(leftTable).growY().padRight(5f)
        outerTable.add(rightBottomTable).growX().height(100f).padRight(5f).row()

        membersTable.clearChildren()
        frameTable.add(membersTable).expandX().growY().left().height(100f).row()
        leftInnerTable.add(frameTable).grow().row()

        // The leader is not counted. For example, a party of five units with a leader gives 4,
        // which selects the middle layout.
        val memberCount = partyItem.members.size - (if (partyItem.leader != null) 1 else 0)

        memberTables.forEach {
            it.clearChildren()
        }

        when {
            // Up to three members use four large cells in one row. Members fill cells from 0, and
            // the add button takes the next free cell only for unlocked parties. With two members,
            // cells 0 and 1 hold buttons, cell 2 the add button and cell 3 stays empty.
            memberCount <= 3 -> {
                memberSelectButtons.forEach {
                    it.setButtonSize(2)
                }
                memberTables.forEachIndexed { index, table ->
                    if (index > 3) return@forEachIndexed
                    membersTable.add(table).size(65f, 75f)
                }
                var i = 0
                partyItem.members.forEach {unit->
                    if (unit == partyItem.leader) return@forEach

                    val button = memberSelectButtons[i]
                    button.setUnit(unit, unlocked)
                    button.leaderButton = false
                    button.changeButton.isVisible = unlocked
                    button.changeSexButton.isVisible = unlocked

                    memberTables.getOrNull(i)?.add(button)?.size(65f, 75f)

                    membersButtons.add(button)
                    i++
                }

                if (unlocked){
                    memberTables.getOrNull(i)?.add(addMemberButton)?.size(65f, 75f)
                }
            }

            // Four to seven members use eight medium cells, four per row with the break after
            // index 3. The add button always takes the next cell, and updateResources decides
            // whether it is visible.
            memberCount <= 7 -> {
                memberSelectButtons.forEach {
                    it.setButtonSize(1)
                }
                memberTables.forEachIndexed { index, table ->
                    if (index > 7) return@forEachIndexed

                    membersTable.add(table).size(65f, 50f)

                    if (index == 3) {
                        membersTable.row()
                    }
                }
                var i = 0
                partyItem.members.forEach {unit->
                    if (unit == partyItem.leader) return@forEach

                    val button = memberSelectButtons[i]
                    button.setUnit(unit, unlocked)
                    button.leaderButton = false
                    button.changeButton.isVisible = unlocked
                    button.changeSexButton.isVisible = unlocked

                    memberTables.getOrNull(i)?.add(button)?.run {
                        size(65f, 35f)
                        padBottom(10f)
                        padTop(10f)
                    }

                    membersButtons.add(button)
                    i++
                }

                memberTables.getOrNull(i)?.add(addMemberButton)?.size(65f, 45f)
            }
            else -> {
                memberSelectButtons.forEach {
                    it.setButtonSize(0)
                }
                memberTables.forEachIndexed { index, table ->
                    if (index > 11) return@forEachIndexed

                    membersTable.add(table).size(43f, 50f)

                    if (index == 5) {
                        membersTable.row()
                    }
                }
                var i = 0
                partyItem.members.forEach {unit->
                    if (unit == partyItem.leader) return@forEach

                    val button = memberSelectButtons[i]
                    button.setUnit(unit, unlocked)
                    button.leaderButton = false
                    button.changeButton.isVisible = unlocked
                    button.changeSexButton.isVisible = unlocked

                    memberTables.getOrNull(i)?.add(button)?.run {
                        size(43f, 35f)
                        padBottom(10f)
                        padTop(10f)
                    }

                    membersButtons.add(button)
                    i++
                }

                memberTables.getOrNull(i)?.add(addMemberButton)?.size(43f, 45f)
            }
        }

        // The start button goes under the frame in the left pane.
        leftInnerTable.add(startButton).height(40f).padLeft(5f).padRight(5f).growX().space(5f)

        // Layout comes first, then focus registration, then updateResources. updateResources sets
        // addMemberButton's visibility only after it has been placed.
        setPartyInfo()
        addFocusableActors()
        updateResources()

        // Restores the select box to the party's default race. A missing default or a race not in
        // possibleRaces falls back to index 0.
        val raceName = partyItem.defaultRaceName
        if (customParty) {
            if (raceName != null) {
                val index = possibleRaces.indexOf(raceName)
                if (index > -1) {
                    updateRace(raceName)
                    raceSelectBox.selectedIndex = index
                } else {
                    raceSelectBox.selectedIndex = 0
                }
            } else {
                raceSelectBox.selectedIndex = 0
            }
        }
    }

    /**
     * Focus runs through the member buttons in membersButtons order, leader first, then the
     * remaining controls. The start button receives the first focus.
     */
    fun setPartyWindowFocusableActors(){
        membersButtons.forEach {
            it.addFocusableActors()
        }
        addFocusableActor(raceSelectBox)
        addFocusableActor(difficultyLabel)
        addFocusableActor(addSkillButton)
        addFocusableActor(addMemberButton)
        addFocusableActor(startButton)
        setFirstFocuseActor(startButton)
    }

    /**
     * Refreshes every resource presenter, including the gold presenter of the leader skill window.
     * Adding members is offered only for custom parties that are not SoloRun and have enough hire.
     */
    override fun updateResources() {
        goldPresenter.update()
        Windows.leaderSkillInfoWindow.goldPresenter.update()
        manaChargePresenter.update()
        manaPresenter.update()
        ragePresenter.update()
        soulPresenter.update()
        hirePresenter.update()
        portalCapPresenter.update()

        val customParty = party?.hasParam("CustomParty") == true
        val soloMode = party?.hasParam("SoloRun") == true
        val m = (customParty && !soloMode && party?.hasEnoughHire() == true)
        addMemberButton.isVisible = m
    }

    override fun update() {
        setPartyWindow()
        // Places the close button 7 units in from the right edge of a 640-wide area and 7 up from
        // the bottom.
        closeButton.setPosition(640f- closeButton.width -7f, 7f)
        addFocusableActors()

        hotKeyInfoTable.setHotKeyTips(
                ButtonInfoTable.prevMenuLabel,
                ButtonInfoTable.nextMenuLabel,
                ButtonInfoTable.selectLabel,
                ButtonInfoTable.cancelLabel
        )
        // addActor detaches an actor from any current parent first, so repeated updates re-place
        // the same table rather than stacking copies. It then sits 30 in from the right and 7
        // below the top of a 360-high area.
        table.addActor(hotKeyInfoTable)
        hotKeyInfoTable.setPosition(640f - hotKeyInfoTable.width - 30f, 360 - hotKeyInfoTable.height -7f)
    }

    /**
     * Base actors come first, then the party window controls, then resources and items.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        setPartyWindowFocusableActors()
        addPartyInfoFocusaleActors()
    }

    /**
     * The stat table layout is rebuilt for the current gameMode first. The party is then taken
     * from the skirmish window's first slot, which also rebinds the inventory presenters, before
     * the base window opens.
     */
    override fun open(): Boolean {
        updatePartyStatTable()
        Windows.skirmishWindow.setParty1()
        party = Windows.skirmishWindow.player1
        return super.open()
    }

    /**
     * Refreshes the HUD when one exists and clears the input mapping that partyIndex had set.
     */
    override fun onWindowClosed() {
        Global.hud?.apply{
            update()
        }
        InputManager.setIM(null)
    }

    /**
     * Also empties the member button list and the left pane; setPartyWindow fills both again on
     * the next update.
     */
    override fun clearWindow() {
        super.clearWindow()

        membersButtons.clear()

        leftInnerTable.clear()
    }
}
