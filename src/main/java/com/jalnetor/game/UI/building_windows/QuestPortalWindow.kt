/*
 * Lets the player pick which party members go through the portal to the dungeon chosen in the
 * guild window, shows that dungeon's destination and rewards, sells extra teleport slots for soul,
 * and starts the expedition. The dungeon is read live from the guild window: open() uses it for
 * the description, and setMembers/update use it for the party-size limits. Member buttons call the
 * party's add/remove selection methods and then update(), which recomputes the limits, rebuilds
 * every member table, refreshes controller focus and re-enables proceed. Proceed and upgrade share
 * one confirm scheme: they act at once when the long-press setting is off, otherwise only after an
 * 800 ms hold that a coroutine polls every 25 ms.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.DungeonNodeView
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitLandscapeButton
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CSetDungeon
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

/**
 * Widgets are built once in init and kept for the window's life; later calls only clear and refill
 * the tables they live in.
 */
class QuestPortalWindow: BuildingWindow (true,true, BaseWindow.EWindowSize.Normal) {
    /**
     * Read through Windows on every access, so each check sees the dungeon currently chosen in the
     * guild window, including the null set after proceeding.
     */
    val guildWindow: GuildWindow
        get() = Windows.guildWindow
    lateinit var membersTable:TintedTable
    lateinit var membersPane: MyControllerScrollPane

    lateinit var selectedMembersTable: Table
    lateinit var dungeonDescriptionTable: Table
    lateinit var leftTable:Table
    lateinit var rightTable:Table


    /**
     * Holds every button setMembers builds, in build order: unselected member rows, then portrait
     * slots and the upgrade button. addFocusableActors walks this list, so its order is the
     * controller navigation order.
     */
    lateinit var memberButtons: ArrayList<Button>
    lateinit var proceedButton: TextButton
    lateinit var cardOrganizationButton: TextButton
    /**
     * A fixed set of five presenters reused for every dungeon; setDungeonDescription clears and
     * refills them instead of making new ones.
     */
    lateinit var rewardPresenters: Array<RewardSlotPresenter>

