/*
 * A scene2d window for a town-entrance building where the player picks which party members set out
 * against a pending invasion and then starts it. The init block builds two columns: the invasion
 * text and selected-member portraits on the left, and a scroll pane of unselected members on the
 * right, with proceed and examine buttons. update() resyncs the party to 16 slots, rebuilds both
 * member lists through setMembers(), re-registers focus targets and enables proceed only when the
 * party is explorable and findInvasion() returns a dungeon. Tapping a member moves it between the
 * lists through the party's selection methods, and each successful change calls update() again.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitLandscapeButton
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.command.CSetDungeon
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.TownEntrance
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class TownEntranceWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Normal) {

    lateinit var membersTable: TintedTable
    lateinit var membersPane: MyControllerScrollPane
    lateinit var selectedMembersTable: Table
    lateinit var dungeonDescriptionTable: Table
    lateinit var leftTable: Table
    lateinit var rightTable: Table
    /**
     * Holds both the landscape buttons of unselected members and the selected-member portraits;
     * setMembers() refills it and addFocusableActors() reads it for focus order, so it must be
     * rebuilt before focus is re-registered.
     */
    lateinit var memberButtons: ArrayList<Button>
    lateinit var proceedButton: TextButton
    lateinit var examineRoomButton: TextButton
    /**
     * Four presenters, each given a fresh Slot; addFocusableActors() registers only those whose
     * slot holds an item.
     */
    lateinit var rewardPresenters: Array<RewardSlotPresenter>
    /**
     * One label reused by every setDungeonDescription() call; it is re-added to the cleared
     * description table each time, and it wraps so long invasion text fits the 70-high cell.
     */
    lateinit var invasionNLabel: Label

    init {
        membersTable = TintedTable()
        // Horizontal scrolling is disabled and vertical allowed, with scrollbars always visible
        // rather than fading.
        membersPane = membersTable.createScrollPane("no-background").apply {
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
            setScrollbarsVisible(true)
        }
        selectedMembersTable = Table(Global.assets.uiSkin)

        dungeonDescriptionTable = Table(Global.assets.uiSkin)

        leftTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }
        rightTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }
        memberButtons = ArrayList()
        proceedButton = TextButton(I18NManager.getBundle("proceed"), Global.assets.uiSkin, "text_large").apply {
            // With the label untouchable, touches hit the button itself, where the long-press
            // listener below is attached.
            label.touchable = Touchable.disabled
            // Starts disabled; update() enables it once the party is explorable and an invasion
            // exists.
            isDisabled = true
        }
        examineRoomButton = TextButton(I18NManager.getBundle("examine_town_entrance"), Global.assets.uiSkin, "text_middle").apply {
            label.touchable = Touchable.disabled

        }
        rewardPresenters = Array(4) {
            RewardSlotPresenter().apply {
                slot = Slot()
            }
        }
        invasionNLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color").apply {
            touchable = Touchable.disabled
            this.setWrap(true)
        }
        this.hotKeyInfoTableY = 12f
        this.addNameTableCenter()

        nameRightTable.add<TextButton>(examineRoomButton).size(120f, 32f).padRight(25f).expandX().right()

        // The apply block adds this table to the window's own table, then places the left column
        // (480 wide) beside the right column (120 wide).
        val contentTable = Table().apply {
            table.add<Table>(this).grow()
            this.add<Table>(leftTable).pad(5f).width(480f).grow()
            this.add<Table>(rightTable).pad(5f).width(120f).grow()
        }
        with(rightTable) {
            add(BaseWindow.UnderlinedLabel(I18NManager.getBundle("not_selected_members"), BaseWindow.EFontSize.Medium)).pad(5f).growX().row()
            add(membersPane).pad(2f).grow().row()
        }
        with(leftTable) {
            add(dungeonDescriptionTable).pad(5f).height(70f).grow().row()
            add(BaseWindow.UnderlinedLabel(I18NManager.getBundle("selected_members"), BaseWindow.EFontSize.Medium)).growX().pad(10f).height(20f).padBottom(0f).bottom().row()
            add(selectedMembersTable).pad(5f).grow().height(110f).row()
            add(proceedButton).pad(5f).height(32f).growX()
        }

        (proceedButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true

        // The party can set out only when it is explorable and an invasion is waiting
        fun canProceed(): Boolean =
            Global.mc.playerParty?.isPartyExplorable() == true && (building as? TownEntrance)?.findInvasion() != null

        // Reads the invasion dungeon, takes every member out of its room, hides the window, then
        // runs CSetDungeon. Only in Quest mode does the command get zero heal and charge
        // percentages and the dungeon, and only then are members reserved for the quest; otherwise
        // the command runs as constructed.
        fun proceed() {
            val dungeon: Dungeon? = (building as? TownEntrance)?.findInvasion()
            Global.mc.playerParty?.members?.forEach {
                it.removeFromRoom()
            }
            hideTable()
            Global.cm.runCommand(CSetDungeon().apply {
                if (Global.gameMode == Environment.EGameMode.Quest) {
                    healMemberPercent = 0
                    chargeMemberPercent = 0
                    this.dungeon = dungeon
                    Global.mc.playerParty?.reserveAndSetMembersToQuest()
                }
            })
        }

        // Typed as Group so its children can be searched for the HotKeyActor that draws the hold
        // progress.
        val thisButton: Group = proceedButton
        val delayMillis = 800L
        thisButton.addListener(object : InputListener() {
            // Shared between touchDown's coroutine and touchUp/exit: releasing or leaving the
            // button clears it, which cancels a hold in progress.
            var buttonPressed = false
            // Makes the hover sound play once per entry; exit resets it so the next entry plays it
            // again.
            var soundPlayed = false

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                buttonPressed = false
                soundPlayed = false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode the touch is consumed with no action.
                if (Global.infoMode) {
                    return true
                }
                if (thisButton is Button && thisButton.isDisabled) {
                    return true
                }
                // The long-press path runs when the setting is true or absent; only an explicit
                // false falls through to the immediate path below.
                if (Settings.setting?.longPress != false) {
                    // Long press: the action runs once the button has been held for the whole delay
                    if (canProceed()) {
                        buttonPressed = true
                        val hotKeyActor = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                        // The coroutine polls every 25 ms and sets progress to elapsed over 800,
                        // e.g. 400 ms held gives 0.5. It cancels and zeroes progress if the button
                        // stops being clickable or is released, and proceeds once 800 ms of
                        // wall-clock time pass.
                        val start = System.currentTimeMillis()
                        var timeElapsed = 0L
                        var canceled = false
                        KtxAsync.launch(handler) {
                            while (timeElapsed < delayMillis) {
                                delay(25L)
                                if (!thisButton.isClickable() || !buttonPressed) {
                                    canceled = true
                                    hotKeyActor?.progress = 0f
                                    break
                                }
                                timeElapsed = System.currentTimeMillis() - start
                                hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis
                            }
                            // canProceed() is checked when the hold starts; the completed hold
                            // calls proceed() directly.
                            if (!canceled) {
                                hotKeyActor?.progress = 0f
                                SoundManager.playSound("button_click2.wav")
                                proceed()
                            }
                        }
                    }
                    // Returning true claims the touch, so scene2d later delivers touchUp to this
                    // listener, which is what clears buttonPressed on release.
                    return true
                }
                // Immediate mode plays the click sound even when canProceed() is false and nothing
                // happens.
                SoundManager.playSound("button_click2.wav")
                if (canProceed()) {
                    proceed()
                }
                return true
            }
        })

        // Hides this window, marks the invasion room and switches the game state machine to
        // ExamineRoomState; returning true consumes the touch.
        examineRoomButton.onTouchDown {
            hideTable()
            Global.setInvasionRoom()
            Global.gsm?.currentState = ExamineRoomState

            true
        }

        // Proceed's hotkey is registered as a long-press hotkey, matching the hold behaviour of
        // the button.
        this.enrollLongPressHotKey(GameInput.MENU_PROCEED, proceedButton)
        this.enrollHotKey(GameInput.MENU_INFO, examineRoomButton)
    }

    /**
     * Picks one of three texts: a dungeon gives the invasion message with term and count; no
     * dungeon with an invasion already started gives the scheduled message; otherwise the
     * no-invasion message, or empty text when the start week is zero or less.
     */
    fun setDungeonDescription(dungeon: Dungeon?) {
        dungeonDescriptionTable.clear()
        val text = if (dungeon == null) {
            if (Global.mc.world?.invasionStarted == true) {
                // A missing world shows "?" for the corruption counter and 0 for the invasion
                // count.
                bundle("invasion_scheduled_message", (Global.mc.world?.corruptionCounter ?: "?").toString()) + "\n" +bundle("invasion_n_message", (Global.mc.world?.invasionN ?: 0).toString())
            } else {
                val start = Difficulty.amount(EDifficultyElt.InvasionStartWeek)

                if (start > 0) {
                    bundle("no_invasion_message", start.toString(),
                        Difficulty.amount(EDifficultyElt.InvasionTerm).toString()
                    )
                } else {
                    ""
                }
            }
        } else {
            bundle("invasion_message", Difficulty.amount(EDifficultyElt.InvasionTerm).toString(), (Global.mc.world?.invasionN ?: 0).toString()) + "\n" +bundle(
                "invasion_n_message", (Global.mc.world?.invasionN ?: 0).toString())
        }
        invasionNLabel.setText(text)
        dungeonDescriptionTable.add(invasionNLabel).grow().pad(12f)
    }

    /**
     * Clears all three lists and rebuilds them from the party; nothing is added when there is no
     * town.
     */
    fun setMembers() {
        memberButtons.clear()
        membersTable.clear()
        selectedMembersTable.clear()
        Global.mc.town?.also { town ->
            val dungeonNode = (building as? TownEntrance)?.findInvasion()?.dungeonNode

            val playerParty = Global.mc.playerParty
            val members = playerParty?.members
            val selectedMembers = playerParty?.membersSelected

            members?.forEach {
                // A member gets a button when not yet selected and either counted or a guest; a
                // noCount member that is not a guest is left out.
                if (selectedMembers?.contains(it) != true && (!it.noCount || it.isGuest)) {
                    UnitLandscapeButton().apply {
                        unitModel = it
                        memberButtons.add(this)
                        membersTable.add(this).growX().space(2f).growX().row()
                        addListener(object : ChangeListener() {
                            override fun changed(event: ChangeEvent, actor: Actor) {
                                // Selection is capped at 16; the window refreshes only when the
                                // party reports the member was added.
                                if (playerParty?.addSelectedMember(it, 16) == true) {
                                    update()
                                }
                            }
                        })
                    }
                }
            }

            // An empty growing cell takes the leftover height so the buttons stay at the top of
            // the pane.
            membersTable.add().grow()

            for (i in 0 until 16) {
                if (i < 16) {
                    // Slots past the end of the selection get a null unit and show an empty
                    // portrait.
                    val p = selectedMembers?.getOrNull(i)
                    val potrait = PotraitButton().apply {
                        unit = p
                    }
                    // Only the first slot gets the yellow "primary" tag with its tooltip, laid
                    // over the top of the portrait.
                    if (i == 0) {
                        Label(
                            bundle("primary"),
                            Global.assets.uiSkin
                        ).apply {
                            setAlignment(Align.center)
                            color = Color.YELLOW
                            addTooltip(null, null, bundle("primary_desc"), 180f, TooltipManager.EPosition.Upper)
                            potrait.addActor(this)
                            setSize(44f, 12f)
                            setPosition(0f, 50f)
                        }
                    }
                    memberButtons.add(potrait)
                    potrait.onTouchDown {
                        // Tapping a portrait asks the party to remove that slot's unit, and the
                        // window refreshes only when the party reports a change.
                        if (playerParty?.removeSelectedMember(p) == true) {
                            update()
                        }
                        true
                    }

                    selectedMembersTable.add(potrait).size(44f, 50f).pad(5f)
                } else {
                    val needSoul = town.memberUpgradeCost?.getOrNull(i) ?: town.memberUpgradeCost.last()
                    val soulIcon = EStat.Soul.getIcon()
                    val emptySlot = TintedTable()
                    selectedMembersTable.add(emptySlot).size(44f, 50f).pad(5f)
                }

                // Breaks the row after indices 7 and 15, giving two rows of eight portraits.
                if (i % 8 == 7) {
                    selectedMembersTable.row()
                }
            }
        }
    }

    /**
     * Order matters: the party is synced to 16 slots before the lists are rebuilt, and focus
     * targets are re-added only after setMembers() has refilled memberButtons.
     */
    override fun update() {
        super.update()

        val dungeon = (building as? TownEntrance)?.findInvasion()
        Global.mc.playerParty?.updateMembers(16)

        setMembers()

        this.addFocusableActors()

        if (Global.mc.playerParty?.isPartyExplorable() == true && dungeon != null) {
            proceedButton.isDisabled = false
        } else {
            proceedButton.isDisabled = true
        }
    }

    /**
     * The description is filled and the window packed only when the base class actually opened it.
     */
    override fun open(): Boolean {
        if (super.open()) {
            setDungeonDescription((building as? TownEntrance)?.findInvasion())
            pack()
            return true
        }
        return false
    }

    /**
     * Focus starts on the first member button (null when the list is empty), then runs through
     * filled rewards, members, proceed and examine in that order.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        this.setFirstFocuseActor(memberButtons.getOrNull(0))

        rewardPresenters.forEach {
            if (it.slot?.itemModel != null) {
                addFocusableActor(it)
            }
        }

        memberButtons.forEach {
            addFocusableActor(it)
        }

        addFocusableActor(proceedButton)
        addFocusableActor(examineRoomButton)
    }

    /**
     * Also empties the member lists so no stale buttons stay after the window is cleared.
     */
    override fun clearWindow() {
        super.clearWindow()
        this.memberButtons.clear()
        this.membersTable.clear()
        this.selectedMembersTable.clear()
    }

    /**
     * A framed button showing one unit's portrait with its HP bar; assigning unit forwards the
     * value to the portrait table.
     */
    class PotraitButton() : Button(Global.assets.uiSkin, "save_frame") {
        lateinit var potraitTable: PotraitTable

        init {
            potraitTable = PotraitTable()
            add(potraitTable).size(40f, 50f).padBottom(10f)
            potraitTable.drawHp = true
        }

        var unit: UnitModel? = null
            set(v) {
                field = v
                potraitTable.unitModel = v
            }

    }

}
