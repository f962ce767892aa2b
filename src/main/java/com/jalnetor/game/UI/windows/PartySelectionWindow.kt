/*
 * Drives a party-selection window for starting a run, in dungeon or quest mode. open() builds the
 * list of starter parties for the current game mode. prevParty(), nextParty() and altParty()
 * switch the shown party, and each switch rebuilds the layout through setPartyWindow(). On parties
 * flagged CustomParty, the checkboxes and select boxes write text params such as SoloRun,
 * UpperClassLeader and StartFrom/<biome> onto the Party and often swap its members. update() then
 * redraws everything from those params, and start() hands the chosen party to GameSessionManager.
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
import com.jalnetor.game.UI.InfoButton
import com.jalnetor.game.UI.MemberSelectButton
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.SmallStatTable
import com.jalnetor.game.UI.StatController
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getSex
import com.jalnetor.game.basics.hasSex
import com.jalnetor.game.basics.isChangeableClass
import kotlin.jvm.internal.Ref
import com.jalnetor.game.basics.objDesc
import com.jalnetor.game.basics.objName
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.World
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import ktx.actors.isShown
import ktx.actors.onTouchDown

/**
 * The window is built once, with its widgets created as fields. The party property is the shared
 * state that every rebuild reads, and the listeners mutate the party and then call update() to
 * redraw.
 */
class PartySelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    /**
     * Setting a non-null party binds inventory slot i to equipment presenter i, so the inventory
     * must not hold more than the 18 presenters in slots. Setting null stores null and leaves the
     * presenters bound to the previous party's slots.
     */
    var party: Party? = null
        set(value) {
            value?.let {
                field = it
                it.inventory.slots.forEachIndexed { index, slot ->
                    slots[index].slot = slot
                }
            }
            field = value
        }
    /**
     * Index into parties of the entry currently shown; prevParty and nextParty keep it within 0
     * until parties.size.
     */
    var partyIndex: Int = 0
    var memberTableIndex: Int = 0
    /**
     * The setter only acts on custom parties and only when the value actually changes. Turning it
     * on adds the UpperClassLeader param and levels members up; turning it off removes the param
     * and levels them down. The backing field is updated in every case, so the getter always
     * mirrors the last assignment.
     */
    var upperClassLeader: Boolean = false
        set(value) {
            if (customParty && field != value) {
                if (value) {
                    party?.setParam("UpperClassLeader")
                    setHighDifficultyParty()
                } else {
                    party?.removeParam("UpperClassLeader")
                    setLowDifficultyParty()
                }
            }
            field = value
        }

    /**
     * Chooses between the dungeon and quest starter lists, the quest-only portal row, the
     * dungeon-only start options and which GameSessionManager entry point start() uses. It must be
     * set before open(), since open() reads it.
     */
    var gameMode: Environment.EGameMode = Environment.EGameMode.Dungeon

    /**
     * Filled by initParties(); every navigation method indexes it directly, so it must not be
     * empty while the window is used.
     */
    var parties: ArrayList<PartySelectItem> = ArrayList()
    var altPressed: Boolean = false

    /**
     * The label is made untouchable so presses land on the button itself, where the hold listener
     * lives. The listener receives the window, and 800 is passed to it as the hold length.
     */
    val startButton: TextButton = TextButton(I18NManager.getBundle("start_button"), Global.assets.uiSkin, "text_large").apply {
        label.touchable = Touchable.disabled
        // the start button needs a long press on its hot key
        (children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        addListener(StartPartyHoldListener(this, 800L, this@PartySelectionWindow, this@PartySelectionWindow))
    }

    val memberCompositionButton: TextButton = TextButton(I18NManager.getBundle("start_button"), Global.assets.uiSkin, "text_large").apply {
        onTouchDown {
        }
    }

    /**
     * Shown only for unlocked custom parties; setPartyWindow places it in saveButtonTable next to
     * the load button.
     */
    val savePartyButton: TextButton = TextButton(I18NManager.getBundle("save_party"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        addListener(SavePartyButtonTouchListener(this, this@PartySelectionWindow))
        addTooltip(null, null, bundle("save_custom_party_desc"), 180f, TooltipManager.EPosition.Upper)
    }
    val savePartyInfoButton: InfoButton = InfoButton(bundle("save_party"), bundle("save_custom_party_desc"))

    /**
     * setPartyWindow disables this button when SaveManager reports no stored custom party for the
     * current mode.
     */
    val loadPartyButton: TextButton = TextButton(I18NManager.getBundle("load_party"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        addListener(LoadPartyButtonTouchListener(this, this@PartySelectionWindow))
        addTooltip(null, null, bundle("load_custom_party_desc"), 180f, TooltipManager.EPosition.Upper)
    }
    val loadPartyInfoButton: InfoButton = InfoButton(bundle("load_party"), bundle("load_custom_party_desc"))
    /**
     * Both arrows cycle through parties; init also binds them to the MENU_PREV and MENU_NEXT hot
     * keys.
     */
    var prevButton: UnitButton = UnitButton("button_arrow_left", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT).apply { onTouchDown { prevParty() } }
    var nextButton: UnitButton = UnitButton("button_arrow_right", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT).apply { onTouchDown { nextParty() } }
    /**
     * Two listeners are attached. The second writes or clears the SoloRun param and calls
     * update(). The rebuild then sees the param and either strips the party down to its leader or
     * re-adds the leader normally.
     */
    var soloRunCheckBox: ControllerCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("solo_run")).apply {
        addListener(SoloRunCheckBoxListener(this, this@PartySelectionWindow, this))
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                party?.let { party ->
                    if (boxChecked) party.setParam("SoloRun") else party.removeParam("SoloRun")
                    update()
                }
            }
        })
    }
    var soloRunInfoButton: InfoButton = InfoButton(bundle("solo_run"), bundle("solo_run_desc"))
    /**
     * Shows a gold change of -50 beside the higher-difficulty checkbox; it is hidden when the
     * party is in debug mode.
     */
    var higherDifficultyGoldPresenter: SmallStatTable = SmallStatTable(EStat.Gold, -50)
    var higherDifficultyStartCheckBox: ControllerCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("higher_difficulty_start")).apply {
        add(higherDifficultyGoldPresenter).padLeft(4f)
        addListener(HigherDifficultyCheckBoxListener(this, this@PartySelectionWindow, this))
        // Routing the checked state through upperClassLeader means the member level swap happens
        // only for custom parties and only on a real change, before the window is redrawn.
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                upperClassLeader = boxChecked
                update()
            }
        })
    }
    var difficultDungeonInfoButton: InfoButton = InfoButton(bundle("higher_difficulty_start"), bundle("higher_difficulty_start_desc"))
    var higherDifficultyStartLabel: Label = Label(bundle("higher_difficulty_start"), Global.assets.uiSkin).apply {
        addTooltip(bundle("higher_difficulty_start"), null, bundle("higher_difficulty_start_desc"), 180f, TooltipManager.EPosition.Upper)
    }
    val unlockInfoLabel = Label("", Global.assets.uiSkin).apply { this.setWrap(true) }
    /**
     * Only the param StartFrom/Town is toggled here, and update() is not called. If the biome box
     * is used afterwards, it removes this param along with any other StartFrom entry.
     */
    var startFromTownCheckBox: ControllerCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("start_from_town")).apply {
        addListener(TownCheckBoxInputListener(this, this@PartySelectionWindow, this))
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (boxChecked) party?.setParam("StartFrom/Town") else party?.removeParam("StartFrom/Town")
            }
        })
    }
    /**
     * The items are the EDungeonBiomeType values in enum order, set by setPartyInfo, so
     * selectedIndex maps straight back to values()[selectedIndex]. Any existing StartFrom param is
     * removed first, so the party carries at most one.
     */
    var startFromSelectBox: ControllerSelectBox<String> = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                party?.let { party ->
                    party.findParamStarts("StartFrom")?.let { party.removeParam(it) }
                    party.setParam("StartFrom/" + World.EDungeonBiomeType.values()[selectedIndex].name)
                }
            }
        })
    }
    /**
     * The selected index is looked up in possibleRaces, whose raw names line up with the displayed
     * objName labels. The window is redrawn only when updateRace actually replaced a member.
     */
    var raceSelectBox: ControllerSelectBox<String> = ControllerSelectBox<String>(Global.assets.uiSkin).apply {
        this.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                val race = possibleRaces?.get(selectedIndex) ?: return
                if (party?.defaultRaceName != race) {
                    party?.defaultRaceName = race
                    if (updateRace(race)) {
                        update()
                    }
                }
            }
        })
    }
    /**
     * The lambdas are evaluated each time the info is shown, so the text follows the race
     * currently selected.
     */
    var raceInfoButton: InfoButton = InfoButton({ raceName?.objName() ?: "" }, { raceName?.objDesc() ?: "" })

    val descParentTable: TintedTable = TintedTable()
    val saveButtonTable: Table = Table()
    var altButton: TextButton = TextButton(I18NManager.getBundle("alt_button"), Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown { altParty() }
    }

    val leaderLabel = UnderlinedLabel(I18NManager.getBundle("leader"), EFontSize.Medium)
    val membersLabel = UnderlinedLabel(I18NManager.getBundle("members"), EFontSize.Medium)

    val membersButtons = ArrayList<MemberSelectButton>()

    var goldPresenter: StatPresenter = StatPresenter().apply { showDifference = true }
    var soulPresenter = StatPresenter()
    var hirePresenter = StatPresenter()
    var manaPresenter = StatPresenter()
    var manaChargePresenter = StatPresenter()
    var ragePresenter = StatPresenter()
    var portalCapPresenter = StatPresenter()

    /**
     * Each controller is linked to its matching presenter and to this window during construction.
     * setPartyWindow later gives it the party and the stat it edits.
     */
    var goldController: StatController = StatController().apply {
        goldPresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var soulController = StatController().apply {
        soulPresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var hireController = StatController().apply {
        hirePresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var manaController = StatController().apply {
        manaPresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var manaChargeController = StatController().apply {
        manaChargePresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var rageController = StatController().apply {
        ragePresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }
    var portalCapController = StatController().apply {
        portalCapPresenter.controller = this
        parentWindow = this@PartySelectionWindow
    }

    /**
     * Each resource is a presenter and controller pair. updatePartyStatTable arranges these pair
     * tables into the resource panel.
     */
    var goldTable: Table = Table().apply {
        add(goldPresenter)
        add(goldController)
    }
    var soulTable: Table = Table().apply {
        add(soulPresenter)
        add(soulController)
    }
    var hireTable: Table = Table().apply {
        add(hirePresenter)
        add(hireController)
    }
    var manaTable: Table = Table().apply {
        add(manaPresenter)
        add(manaController)
    }
    var manaChargeTable: Table = Table().apply {
        add(manaChargePresenter)
        add(manaChargeController)
    }
    var rageTable: Table = Table().apply {
        add(ragePresenter)
        add(rageController)
    }
    var portalCapTable: Table = Table().apply {
        add(portalCapPresenter)
        add(portalCapController)
    }

    var partyStatTable: TintedTable = TintedTable()

    val leftInnerTable = Table(Global.assets.uiSkin)
    val rightInnerTable = Table(Global.assets.uiSkin)

    /** equip */
    var slots: ArrayList<SlotPresenter> = ArrayList<SlotPresenter>(18).apply {
        repeat(18) {
            add(SlotPresenter())
        }
    }
    val slotTable: Table = Table()
    val statTable: Table = Table(Global.assets.uiSkin)
    /**
     * Holds one presenter per EStat except PARTYSTAT, MAXHP, MAXAP, MAXEXP and TWO_HANDED_MASTERY.
     * A LinkedHashMap keeps enum order, so statTable lists the stats top to bottom in declaration
     * order. Lookups for the excluded stats return null.
     */
    val statPresenters = LinkedHashMap<EStat, StatPresenter>().apply {
        EStat.values().forEach {
            when (it) {
                EStat.PARTYSTAT, EStat.MAXHP, EStat.MAXAP, EStat.MAXEXP, EStat.TWO_HANDED_MASTERY -> {
                }
                else -> {
                    put(it, StatPresenter())
                }
            }
        }
        values.forEach {
            statTable.add(it).pad(1f).row()
        }
    }

    /**
     * These presenters are created with false, unlike the equipment presenters. initStatWindow
     * places them above the weapon tables and the defence grid.
     */
    var statusSlots: ArrayList<SlotPresenter> = ArrayList<SlotPresenter>(4).apply {
        repeat(4) {
            add(SlotPresenter(false))
        }
    }

    /** stat **/
    val baseStatTable: Table = Table()
    val mainWeaponTable: Table = Table()
    val offWeaponTable: Table = Table()
    val equipStatusTable: Table = Table()
    val abilityTable: Table = Table()
    val abilityPane: MyControllerScrollPane = createScrollPane(abilityTable, "no-background")
    val traitsTable: Table = Table()
    val traitsPane: MyControllerScrollPane = createScrollPane(traitsTable, "no-background")
    val knowledgeTable: Table = Table()
    val masteryTable: Table = Table(Global.assets.uiSkin)

    val partyNameLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
    val cardLabel = UnderlinedLabel(I18NManager.getBundle("cards_label"), EFontSize.Medium)
    val resourceLabel = UnderlinedLabel(I18NManager.getBundle("resources_label"), EFontSize.Medium)
    val descriptionTitleLabel = UnderlinedLabel(I18NManager.getBundle("description_label"), EFontSize.Medium)
    val itemLabel = UnderlinedLabel(I18NManager.getBundle("items_label"), EFontSize.Medium)

    val descriptionLabel = Label("???", Global.assets.uiSkin).apply {
        this.setWrap(true)
    }

    val itemTable: Table = Table()
    /**
     * The default listener is replaced by ItemSlotTouchListener, which receives the slot index.
     * setPartyInfo fills these from the first four inventory slots.
     */
    var itemSlots: Array<SlotPresenter> = Array(4) { index ->
        SlotPresenter().apply {
            removeDefaultListener()
            val slotPresenter = this
            addListener(ItemSlotTouchListener(this, false, this@PartySelectionWindow, index, slotPresenter, index, slotPresenter))
        }
    }
    /**
     * Card slots get their own touch listener, with the presenter wrapped in a Ref object and a
     * BooleanRef. setPartyInfo fills them with CardModel wrappers built from party.cardSlots.
     */
    var cardSlots: Array<SlotPresenter> = Array(4) { index ->
        SlotPresenter().apply {
            removeDefaultListener()
            val slotPresenter = this
            addListener(CardSlotTouchListener(Ref.ObjectRef<Actor>().apply { element = slotPresenter }, Ref.BooleanRef(), this@PartySelectionWindow, index, slotPresenter, index, slotPresenter))
        }
    }
    var leaderButton: MemberSelectButton = MemberSelectButton(this).apply {
        partyMemberButton.potrait.drawHp = false
        partyMemberButton.potrait.showClassName = true
        partyMemberButton.addListener(LeaderButtonTouchListener(partyMemberButton, this))
    }
    /**
     * The pool of 24 buttons is reused for non-leader members: on each rebuild, button i is given
     * the i-th non-leader member. Touching a button refreshes the resource presenters immediately.
     */
    var memberSelectButtons: Array<MemberSelectButton> = Array(24) {
        MemberSelectButton(this).apply {
            partyMemberButton.potrait.drawHp = false
            partyMemberButton.potrait.showClassName = true
            partyMemberButton.addListener(MemberSelectButtonsTouchListener(partyMemberButton, this, this@PartySelectionWindow))
            partyMemberButton.onTouchDown {
                this@PartySelectionWindow.updateResources()
                true
            }
        }
    }
    /**
     * Shows the gold change of 50 for adding a member; it is hidden in debug mode.
     */
    var addMemberGoldStat = SmallStatTable(EStat.Gold, 50).apply {
        touchable = Touchable.disabled
    }
    /**
     * row() puts the gold stat beneath the button text. updateResources hides the whole button
     * unless the party is custom, not on a solo run and has enough hire.
     */
    var addMemberButton: TextButton = TextButton(bundle("add_member"), Global.assets.uiSkin, "simple").apply {
        row()
        add(addMemberGoldStat)
        label.touchable = Touchable.disabled
        onTouchDown { Windows.memberSelectionWindow.open() }
    }
    var addSkillButton: TextButton = TextButton(bundle("add_skill_button"), Global.assets.uiSkin).apply {
        addTooltip(bundle("add_skill_button"), null, bundle("add_skill_button_desc"), 180f, TooltipManager.EPosition.Upper)
        label.touchable = Touchable.disabled
        addListener(AddSkillTouchListener(this, this@PartySelectionWindow))
    }
    val membersTable: Table = Table()
    /**
     * The member area uses up to 12 of these cell tables, depending on the layout chosen in
     * setPartyWindow. Each cell table holds one member button or the add button.
     */
    val memberTables: Array<Table> = Array(16) { Table() }
    val cardTable: Table = Table()

    /**
     * Builds the fixed frame. A 10-unit spacer row spans both columns, then a 280-wide left column
     * for the party and a 300-wide right column for the description, resources, cards and items.
     * party is still null at this point, so setPartyWindow() only clears the containers here.
     */
    init {
        tintBackground = true
        enrollLongPressHotKey(GameInput.MENU_PROCEED, startButton)
        enrollHotKey(GameInput.MENU_PREV, prevButton, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        enrollHotKey(GameInput.MENU_NEXT, nextButton, HotKeyActor.EKeyPosition.BOTTOM_RIGHT_OUT)

        startFromSelectBox.style.fontColor = Global.assets.uiSkin.getColor("base_font_color")

        val topWrap = Table(Global.assets.uiSkin)
        table.add(topWrap).expandX().colspan(2).height(10f).row()

        val leftWrap = Table(Global.assets.uiSkin)
        val rightWrap = Table(Global.assets.uiSkin)
        table.add(leftWrap).grow().width(280f).space(10f)
        table.add(rightWrap).grow().width(300f).space(10f).row()
        table.add()

        leftWrap.add(leftInnerTable).grow().row()
        rightWrap.add(rightInnerTable).grow().top().row()
        rightWrap.background = Global.assets.fancyFrameBackGround

        initEquipWindow()
        initStatWindow()
        setPartyWindow()
    }

    /**
     * Rebuilds parties from the starter list of the current mode and sets the environment's mode
     * to match. Names without an entry in partyInfoMap are dropped by mapNotNull. Each remaining
     * entry yields a level-1 Player party and an alternative built from the same map entry.
     */
    fun initParties() {
        parties.clear()
        Global.mc.env.gameMode = gameMode
        val starterPartyNames = (if (gameMode == Environment.EGameMode.Dungeon) Global.assets.starterPartyList else Global.assets.questStarterPartyList)
        parties.addAll(
            starterPartyNames.mapNotNull { name ->
                Global.assets.partyInfoMap.get(name)?.let {
                    PartySelectItem().also { item ->
                        item.party = it.createParty(1, partyType = Party.EPartyType.Player)
                        //set alt party
                        Global.assets.partyInfoMap.get(name)?.let { altInfo ->
                            item.altParty = altInfo.createParty(1, partyType = Party.EPartyType.Player)
                        }
                    }
                }
            }
        )
    }

    /**
     * Member units are regenerated from keys of the form race/class/level/sex. Every non-leader
     * below level 3 becomes a level-3 unit of the same race, class and sex. A leader below level 3
     * becomes a level-4 unit of a valid high class for its race, or Knight when the race name is
     * null.
     */
    fun setHighDifficultyParty() {
        party?.let { party ->
            val leader = party.leader
            val members = party.members
            members.begin().forEach { model ->
                if (model != null) {
                    if (model != leader && model[EStat.LVL] < 3) {
                        party.exchangeMember(model, UnitGenerator.createUnit(model.raceName + "/" + model.className + "/" + 3 + "/" + model.sex))
                    }
                }
            }
            // Every members.begin() here is paired with end() after the loop, and exchanges happen
            // between the two calls.
            members.end()
            leader?.let { model ->
                if (model[EStat.LVL] < 3) {
                    party.exchangeMember(model, UnitGenerator.createUnit(model.raceName + "/" + (model.raceName?.let { Global.assets.getAValidHighClassName(it, model.sex) } ?: "Knight") + "/" + 4 + "/" + model.sex))
                }
            }
        }
    }

    /**
     * This mirrors setHighDifficultyParty. Non-leaders at level 3 or above are regenerated at
     * level 1 with the same class. A leader at level 3 or above becomes a level-1 unit of a valid
     * low class, or Apprentice when the race name is null.
     */
    fun setLowDifficultyParty() {
        party?.let { party ->
            val leader = party.leader
            val members = party.members
            members.begin().forEach { model ->
                if (model != null) {
                    if (model != leader && model[EStat.LVL] >= 3) {
                        party.exchangeMember(model, UnitGenerator.createUnit(model.raceName + "/" + model.className + "/" + 1 + "/" + model.sex))
                    }
                }
            }
            members.end()
            leader?.let { model ->
                if (model[EStat.LVL] >= 3) {
                    party.exchangeMember(party.leader, UnitGenerator.createUnit(model.raceName + "/" + (model.raceName?.let { Global.assets.getAValidLowClassName(it, model.sex) } ?: "Apprentice") + "/" + 1 + "/" + model.sex))
                }
            }
        }
    }

    /**
     * Returns false for a null race or a race missing from unitRaceMap. Each member of another
     * race is rebuilt at its own level as the new race. The sex is kept if the race allows it,
     * otherwise one is picked. The class is kept if changeable, otherwise replaced: a high class
     * from level 4 up, a low class below. Returns true if at least one replacement unit was
     * created.
     */
    fun updateRace(race: String?): Boolean {
        race ?: return false
        val raceModel = Global.assets.unitRaceMap?.getOrNull(race) ?: return false
        var raceUpdated = false
        party?.members?.let { members ->
            members.begin().forEach { model ->
                if (model != null) {
                    if (model.raceName != race) {
                        val lvl = model[EStat.LVL]
                        @Suppress("NAME_SHADOWING")
                        var sex = model.sex
                        if (!hasSex(raceModel, null, sex)) {
                            sex = getSex(raceModel, null)
                        }
                        var cName = model.className
                        if (cName != null && !isChangeableClass(race, cName, sex)) {
                            cName = if (lvl >= 4) Global.assets.getAValidHighClassName(race, sex)
                            else Global.assets.getAValidLowClassName(race, sex)
                        }
                        // The key omits the level and passes lvl separately. For a level-5 member
                        // whose class cannot change, the key becomes race/<valid high class>/sex
                        // with level 5.
                        val m = UnitGenerator.createUnit("$race/$cName/${sex.name}", lvl)
                        if (m != null) {
                            m.matchView()
                            party?.exchangeMember(model, m)
                            raceUpdated = true
                        }
                        model.healRatio(1f)
                        model.matchView()
                    }
                }
            }
            members.end()
        }
        return raceUpdated
    }

    var difficultyLabel: Label = Label("", Global.assets.uiSkin)

    /**
     * A saveIndex of 0 or more uses the overload that takes a save index; a negative saveIndex
     * uses the overload without one. The result is always true.
     */
    fun start(party: Party, saveIndex: Int): Boolean {
        if (saveIndex >= 0) {
            if (gameMode == Environment.EGameMode.Dungeon) {
                GameSessionManager.startDungeonMode(party, saveIndex)
            } else GameSessionManager.startQuestMode(party, saveIndex)
        } else {
            if (gameMode == Environment.EGameMode.Dungeon) {
                GameSessionManager.startDungeonMode(party)
            } else GameSessionManager.startQuestMode(party)
        }
        return true
    }

    /**
     * Holder of starter and class name lists, each starting empty; this window does not read it.
     */
    class StarterPartyInfo {
        var overwrite = true
        var starterPartyNames: ArrayList<String> = ArrayList()
        var questStarterPartyNames: ArrayList<String> = ArrayList()
        var lowLevelClassNames: ArrayList<String> = ArrayList()
        var highLevelClassNames: ArrayList<String> = ArrayList()
        var topLevelClassNames: ArrayList<String> = ArrayList()
        var possibleRaces: ArrayList<String> = ArrayList()
    }

    /**
     * A starter entry: alt picks whether altParty or party is shown, and navigation resets alt to
     * false.
     */
    class PartySelectItem {
        var party: Party? = null
        var altParty: Party? = null
        var alt: Boolean = false
    }

    /**
     * Both flags are text params on the current party and read false when no party is set.
     */
    val customParty get() = party?.hasParam("CustomParty") == true
    val debugMode get() = party?.hasParam("DebugMode") == true

    fun getPartyInfo() = parties.getOrNull(partyIndex)

    /**
     * Custom parties may pick from the global race list. Other parties use their info's
     * altRaceNames, or null when there is none, in which case no race box is shown.
     */
    val possibleRaces: List<String>?
        get() = if (customParty) Global.assets.possibleRaces else party?.info?.altRaceNames?.toMutableList()

    /**
     * The raw race name at the race box's selection, or null when the index is out of range or
     * there is no list.
     */
    val raceName get() = possibleRaces?.let { it.getOrNull(raceSelectBox.selectedIndex) }

    /**
     * Flips the current entry between its two parties and rebuilds. If altParty is null, the null
     * assignment leaves the party field as it was, because the setter only stores on non-null.
     */
    fun altParty() {
        parties[partyIndex].let {
            it.alt = !it.alt
            party = if (it.alt) it.altParty else it.party
            setPartyWindow()
        }
    }

    /**
     * Wraps forward: with 5 parties at index 4, the result is (4 + 1) % 5 = 0. Resetting alt means
     * the entry's main party is always shown. An empty parties list makes the modulo throw
     * ArithmeticException.
     */
    fun nextParty() {
        partyIndex = (partyIndex + 1) % parties.size
        parties[partyIndex].let {
            it.alt = false
            party = if (it.alt) it.altParty else it.party
            setPartyWindow()
        }
    }

    /**
     * Adding size before subtracting keeps the value non-negative: with 5 parties at index 0, the
     * result is (0 + 5 - 1) % 5 = 4.
     */
    fun prevParty() {
        partyIndex = (partyIndex + parties.size - 1) % parties.size
        parties[partyIndex].let {
            it.alt = false
            party = if (it.alt) it.altParty else it.party
            setPartyWindow()
        }
    }

    fun lockEquipInventory(value: Boolean) {
        slots.forEach {
            it.isClickable = !value
        }
    }

    /**
     * The first row holds gold, soul and hire, plus the portal cap in quest mode; the second row
     * holds mana, mana charge and rage. It depends on gameMode, which is why open() calls it after
     * initParties().
     */
    fun updatePartyStatTable() {
        partyStatTable.clearChildren()
        partyStatTable.add(goldTable).space(2f).expandX()
        partyStatTable.add(soulTable).space(2f).expandX()
        partyStatTable.add(hireTable).space(2f).expandX()
        if (gameMode == Environment.EGameMode.Quest) {
            partyStatTable.add(portalCapTable).space(2f).expandX()
        }
        partyStatTable.row()
        partyStatTable.add(manaTable).space(2f).expandX()
        partyStatTable.add(manaChargeTable).space(2f).expandX()
        partyStatTable.add(rageTable).space(2f).expandX()
    }

    /**
     * Breaks the row after every sixth presenter: at i = 5, (5 + 1) % 6 = 0. The 18 presenters
     * therefore form 3 rows of 6 cells, each 45 units with 3 units of padding.
     */
    fun initEquipWindow() {
        val frameSize = 45f
        slots.forEachIndexed { i, slot ->
            slotTable.add(slot).size(frameSize).pad(3f).apply { if ((i + 1) % 6 == 0) row() }
        }
    }

    /**
     * Lays out the fixed stat widgets from statPresenters. The equipment status area has three
     * columns: status slot 0 above the main weapon, slot 1 above the off-hand, and slots 2 and 3
     * above a 3x3 defence and protection grid. Below come the five base stats and two mastery
     * grids, weapon and element.
     */
    fun initStatWindow() {
        //**equip status table**
        equipStatusTable.add(Table(Global.assets.uiSkin).apply {
            add(statusSlots[0]).size(45f).pad(2f).row()
            add(mainWeaponTable).size(70f, 90f)
        }).pad(1f)
        equipStatusTable.add(Table(Global.assets.uiSkin).apply {
            add(statusSlots[1]).size(45f).pad(2f).row()
            add(offWeaponTable).size(70f, 90f)
        }).pad(1f)
        equipStatusTable.add(Table(Global.assets.uiSkin).apply {
            add(statusSlots[2]).size(45f).pad(2f)
            add(statusSlots[3]).size(45f).pad(2f).left().row()
            add(Table().apply {
                add(statPresenters[EStat.DEF]).pad(1f)
                add(statPresenters[EStat.FIRE_PROT]).pad(1f)
                add(statPresenters[EStat.LIGHTNING_PROT]).pad(1f).row()
                add(statPresenters[EStat.BLOCK]).pad(1f)
                add(statPresenters[EStat.BLIGHT_PROT]).pad(1f)
                add(statPresenters[EStat.ICE_PROT]).pad(1f).row()
                add(statPresenters[EStat.DODGE]).pad(1f)
                add(statPresenters[EStat.HOLY_PROT]).pad(1f)
                add(statPresenters[EStat.DARK_PROT]).pad(1f).row()
            }).colspan(2).size(120f, 90f)
        }).pad(1f)

        baseStatTable.add(statPresenters[EStat.STR]).pad(1f)
        baseStatTable.add(statPresenters[EStat.CON]).pad(1f)
        baseStatTable.add(statPresenters[EStat.DEX]).pad(1f)
        baseStatTable.add(statPresenters[EStat.AGI]).pad(1f)
        baseStatTable.add(statPresenters[EStat.INT]).pad(1f)

        masteryTable.add(Table().apply {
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
        }).pad(2f)
        masteryTable.add(Table().apply {
            add(statPresenters[EStat.FIRE_MASTERY]).pad(1f)
            add(statPresenters[EStat.LIGHTNING_MASTERY]).pad(1f).row()
            add(statPresenters[EStat.POISON_MASTERY]).pad(1f)
            add(statPresenters[EStat.ICE_MASTERY]).pad(1f).row()
            add(statPresenters[EStat.HOLY_MASTERY]).pad(1f)
            add(statPresenters[EStat.DARK_MASTERY]).pad(1f).row()
        }).pad(2f)
    }

    /**
     * Registers the resource widgets, card and item slots for focus navigation. The save and load
     * buttons are registered only when visible, and the info buttons only on a touch-only HUD,
     * where they are part of the layout.
     */
    fun addPartyInfoFocusaleActors() {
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
        hireController.addFocusableActors()
        rageController.addFocusableActors()
        portalCapController.addFocusableActors()

        cardSlots.forEach { addFocusableActor(it) }
        itemSlots.forEach { addFocusableActor(it) }

        if (savePartyButton.isVisible) addFocusableActor(savePartyButton)
        if (loadPartyButton.isVisible) addFocusableActor(loadPartyButton)

        if (Global.isTouchOnlyHUD()) {
            difficultDungeonInfoButton.addFocusableActor()
            loadPartyInfoButton.addFocusableActor()
            savePartyInfoButton.addFocusableActor()
            soloRunInfoButton.addFocusableActor()
            raceInfoButton.addFocusableActor()
        }
    }

    /**
     * Refills both select boxes, then rebuilds the right column for a non-null party: description
     * with save and load buttons, resources, cards, then items. Race items are display names,
     * while possibleRaces keeps the raw names at the same indices.
     */
    fun setPartyInfo() {
        val party = party
        startFromSelectBox.setItems(*World.EDungeonBiomeType.values().map { it.getName() }.toTypedArray())
        possibleRaces?.let { races ->
            raceSelectBox.setItems(*races.map { it.objName() }.toTypedArray())
        } ?: run {
            raceSelectBox.clearItems()
        }

        if (party != null) {
            //description
            rightInnerTable.clear()
            rightInnerTable.add(descriptionTitleLabel).expandX().left().padLeft(20f).height(18f).space(4f).row()
            rightInnerTable.add(descParentTable).growX().left().padLeft(20f).padRight(20f).height(70f).row()
            descParentTable.clearChildren()
            descParentTable.add(descriptionLabel).padLeft(5f).padRight(5f).grow().row()
            descParentTable.add(saveButtonTable).growX()

            rightInnerTable.add(resourceLabel).expandX().left().padLeft(20f).height(18f).space(4f).padTop(5f).row()
            rightInnerTable.add(partyStatTable).growX().padLeft(20f).padRight(20f).row()

            cardTable.clear()
            cardTable.add(cardLabel).padLeft(4f).left()
            // Card and item slots are hidden for locked parties. Each present card is wrapped in a
            // fresh Slot holding a CardModel, and an empty entry clears the presenter.
            cardSlots.forEachIndexed { index, slotPresenter ->
                slotPresenter.hide = !party.isUnlocked()
                val card = party.cardSlots?.getOrNull(index)?.card
                if (card != null) {
                    val slot = Slot(null, null, CardModel(card))
                    slotPresenter.slot = slot
                    slot.itemModel?.matchView()
                } else {
                    slotPresenter.slot = null
                }
                cardTable.add(slotPresenter).size(45f).space(4f)
            }
            rightInnerTable.add(cardTable).padTop(10f).row()

            itemTable.clear()
            itemTable.add(itemLabel).padLeft(4f).left()
            itemSlots.forEachIndexed { index, slotPresenter ->
                slotPresenter.hide = !party.isUnlocked()
                val slot = party.inventory.slots.getOrNull(index)
                if (slot?.itemModel != null) {
                    slot.itemModel?.matchView()
                    slotPresenter.slot = slot
                } else {
                    slotPresenter.slot = null
                }
                itemTable.add(slotPresenter).size(45f).space(4f)
            }
            rightInnerTable.add(itemTable).padTop(15f).row()
        }
    }

    /**
     * Strips the party down for a solo run. Any leader skill with content MaxHire is cleared, and
     * its price refunded unless in debug mode. Every member is removed, with 50 gold back for each
     * non-leader outside debug mode, and the leader is re-added. Finally, hire is lowered to 1
     * through the controller, as sketched below.
     */
    fun setSoloRunMode() {
        party?.let { party ->
            party.leaderLearnableSkills?.forEach {
                if (it.content == "MaxHire") {
                    it.content = null
                    if (!debugMode) {
                        party.addGold(it.price)
                    }
                }
            }
            val leader = party.leader
            val members = party.members
            members.begin().forEach { model ->
                if (model != null) {
                    party.removeMember(model)
                    if (model != party.leader && !debugMode) {
                        party.addGold(50)
                    }
                }
            }
            members.end()
            party.addMember(leader, true)
            // For example, a hirePoint of 3 gives df = 2, so dec() runs twice. A hirePoint of 1 or
            // less makes no change.
            val df = party.hirePoint - 1
            if (df > 0) {
                hireController.apply {
                    repeat(df) {
                        dec()
                    }
                }
            }
        }
    }

    /**
     * The leader reference is captured before removal, so the same unit can be re-added through
     * addMember with true.
     */
    fun removeSoloRunMode() {
        val leader = party?.leader
        party?.let { party ->
            party.removeMember(party.leader)
            party.addMember(leader, true)
        }
    }

    /**
     * Stores the party in the quest or dungeon custom slot according to gameMode, shows a
     * confirmation and redraws. With no party, nothing happens.
     */
    fun saveCustomParty() {
        party?.let {
            SaveManager.saveCustomParty(it, gameMode == Environment.EGameMode.Quest)
            MessageManager.showBigMessage(message = bundle("custom_party_saved_message"), type = MessageManager.EMessageType.Positive)
            update()
        }
    }

    /**
     * When SaveManager returns a party for the current mode, it becomes the shown party, binding
     * its inventory to the slots, and the window is redrawn. On a null result, nothing changes and
     * no message appears.
     */
    fun loadCustomParty() {
        Windows.controllerSaveFileSelectionWindow.saveIndex
        SaveManager.loadCustomParty(gameMode == Environment.EGameMode.Quest)?.let {
            party = it
            update()
            MessageManager.showBigMessage(message = bundle("custom_party_loaded_message"), type = MessageManager.EMessageType.Positive)
        }
    }

    /**
     * Rebuilds the left column from the party's params. With a null party, it only clears the
     * member buttons, save buttons and left column. Several steps change the party as well as the
     * view: the upper-class setter, updateRace for custom parties, and the solo-run strip or
     * restore. Calling it repeatedly therefore re-applies those changes.
     */
    fun setPartyWindow() {
        val possibleRaces = possibleRaces
        membersButtons.clear()
        saveButtonTable.clearChildren()
        nameLabel.setText(I18NManager.getBundle("party_info_label"))
        leftInnerTable.clear()

        val mainBox = Table()
        mainBox.background = Global.assets.fancyFrameBackGround

        val party = party
        val debugMode = debugMode

        if (party != null) {
            leaderButton.party = party
            higherDifficultyGoldPresenter.isVisible = !debugMode
            addMemberGoldStat.isVisible = !debugMode
            Windows.memberSelectionWindow.addMemberGoldStat.isVisible = !debugMode

            // Assigning through the setter syncs the field with the party's param. On a custom
            // party where the field disagrees, it also re-levels the members and adds or removes
            // that param.
            upperClassLeader = party.hasParam("UpperClassLeader")
            val startFromTown = party.hasParam("StartFrom/Town")
            startFromTownCheckBox.boxChecked = startFromTown

            // Reads the number after the slash: StartDifficulty/4 gives 4, so higherDifficulty is
            // true. A missing param or a non-number gives 1.
            val startDifficulty = party.findParamStarts("StartDifficulty")?.split('/')?.getOrNull(1)?.toIntOrNull() ?: 1
            val higherDifficulty = startDifficulty >= 4
            higherDifficultyStartCheckBox.boxChecked = higherDifficulty

            if (customParty) {
                party.defaultRaceName?.let { updateRace(it) }
            }

            // Solo mode is applied or undone on every rebuild, not only when the checkbox changes.
            val soloRun = party.hasParam("SoloRun")
            soloRunCheckBox.boxChecked = soloRun
            if (soloRun) {
                setSoloRunMode()
            } else {
                removeSoloRunMode()
            }

            memberSelectButtons.forEach { it.party = party }
            val isCustomParty = party.hasParam("CustomParty")
            // Without Global.mpm, every party counts as locked, which greys the start button and
            // hides stat digits, race choice and member controls.
            val partyUnlocked = Global.mpm?.isPartyUnlocked(party.name) ?: false
            startButton.label.color = if (partyUnlocked) Color.WHITE else Color.GRAY
            // Resource controllers appear only for unlocked custom parties. Gold stays hidden
            // unless in debug mode, and hire is hidden on solo runs, since hire is pinned to 1
            // there.
            if (partyUnlocked && isCustomParty) {
                manaController.isVisible = true
                manaChargeController.isVisible = true
                soulController.isVisible = true
                goldController.isVisible = false
                hireController.isVisible = true
                rageController.isVisible = true
                portalCapController.isVisible = true
                if (soloRun) hireController.isVisible = false
                saveButtonTable.add(savePartyButton).width(100f).pad(2f)
                saveButtonTable.add(loadPartyButton).width(100f).pad(2f)
                loadPartyButton.isDisabled = !SaveManager.customPartySaveExists(gameMode == Environment.EGameMode.Quest)
                manaController.debugMode = debugMode
                manaChargeController.debugMode = debugMode
                soulController.debugMode = debugMode
                goldController.debugMode = debugMode
                hireController.debugMode = debugMode
                rageController.debugMode = debugMode
                portalCapController.debugMode = debugMode
                if (debugMode) {
                    goldController.isVisible = true
                }
            } else {
                manaController.isVisible = false
                manaChargeController.isVisible = false
                soulController.isVisible = false
                goldController.isVisible = false
                hireController.isVisible = false
                rageController.isVisible = false
                portalCapController.isVisible = false
            }

            // The hire presenter shows Hire with MaxHire as its second value, while the hire
            // controller edits MaxHire.
            manaPresenter.stat = party.stats[EStat.MaxMana]
            manaChargePresenter.stat = party.stats[EStat.ManaCharge]
            soulPresenter.stat = party.stats[EStat.Soul]
            goldPresenter.stat = party.stats[EStat.Gold]
            hirePresenter.stat = party.stats[EStat.Hire]
            ragePresenter.stat = party.stats[EStat.MaxRage]
            hirePresenter.stat2 = party.stats[EStat.MaxHire]
            portalCapPresenter.stat = party.stats[EStat.Portal]

            manaController.stat = party.stats[EStat.MaxMana]
            manaChargeController.stat = party.stats[EStat.ManaCharge]
            soulController.stat = party.stats[EStat.Soul]
            goldController.stat = party.stats[EStat.Gold]
            rageController.stat = party.stats[EStat.MaxRage]
            hireController.stat = party.stats[EStat.MaxHire]
            portalCapController.stat = party.stats[EStat.Portal]

            manaController.party = party
            manaChargeController.party = party
            soulController.party = party
            goldController.party = party
            rageController.party = party
            hireController.party = party
            portalCapController.party = party

            if (!partyUnlocked) {
                manaPresenter.hideDigit()
                manaChargePresenter.hideDigit()
                soulPresenter.hideDigit()
                goldPresenter.hideDigit()
                hirePresenter.hideDigit()
                hirePresenter.hideDigit()
                ragePresenter.hideDigit()
            } else {
                manaPresenter.showDigit()
                manaChargePresenter.showDigit()
                soulPresenter.showDigit()
                goldPresenter.showDigit()
                hirePresenter.showDigit()
                hirePresenter.showDigit()
                ragePresenter.showDigit()
            }

            // starting location of the party, "StartFrom/<biome>"
            val startFrom = party.findParamStarts("StartFrom")?.split('/')?.getOrNull(1)
            val biomeType = startFrom?.let {
                World.EDungeonBiomeType.values().find { t -> t.name == it } ?: World.EDungeonBiomeType.Ruin
            } ?: World.EDungeonBiomeType.Ruin
            val biomeDesc = biomeType.getDesc()
            val biomeName = if (startFrom == "Town") I18NManager.getBundle("town_name") else biomeType.getName()

            mainBox.add(Table(Global.assets.uiSkin).apply {
                background = Global.assets.underlineBackGround
                add(prevButton).size(30f).space(10f)
                add(Label(I18NManager.getObjName(party.name), Global.assets.uiSkin, "little_large", "base_font_color").apply {
                    setColor(if (partyUnlocked) Color.WHITE else Color.GRAY)
                    setAlignment(Align.center)
                    // The shared description label in the right column is updated here, as a side
                    // effect of building the title label.
                    descriptionLabel.setText(I18NManager.getObjDesc(party.name).toString())
                }).grow().space(10f)
                add(nextButton).size(30f).space(10f)
            }).growX().padBottom(4f).row()

            /** party info **/
            val partyTopTable = Table()
            val partyInfoTable = Table()
            val partyTable = Table()

            // Without a leader, the leader column is left empty and the leader button is not
            // registered for focus.
            party.leader?.let { leader ->
                leaderButton.setUnit(leader, partyUnlocked)
                leaderButton.leaderButton = true
                leaderButton.changeButton.isVisible = partyUnlocked && isCustomParty
                leaderButton.changeSexButton.isVisible = partyUnlocked

                membersButtons.add(leaderButton)

                partyTopTable.add(leaderLabel).height(18f).padLeft(5f).row()
                partyTopTable.add(leaderButton).size(70f, 75f)
                partyTable.add(partyTopTable).grow().padTop(5f)
            }

            var innerPartyTable = TintedTable()
            val starting = Table()
            // The start-location row is built only in dungeon mode, and is used only in the
            // custom-party branch below.
            if (gameMode == Environment.EGameMode.Dungeon) {
                starting.add(Label("${I18NManager.getBundle("starting")} ", Global.assets.uiSkin)).height(14f)
                starting.add(startFromSelectBox).width(80f).height(20f).left()
                starting.row()
            }

            possibleRaces?.let {
                if (partyUnlocked) {
                    innerPartyTable.add(Table().apply {
                        add(Label("${I18NManager.getBundle("race")} ", Global.assets.uiSkin)).height(14f)
                        add(raceSelectBox).width(80f).height(20f).left()
                        if (Global.isTouchOnlyHUD()) {
                            add(raceInfoButton).width(20f).left()
                        }
                    }).padLeft(8f).left().row()
                }
            }
            // Custom, unlocked parties get editable options: the difficulty checkbox, and in
            // dungeon mode also solo run, start location and add skill. Other unlocked parties get
            // read-only labels. Locked parties get the unlock condition text instead.
            if (isCustomParty && partyUnlocked) {

                if (Global.isTouchOnlyHUD()) {
                    innerPartyTable.add(Table().apply {
                        add(higherDifficultyStartCheckBox).left().height(17f)
                        add(difficultDungeonInfoButton)
                    }).height(17f).padLeft(2f).left().row()
                } else {
                    innerPartyTable.add(higherDifficultyStartCheckBox).height(17f).padLeft(4f).left().row()
                }
                higherDifficultyStartCheckBox.isVisible = true
                if (gameMode == Environment.EGameMode.Dungeon) {
                    if (Global.isTouchOnlyHUD()) {
                        innerPartyTable.add(Table().apply {
                            add(soloRunCheckBox).left().width(100f).height(17f)
                            add(soloRunInfoButton)
                        }).height(17f).padLeft(4f).left().row()
                    } else {
                        innerPartyTable.add(soloRunCheckBox).width(100f).height(17f).padLeft(4f).left().row()
                    }
                    innerPartyTable.add(starting).padLeft(8f).left().row()
                    innerPartyTable.add(addSkillButton).left().padLeft(8f).row()
                    starting.isVisible = true
                    soloRunCheckBox.isVisible = true
                    addSkillButton.isVisible = true
                }
            } else {
                if (partyUnlocked) {
                    if (higherDifficulty) innerPartyTable.add(higherDifficultyStartLabel).height(17f).padLeft(8f).left().row()
                    if (gameMode == Environment.EGameMode.Dungeon) {
                        innerPartyTable.add(Label("${I18NManager.getBundle("starting_location")}: [GREEN]$biomeName[]", Global.assets.uiSkin).apply {
                            addTooltip(biomeName, null, biomeDesc, 180f, TooltipManager.EPosition.Upper)
                        }).height(17f).padLeft(8f).left().row()
                    }
                } else {
                    unlockInfoLabel.setText(party.info?.achToUnlock?.let {
                        "[GREEN]" + bundle("unlock_condition") + "" + it.getName() + ": " + it.desc + "\n\n" + bundle("more_info_on_crawlpedia_achievement_msg")
                    } ?: "")
                    innerPartyTable.add(unlockInfoLabel).pad(5f).growX().row()
                }

                starting.isVisible = false

                higherDifficultyStartCheckBox.isVisible = false
                soloRunCheckBox.isVisible = false
                addSkillButton.isVisible = false
            }
            innerPartyTable.add().grow()
            // The alt button is shown only when the current starter entry has an alternative
            // party.
            altButton.isVisible = (getPartyInfo()?.altParty != null)
            mainBox.add(partyInfoTable).grow().row()
            partyInfoTable.add(partyTable).growY().padRight(5f)
            partyInfoTable.add(innerPartyTable).growX().height(100f).padRight(5f).row()

            membersTable.clearChildren()

            mainBox.add(membersTable).expandX().growY().left().height(100f).row()
            leftInnerTable.add(mainBox).grow().row()

            // Counts the non-leader members: 5 members with a leader gives 4. That count picks one
            // of three member layouts below.
            val counter = party.members.size - if (party.leader != null) 1 else 0

            memberTables.forEach {
                it.clearChildren()
            }

            // Layout with one row of 4 large cells, for up to 3 non-leaders, or 4 on non-custom
            // parties. The add button goes into the next free cell only when the party is
            // unlocked.
            if (counter <= 3 || (!isCustomParty && counter <= 4)) {
                memberSelectButtons.forEach {
                    it.setButtonSize(2)
                }

                repeat(4) {
                    memberTables.getOrNull(it)?.let {
                        membersTable.add(it).size(65f, 75f)
                    }
                }
                var i = 0
                party.members.forEach { model ->
                    if (model != party.leader) {
                        memberSelectButtons[i].let {
                            it.setUnit(model!!, partyUnlocked)
                            it.leaderButton = false

                            it.changeButton.isVisible = partyUnlocked
                            it.changeSexButton.isVisible = partyUnlocked
                            memberTables.getOrNull(i)?.add(it)?.size(65f, 75f)

                            membersButtons += it
                        }
                        i++
                    }
                }
                if (partyUnlocked) {
                    memberTables.getOrNull(i)?.add(addMemberButton)?.size(65f, 75f)
                }
            } else if (counter <= 7) {
                //add party member selection buttons
                memberSelectButtons.forEach {
                    it.setButtonSize(1)
                }
                repeat(8) { index ->
                    memberTables.getOrNull(index)?.let {
                        membersTable.add(it).size(65f, 50f)
                        if (index == 3) membersTable.row()
                    }
                }
                var i = 0
                party.members.forEach { model ->
                    if (model != party.leader) {
                        memberSelectButtons[i].let {
                            it.setUnit(model!!, partyUnlocked)
                            it.leaderButton = false

                            it.changeButton.isVisible = partyUnlocked
                            it.changeSexButton.isVisible = partyUnlocked
                            memberTables.getOrNull(i)?.add(it)?.size(65f, 35f)?.padBottom(10f)?.padTop(10f)

                            membersButtons += it
                        }
                        i++
                    }
                }
                memberTables.getOrNull(i)?.add(addMemberButton)?.size(65f, 45f)
            } else {
                //add party member selection buttons
                memberSelectButtons.forEach {
                    it.setButtonSize(0)
                }
                repeat(12) { index ->
                    memberTables.getOrNull(index)?.let {
                        membersTable.add(it).size(43f, 50f)
                        if (index == 5) membersTable.row()
                    }
                }
                var i = 0
                party.members.forEach { model ->
                    if (model != party.leader) {
                        memberSelectButtons[i].let {
                            it.setUnit(model!!, partyUnlocked)
                            it.leaderButton = false

                            it.changeButton.isVisible = partyUnlocked
                            it.changeSexButton.isVisible = partyUnlocked
                            memberTables.getOrNull(i)?.add(it)?.size(43f, 35f)?.padBottom(10f)?.padTop(10f)

                            membersButtons += it
                        }
                        i++
                    }
                }
                memberTables.getOrNull(i)?.add(addMemberButton)?.size(43f, 45f)
            }

            leftInnerTable.add(startButton).height(40f).padLeft(5f).padRight(5f).growX().space(5f)

            // Filling the right column and registering focus happen after the left column exists,
            // so both see the widgets just placed.
            setPartyInfo()
            addFocusableActors()
            updateResources()

            // Re-selects the biome box from the StartFrom param. The guard skips the assignment
            // when the selection already matches, because a selection change runs the box's
            // listener, which rewrites the StartFrom param.
            if (isCustomParty) {
                val text = party.findParamStarts("StartFrom")?.split('/')?.getOrNull(1)
                val biome = text?.let {
                    World.EDungeonBiomeType.values().find { t -> t.name == it } ?: World.EDungeonBiomeType.Ruin
                } ?: World.EDungeonBiomeType.Ruin
                if (biome.ordinal != startFromSelectBox.selectedIndex) startFromSelectBox.selectedIndex = biome.ordinal
            }

            // The race box follows the party's default race when possibleRaces contains it, and
            // updateRace then converts members to it. Otherwise the box shows the first race, and
            // members are left unconverted.
            party.defaultRaceName?.let { partyRaceName ->
                possibleRaces?.let { possibleRaces ->
                    val index = possibleRaces.indexOf(partyRaceName)
                    if (index > -1) {
                        updateRace(partyRaceName)
                        raceSelectBox.selectedIndex = index
                    } else {
                        raceSelectBox.selectedIndex = 0
                    }
                }
            } ?: run {
                if (possibleRaces != null) {
                    raceSelectBox.selectedIndex = 0
                }
            }
        }
    }

    /**
     * Registers every party-side control for focus, member buttons first, and makes the start
     * button the first focused actor. The alt button is registered only while it is shown.
     */
    fun setPartyWindowFocusableActors() {
        membersButtons.forEach { it.addFocusableActors() }
        addFocusableActor(raceSelectBox)
        addFocusableActor(difficultyLabel)
        addFocusableActor(higherDifficultyStartCheckBox)
        addFocusableActor(soloRunCheckBox)
        addFocusableActor(startFromSelectBox)
        addFocusableActor(addSkillButton)
        addFocusableActor(addMemberButton)
        addFocusableActor(startButton)
        if (altButton.isShown()) addFocusableActor(altButton)
        setFirstFocuseActor(startButton)
    }

    /**
     * Refreshes every resource presenter, including the one in the leader-skill window. The
     * add-member button is visible only for a custom, non-solo party whose hasEnoughHire() is
     * true, and is hidden when no party is set.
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
        val isCustomParty = party?.hasParam("CustomParty") ?: false
        val solo = party?.hasParam("SoloRun") ?: false

        addMemberButton.isVisible = (isCustomParty && !solo && party?.hasEnoughHire() ?: false)
    }

    /**
     * Rebuilds the party view, then pins the close button 7 units from the right edge of a
     * 640-wide frame and the hot-key tips 30 units from the right and 7 from the top of a 360-high
     * frame.
     */
    override fun update() {
        setPartyWindow()
        closeButton.setPosition(640f - closeButton.width - 7f, 7f)
        addFocusableActors()
        hotKeyInfoTable.setHotKeyTips(ButtonInfoTable.prevMenuLabel, ButtonInfoTable.nextMenuLabel, ButtonInfoTable.selectLabel, ButtonInfoTable.cancelLabel)
        table.addActor(hotKeyInfoTable)
        hotKeyInfoTable.setPosition(640f - hotKeyInfoTable.width - 30f, 360 - hotKeyInfoTable.height - 7f)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        setPartyWindowFocusableActors()
        addPartyInfoFocusaleActors()
    }

    /**
     * Order matters: initParties sets the environment mode and fills parties, updatePartyStatTable
     * reads gameMode, and only then is the first party bound. parties[0] throws if no starter
     * party was found.
     */
    override fun open(): Boolean {
        initParties()
        updatePartyStatTable()
        party = parties[0].party
        partyIndex = 0
        return super.open()
    }

    override fun onWindowClosed() {
        Global.hud?.update()
    }

    /**
     * Drops the member button references and the dynamic containers built by setPartyWindow, so
     * the next rebuild starts empty.
     */
    override fun clearWindow() {
        super.clearWindow()
        membersButtons.clear()
        saveButtonTable.clearChildren()
        leftInnerTable.clear()
    }
}