    init{
        membersTable = TintedTable()
        membersPane = createScrollPane (membersTable, "no-background")
        // Only vertical scrolling is allowed, and the bars stay visible because fading is off.
        membersPane.setScrollingDisabled(true, false);
        membersPane.setFadeScrollBars(false)
        membersPane.setScrollbarsVisible(true);
        selectedMembersTable = Table(Global.assets.uiSkin)
        dungeonDescriptionTable = Table(Global.assets.uiSkin)
        leftTable =  Table(Global.assets.uiSkin)
        leftTable.setBackground("outlined_button_dark_up_10")
        rightTable =  Table(Global.assets.uiSkin)
        rightTable.setBackground("outlined_button_dark_up_10")

        memberButtons = arrayListOf()
        proceedButton =
            TextButton(
                I18NManager.getBundle("proceed"),
                Global.assets.uiSkin,
                "text_large"
            )
        // With the label untouchable, hits land on the button itself, so its listeners see the
        // touch.
        proceedButton.label.touchable = Touchable.disabled
        // Starts disabled; update() is the only place that turns it on, once the party is
        // explorable and a dungeon is set.
        proceedButton.isDisabled = true

        cardOrganizationButton = TextButton (
            I18NManager.getBundle("organize_card"),
            Global.assets.uiSkin,
            "text_middle"
        )
        cardOrganizationButton.label.touchable = Touchable.disabled

        // Each presenter gets its own empty Slot; addFocusableActors checks that slot's item to
        // decide whether the presenter can take focus.
        rewardPresenters = Array(5){RewardSlotPresenter().apply{slot = Slot()}}

        ////////

        hotKeyInfoTableY = 12f
        addNameTableCenter()
        nameRightTable.apply {
            add(cardOrganizationButton).size(120f, 32f).padRight(32f).expandX().right()
        }
        nameLeftTable.apply {
            add().size(120f, 32f).padLeft(15f).expandX()
        }

        // Two columns: the 480-wide left side holds destination, rewards, selected slots and
        // proceed; the 120-wide right side holds the scrolling list of unselected members.
        table.apply{
            add(Table().apply{
                add(leftTable).pad(5f).width(480f).grow()
                add(rightTable).pad(5f).width(120f).grow()
            }).grow()

            rightTable.add(UnderlinedLabel(I18NManager.getBundle("not_selected_members"), EFontSize.Medium)).pad(5f).growX().row()
            rightTable.add(membersPane).pad(2f).grow().row()
            leftTable.add(dungeonDescriptionTable).pad(5f).height(70f).grow().row()
            leftTable.add(UnderlinedLabel(I18NManager.getBundle("selected_members"), EFontSize.Medium)).growX().pad(10f).height(20f).
            padBottom(0f).bottom().row()
            leftTable.add(selectedMembersTable).pad(5f).grow().height(110f).row()
            leftTable.add(proceedButton).pad(5f).height(32f).growX()
        }

        proceedButton.apply{
            // Kept in a val because inside the listener object below `this` is the listener, not
            // the button.
            val buttonHold = this
            (buttonHold.children.find{it is HotKeyActor} as? HotKeyActor)?.longPress = true
            val delayMillis = 800L
            this.addListener(object: InputListener(){
                // buttonPressed keeps the hold alive until touchUp or exit clears it. soundPlayed
                // makes the hover sound play once per enter until the pointer leaves.
                var buttonPressed = false
                var soundPlayed = false
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    if(!soundPlayed)
                    {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    buttonPressed = false
                    soundPlayed = false
                }

                override fun touchUp(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ) {
                    buttonPressed = false
                    super.touchUp(event, x, y, pointer, button)
                }
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // Returning true in these early exits still claims the touch, so touchUp is
                    // delivered to this listener later.
                    if(Global.infoMode) return true
                    if(buttonHold is Button && buttonHold.isDisabled) return true
                    // A missing setting counts as long-press on; only an explicit false takes this
                    // instant path.
                    if(!(Settings.setting?.longPress ?: true)){
                        SoundManager.playSound("button_click2.wav")

                        Global.mc.town
                        // Nothing happens unless the party can explore and a dungeon is chosen;
                        // the press is still consumed.
                        if(Global.mc.playerParty?.isPartyExplorable() == true && guildWindow.dungeon != null){
                            // Members leave their rooms and the window hides before the command
                            // runs.
                            Global.mc.playerParty?.members?.forEach{it.removeFromRoom()}
                            hideTable()

                            Global.cm.runCommand(
                                CSetDungeon().apply{
                                    // Outside quest mode the command runs with whatever defaults
                                    // CSetDungeon has; only quest mode fills these fields.
                                    if(Global.gameMode == EGameMode.Quest){
                                        healMemberPercent = 0
                                        chargeMemberPercent = 0

                                        // The dungeon must be copied before the guild window's
                                        // reference is nulled on the next line, or the command
                                        // would get null.
                                        dungeon = guildWindow.dungeon
                                        guildWindow.dungeon = null
                                        Global.mc.quests.clear()
                                        Global.mc.playerParty?.reserveAndSetMembersToQuest()
                                    }
                                }
                            )
                        }
                        return true
                    }

                    Global.mc.town
                    // Same gate as the instant path, checked before the timer starts so an invalid
                    // press shows no progress.
                    if(!(Global.mc.playerParty?.isPartyExplorable() == true && guildWindow.dungeon != null)) return true

                    buttonPressed = true

                    val hotKeyActor = buttonHold.children.find{it is HotKeyActor} as? HotKeyActor
                    // start, timeElapsed and canceled are fresh locals for each press and are
                    // captured by its coroutine.
                    val start = System.currentTimeMillis()
                    var timeElapsed = 0L
                    var canceled = false

                    // Polls every 25 ms until 800 ms have passed, e.g. after 400 ms the badge
                    // shows 0.5. Releasing, leaving, or the button becoming unclickable resets
                    // progress and cancels.
                    KtxAsync.launch(handler){
                        while(timeElapsed<delayMillis){
                            delay(25L)
                            if(!buttonHold.isClickable() || !buttonPressed){
                                hotKeyActor?.progress = 0f
                                canceled = true
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start
                            hotKeyActor?.progress = timeElapsed.toFloat()/delayMillis
                        }

                        // Only a full hold reaches here; it then runs the same steps as the
                        // instant path above.
                        if(!canceled){
                            hotKeyActor?.progress = 0f
                            SoundManager.playSound("button_click2.wav")
                            Global.mc.playerParty?.members?.forEach{it.removeFromRoom()}
                            hideTable()

                            Global.cm.runCommand(
                                CSetDungeon().apply{
                                    if(Global.gameMode == EGameMode.Quest){
                                        healMemberPercent = 0
                                        chargeMemberPercent = 0

                                        dungeon = guildWindow.dungeon
                                        guildWindow.dungeon = null
                                        Global.mc.quests.clear()
                                        Global.mc.playerParty?.reserveAndSetMembersToQuest()
                                    }
                                }
                            )
                        }
                    }
                    return true
                }
            })
        }

        // Opens card organization for the current player party; returning true consumes the touch.
        cardOrganizationButton.onTouchDown{
            Windows.cardOrganizationWindow.party = Global.mc.playerParty
            Windows.cardOrganizationWindow.open()
            true
        }

        // Proceed answers to MENU_PROCEED as a long-press hotkey and card organization to
        // MENU_INFO.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, proceedButton)
        enrollHotKey(GameInput.MENU_INFO, cardOrganizationButton)
    }

    /**
     * Rebuilds the description from scratch; a null dungeon leaves only the "destination not set"
     * message.
     */
    fun setDungeonDescription(dungeon: Dungeon?){
        dungeonDescriptionTable.clear()
        if(dungeon != null){
            val leftTable = TintedTable()
            val rightTable = TintedTable()
            dungeonDescriptionTable.apply{
                add(UnderlinedLabel(I18NManager.getBundle("destination"), EFontSize.Medium)).growX().height(20f).expandY().bottom()
                add(UnderlinedLabel(I18NManager.getBundle("rewards"), EFontSize.Medium)).growX().height(20f).expandY().bottom().row()
                add(leftTable).width(170f).grow()
                add(rightTable).width(240f).grow()
            }
            leftTable.add(
                Table(Global.assets.uiSkin).apply{
                    add(DungeonNodeView(dungeon.dungeonNode)).size(60f)
                    this.add(
                        Table(Global.assets.uiSkin).apply{
                            // A missing biome falls back to an empty string before " / " and the
                            // quest type name.
                            add((dungeon.dungeonNode?.dungeonBiomeType?.getName() ?: "") + " / " + dungeon.dungeonNode?.questType?.getName()).row()
                        }
                    )
                }
            ).grow()
            rightTable.add(
                Table().apply{
                    val town = Global.mc.town
                    // Reward icons are shown only when the town has a building named
                    // "observatory"; otherwise all five stay hidden.
                    val observatory = town.buildings.find{it.name == "observatory"}
                    rewardPresenters.forEach{
                        if(town != null && observatory != null)
                            it.hide = false
                        else
                            it.hide = true
                    }
                    // Cleared before filling, so rewards from the previously shown dungeon never
                    // remain in unused presenters.
                    rewardPresenters.forEach{
                        it.clearReward()
                    }

                    // a presenter is only used up when it accepted the result
                    var index = 0
                    // Example: results [a, b, c] where b is refused: a fills presenter 0, b is
                    // tried on 1 and refused, c fills 1. Past the fifth filled presenter,
                    // getOrNull returns null, so later results are dropped.
                    dungeon.dungeonRewardQuest?.results?.forEach{tuple ->
                        if(rewardPresenters.getOrNull(index)?.setQuestResult(tuple) ?: false){
                            index++
                        }
                    }

                    // All five presenters are added even when empty or hidden, so the reward row
                    // keeps a fixed width.
                    rewardPresenters.forEach{
                        add(it).size(40f, 45f).space(5f)
                    }
                }
            ).grow()
        }
        else{
            dungeonDescriptionTable.add(bundle("portal_dest_not_set_message"))
        }
    }

    /**
     * All three collections are cleared first, so repeated calls from update() never duplicate
     * buttons.
     */
    fun setMembers(){
        memberButtons.clear()
        membersTable.clear()
        selectedMembersTable.clear()

        val town = Global.mc.town
        if(town != null){
            val dungeon = Windows.guildWindow.dungeon
            val defaultPartySize = dungeon?.dungeonNode?.defaultPartySize
            // A dungeon's default party size overrides the town's values, and both are clamped to
            // 3..16. Example: no dungeon, town max 8, teleport 4 gives 8 slots: 4 portraits, the
            // upgrade button at index 4, and cost tiles at 5 to 7.
            val nMaxMemberSize = (defaultPartySize ?: town.nMaxMemberSize).coerceIn(3, 16)
            val nDefaultMembersToTeleport = defaultPartySize ?: town.nMembersToTeleport
            val nMembersToTeleport = nDefaultMembersToTeleport.coerceIn(3, 16)

            val party = Global.mc.playerParty
            var members = party?.members
            val selectedMembers = party?.membersSelected
            members?.forEach{ member ->
                if((selectedMembers == null || !selectedMembers.contains(member)) && (!member.noCount || member.isGuest)){
                    val button = UnitLandscapeButton().apply{
                        unitModel = member
                    }
                    memberButtons.add(
                        button
                    )
                    membersTable.add(button).growX().space(2f).growX().row()
                    button.addListener(
                        object: ChangeListener(){
                            override fun changed(event: ChangeEvent, actor: Actor) {
                                // The party applies the size limit itself; the view is rebuilt
                                // only when it reports the member as added.
                                if(party?.addSelectedMember(member, nMembersToTeleport) == true){
                                    update()
                                }
                            }
                        }
                    )
                }
            }
            // An empty growing cell fills the rest of the pane so the member rows stay at the top.
            membersTable.add().grow()

            // member upgrade 비용
            for(i in 0 until nMaxMemberSize){
                // Slots below the teleport count are portraits of selected members in order; an
                // unfilled slot gets a null unit and shows an empty portrait.
                if(i < nMembersToTeleport){
                    val memberModel = selectedMembers?.getOrNull(i)
                    val button = PotraitButton().apply{
                        unit = memberModel
                    }
                    // The first slot is marked "primary" with a yellow label placed over the top
                    // of the 46x50 portrait.
                    if(i == 0){
                        val primaryLabel: Actor = Label(bundle("primary"), Global.assets.uiSkin).apply{
                            setAlignment(Align.center)
                            color = Color.YELLOW
                        }

                        primaryLabel.addTooltip(text = bundle("primary_desc"), width = 180f, tooltipPos = TooltipManager.EPosition.Upper)
                        button.addActor(primaryLabel)
                        primaryLabel.setSize(46f, 12f)
                        primaryLabel.setPosition(0f, 50f)
                    }
                    memberButtons.add(button)
                    button.onTouchDown {
                        // Touching a portrait asks the party to deselect that member and rebuilds
                        // only when it reports success.
                        if(party?.removeSelectedMember(memberModel) == true)
                            update()
                        true
                    }
                    selectedMembersTable.add(button).size(46f,50f).pad(5f)
                }
                else{
                    // The cost for slot i comes from memberUpgradeCost, or its last entry when the
                    // list is shorter. Example: costs [100, 200] and i = 5 give 200.
                    var upgradeCost = town.memberUpgradeCost?.getOrNull(i) ?: town.memberUpgradeCost.last()
                    val icon = EStat.Soul.getIcon()
                    // Only the slot whose index equals the town's teleport count becomes a
                    // purchase button; later locked slots just show the soul icon and cost.
                    if(i==town.nMembersToTeleport){
                        //업그레이드하라 메시지..
                        val button = Button(Global.assets.uiSkin, "simple").apply{
                            memberButtons.add(this)
                            add(Label(I18NManager.getBundle("upgrade"), Global.assets.uiSkin).apply{touchable = Touchable.disabled}).row()
                            add(StatTable(EStat.Soul, upgradeCost).apply{this.touchable = Touchable.disabled}).space(2f)
                        }
                        selectedMembersTable.add(
                            button.apply{
                                addTooltip(I18NManager.getBundle("upgrade"), description = I18NManager.getBundle("quest_portal_upgrade_desc"), width = 180f, tooltipPos = TooltipManager.EPosition.Upper)
                            }
                        ).size(46f,50f).pad(5f)

                        // The upgrade button gets the MENU_UPGRADE long-press hotkey, and its
                        // badge is set to long-press just like proceed's.
                        enrollLongPressHotKey(GameInput.MENU_UPGRADE, button)
                        val buttonHold = button
                        val hotKeyActor = buttonHold.children.find{it is HotKeyActor} as? HotKeyActor
                        hotKeyActor?.longPress = true
                        val delayMillis = 800L
                        buttonHold.addListener(object: InputListener(){
                            var buttonPressed = false
                            var soundPlayed = false
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                if(!soundPlayed)
                                {
                                    soundPlayed = true
                                    SoundManager.playSound("button_click.wav")
                                }
                            }

                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                buttonPressed = false
                                soundPlayed = false
                            }

                            override fun touchUp(
                                event: InputEvent?,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                button: Int
                            ) {
                                buttonPressed = false
                                super.touchUp(event, x, y, pointer, button)
                            }
                            override fun touchDown(
                                event: InputEvent?,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                button: Int
                            ): Boolean {
                                if(Global.infoMode) return true
                                if(buttonHold is Button && buttonHold.isDisabled) return true
                                // With long-press off, the upgrade is bought at once if soul
                                // covers the cost; the rebuild in update() then turns this slot
                                // into a portrait.
                                if(!(Settings.setting?.longPress ?: true)){
                                    SoundManager.playSound("button_click2.wav")

                                    if((Global.mc.playerParty?.soul ?: 0) >= upgradeCost){
                                        Global.mc.playerParty?.addSoul(-upgradeCost)
                                        town.upgradeMemberNToTeleport()
                                        SoundManager.playSound("positive_blip.wav")
                                        update()
                                    }
                                    else{
                                        SoundManager.playSound("negative_blip.wav")
                                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 1.5f);
                                    }
                                    return true
                                }

                                // Lack of soul is reported before the hold starts, so the player
                                // does not wait 800 ms only to be refused.
                                if((Global.mc.playerParty?.soul ?: 0) < upgradeCost){
                                    SoundManager.playSound("negative_blip.wav")
                                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 1.5f);
                                    return true
                                }

                                buttonPressed = true

                                val hotKeyActor = buttonHold.children.find{it is HotKeyActor} as? HotKeyActor
                                val start = System.currentTimeMillis()
                                var timeElapsed = 0L
                                var canceled = false

                                // Same 25 ms polling hold as proceed. On completion it deducts the
                                // cost, upgrades the town and rebuilds.
                                KtxAsync.launch(handler){
                                    while(timeElapsed<delayMillis){
                                        delay(25L)
                                        if(!buttonHold.isClickable() || !buttonPressed){
                                            hotKeyActor?.progress = 0f
                                            canceled = true
                                            break
                                        }
                                        timeElapsed = System.currentTimeMillis() - start
                                        hotKeyActor?.progress = timeElapsed.toFloat()/delayMillis
                                    }

                                    if(!canceled){
                                        hotKeyActor?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        Global.mc.playerParty?.addSoul(-upgradeCost)
                                        town.upgradeMemberNToTeleport()
                                        SoundManager.playSound("positive_blip.wav")
                                        update()
                                    }
                                }
                                return true
                            }
                        })
                    }
                    else{
                        selectedMembersTable.add(TintedTable().apply{
                            add(Image(icon))
                            add(upgradeCost.toString())
                        }).size(46f,50f).pad(5f)
                    }
                }
                // Rows break every (nMaxMemberSize+1)/2 slots. Example: 8 slots break after i = 3
                // and 7, giving 4 + 4; 5 slots break after i = 2, giving 3 + 2.
                if((i+1)%((nMaxMemberSize+1)/2) == 0){
                    selectedMembersTable.row()
                }
            }
        }
    }

    /**
     * Recomputes the same clamped teleport count as setMembers and hands it to the party before
     * the tables are rebuilt.
     */
    override fun update(){
        super.update()

        val town = Global.mc.town
        val dungeon = Windows.guildWindow.dungeon
        val defaultPartySize = dungeon?.dungeonNode?.defaultPartySize
        val nMaxMemberSize = (defaultPartySize ?: town.nMaxMemberSize).coerceIn(3, 16)
        val nDefaultMembersToTeleport = defaultPartySize ?: town.nMembersToTeleport
        val nMembersToTeleport = nDefaultMembersToTeleport.coerceIn(3, 16)

        Global.mc.playerParty?.updateMembers(nMembersToTeleport)

        // Focus must be re-registered after the rebuild, because setMembers replaces every button
        // in memberButtons.
        setMembers()
        addFocusableActors()

        // Proceed is enabled exactly when the party is explorable and the guild window holds a
        // dungeon, matching the check in its touch handlers.
        if(Global.mc.playerParty?.isPartyExplorable() == true && guildWindow.dungeon != null) proceedButton.isDisabled = false
        else proceedButton.isDisabled = true
    }

    /**
     * The description and pack happen only when the base window agrees to open; otherwise it
     * returns false and nothing is built.
     */
    override fun open(): Boolean {
        if(super.open()){
            setDungeonDescription(guildWindow.dungeon)
            pack()
            return true
        }
        else{
            return false
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // First focus goes to the first built button, normally the top available member, or null
        // when none were built.
        setFirstFocuseActor(memberButtons.getOrNull(0))
        rewardPresenters.forEach{
            // Presenters join focus only when their slot holds an item, so empty reward icons are
            // skipped.
            if(it.slot?.itemModel != null){
                addFocusableActor(it)
            }
        }
        memberButtons.forEach{
            addFocusableActor(it)
        }

        addFocusableActor(proceedButton)
        addFocusableActor(cardOrganizationButton);

    }

    /**
     * Besides the base clearing, the button list and member tables are emptied; the next
     * setMembers refills them.
     */
    override fun clearWindow(){
        super.clearWindow()
        memberButtons.clear()
        membersTable.clear()
        selectedMembersTable.clear()
    }

    /**
     * A "save_frame" button framing a 40x50 PotraitTable that draws HP.
     */
    class PotraitButton: Button(Global.assets.uiSkin, "save_frame"){
        var unit: UnitModel? = null
            set(value){
                field = value
                potraitTable.unitModel = value
            }
        lateinit var potraitTable: PotraitTable
        init {
            potraitTable = PotraitTable()
            add(potraitTable).size(40f, 50f).padBottom(10f)
            potraitTable.drawHp = true
        }
    }
}
