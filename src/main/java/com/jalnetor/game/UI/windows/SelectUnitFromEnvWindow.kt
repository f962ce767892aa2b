/*
 * Lets the player choose which members of a party form a skirmish team, with unselected members in
 * the right column and a fixed row of selection slots in the left. Tapping a portrait calls the
 * party's add or remove method, and a true result triggers update(), which rebuilds both tables
 * through setMembers and re-registers focusable actors. The proceed button is enabled only while
 * the first slot holds a unit. Proceeding copies the selection into a new Player party, adds
 * resource values read from Windows.skirmishWindow, and stores it as player1 or player2 according
 * to the save-file selection window's party index. Depending on settings, proceeding fires on the
 * first touch or after an 800 ms hold timed by a coroutine.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.RewardSlotPresenter
import com.jalnetor.game.UI.isClickable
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
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class SelectUnitFromEnvWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    /**
     * The setter reads the current memberSize, so memberSize must be assigned before party, or the
     * selection is initialised with the old slot count.
     */
    var party: Party? = null
        set(value) {
            field = value
            value?.initSelectedMembers(memberSize)
        }
    /**
     * Number of selection slots drawn in the left table; setMembers, the add call and
     * updateMembers all receive it.
     */
    var memberSize = 1
    var membersTable: Table
    var membersPane: MyControllerScrollPane
    var selectedMembersTable: Table
    var leftTable: Table
    var rightTable: Table
    /**
     * Holds both the unselected portraits and the selection slots from the last setMembers call,
     * in that order, and is used to build the focus order.
     */
    var memberButtons: ArrayList<PotraitButton>
    var proceedButton: TextButton
    /**
     * Five presenters, each with an empty Slot; addFocusableActors adds only those whose slot has
     * an item model.
     */
    var rewardPresenters: Array<RewardSlotPresenter>

    init {
        membersTable = Table()
        membersPane = createScrollPane(membersTable, "no-background").apply {
            // Horizontal scrolling is off, so the five-per-row grid scrolls only vertically.
            setScrollingDisabled(true, false)
            this.setFadeScrollBars(false)
            this.setScrollbarsVisible(true)
        }
        selectedMembersTable = Table(Global.assets.uiSkin)
        leftTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }
        rightTable = Table(Global.assets.uiSkin).apply {
            setBackground("outlined_button_dark_up_10")
        }
        memberButtons = arrayListOf()
        proceedButton = TextButton(I18NManager.getBundle("proceed"), Global.assets.uiSkin, "text_large").apply {
            label.touchable = Touchable.disabled
            // Starts disabled, and update re-enables it only once a first selected member exists.
            isDisabled = true
        }
        rewardPresenters = Array(5) { RewardSlotPresenter().apply { slot = Slot() } }
        setHotKeyInfoTableY(12f)
        addNameTableCenter()

        val partiesTable = Table()
        table.add(partiesTable).grow()
        // Two columns with equal pads and 300-wide cells: the selected slots on the left and the
        // unselected pool with the proceed button on the right.
        partiesTable.add(leftTable).pad(5f).width(300.0f).grow()
        partiesTable.add(rightTable).pad(5f).width(300.0f).grow()


        rightTable.add(UnderlinedLabel(I18NManager.getBundle("not_selected_members"), EFontSize.Medium)).pad(10f).height(20f)
            .padBottom(0f).bottom().growX().row()
        rightTable.add(membersPane).pad(10f).height(180f).growY().row()
        rightTable.add(proceedButton).pad(5f).height(32f).growX()

        leftTable.add(UnderlinedLabel(I18NManager.getBundle("selected_members"), EFontSize.Medium)).pad(10f).height(20f).padBottom(0f)
            .bottom().growX().row()
        leftTable.add(selectedMembersTable).pad(10f).growY().row()

        (proceedButton.children.filterIsInstance<HotKeyActor>().firstOrNull())?.longPress = true
        proceedButton.addListener(object : InputListener() {
            // soundPlayed makes the hover sound play once per entry; exit resets it. buttonPressed
            // stays true while a touch is held and is cleared by touchUp or exit, which cancels a
            // running hold.
            var soundPlayed = false
            var buttonPressed = false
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
                // In info mode the touch is consumed and nothing else happens.
                if (Global.infoMode) {
                    return true
                }
                if (proceedButton is com.badlogic.gdx.scenes.scene2d.ui.Button) {
                    if (proceedButton.isDisabled) {
                        return true
                    }
                }
                // Immediate path: taken only when settings exist and long press is off. If
                // Settings.setting is null, the expression is null, which is not true, so the hold
                // path runs.
                if (Settings.setting?.let { !it.longPress } == true) {
                    SoundManager.playSound("button_click2.wav")
                    party?.let { party ->
                        Party().apply {
                            this.partyType = Party.EPartyType.Player
                            party.membersSelected?.forEachIndexed { index, unitModel ->
                                this.addMember(unitModel, index == 0)
                            }
                            gold = Windows.skirmishWindow.gold
                            hirePoint = Windows.skirmishWindow.hire
                            maxMana = Windows.skirmishWindow.mana
                            manaCharge = Windows.skirmishWindow.manaCharge
                        }.let {
                            // Index 0 is the team shown as green in update. If playEvent returns
                            // false, this window hides and the selection window moves to index 1,
                            // so the red team is chosen next.
                            if (Windows.skirmishSaveFileSelectionWindow.getPartyIndex() == 0) {
                                Windows.skirmishWindow.player1 = it
                                if (Windows.skirmishWindow.playEvent()) {
                                    Windows.skirmishWindow.startSkirmish()
                                } else {
                                    hideTable()
                                    Windows.skirmishSaveFileSelectionWindow.setPartyIndex(1)
                                    Windows.skirmishSaveFileSelectionWindow.update()
                                }
                            } else {
                                // For the second team the skirmish starts at once.
                                Windows.skirmishWindow.player2 = it
                                Windows.skirmishWindow.startSkirmish()
                            }
                        }

                    }
                    return true
                }

                // Hold path: the coroutine below polls every 25 ms until the button is released,
                // becomes unclickable, or 800 ms pass.
                buttonPressed = true
                val hotKeyActor = proceedButton.children.filterIsInstance<HotKeyActor>().firstOrNull()
                val start = System.currentTimeMillis()
                var timeElapsed = 0L
                // Local variables captured by the coroutine; canceled tells the code after the
                // loop whether the hold completed.
                var canceled = false
                // Hold for 800 ms, updating the progress indicator every 25 ms
                KtxAsync.launch(handler) {
                    if (timeElapsed < 800L) {
                        delay(25)
                        do {
                            if (!proceedButton.isClickable() || !buttonPressed) {
                                canceled = true
                                hotKeyActor?.progress = 0f
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start
                            // Progress is the elapsed fraction of 800 ms, so a 400 ms hold shows
                            // 0.5, and any release before 800 ms resets it to 0.
                            hotKeyActor?.progress = timeElapsed / 800L.toFloat()
                            if (timeElapsed >= 800L) {
                                break
                            }
                            delay(25)

                        } while (true)
                    }
                    // Runs only after a full hold; it repeats the immediate path's party building
                    // and team assignment, then clears the progress indicator.
                    if (!canceled) {
                        hotKeyActor?.progress = 0f
                        SoundManager.playSound("button_click2.wav")
                        party?.let { party ->
                            Party().apply {
                                this.partyType = Party.EPartyType.Player
                                party.membersSelected?.forEachIndexed { index, unitModel ->
                                    this.addMember(unitModel, index == 0)
                                }
                                gold = Windows.skirmishWindow.gold
                                hirePoint = Windows.skirmishWindow.hire
                                maxMana = Windows.skirmishWindow.mana
                                manaCharge = Windows.skirmishWindow.manaCharge
                            }.let {

                                if (Windows.skirmishSaveFileSelectionWindow.getPartyIndex() == 0) {
                                    Windows.skirmishWindow.player1 = it
                                    if (Windows.skirmishWindow.playEvent()) {
                                        Windows.skirmishWindow.startSkirmish()
                                    } else {
                                        hideTable()
                                        Windows.skirmishSaveFileSelectionWindow.setPartyIndex(1)
                                        Windows.skirmishSaveFileSelectionWindow.update()
                                    }
                                } else {
                                    Windows.skirmishWindow.player2 = it
                                    Windows.skirmishWindow.startSkirmish()
                                }

                            }


                        }


                    }
                }
                // Every branch returns true, so the touch is always consumed by this listener.
                return true
            }
        })
        // Registers the MENU_PROCEED input as a long-press hotkey on the proceed button.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, proceedButton)
    }

    /**
     * Rebuilds both tables from scratch, so buttons from the previous call are discarded along
     * with their touch handlers.
     */
    fun setMembers() {
        memberButtons.clear()
        membersTable.clear()
        selectedMembersTable.clear()
        // membersTown is used when it is non-null, otherwise members.
        val members = party?.membersTown ?: party?.members

        val selectedMembers = party?.membersSelected

        if (members != null) {
            var count = 0
            for (m in members) {
                // Shows a member only if it is alive, not already selected, and either counted or
                // a guest.
                if (!m.isDead && (selectedMembers?.contains(m) != true) && (!m.noCount || m.isGuest)) {
                    val button = PotraitButton()
                    button.unit = m
                    memberButtons += button
                    membersTable.add(button).size(46f, 50f).space(5f)
                    button.onTouchDown {
                        // Selection is delegated to the party; only a true result rebuilds the
                        // window, so a refused add leaves the display unchanged.
                        if (party?.addSelectedMember(m, memberSize) == true) {
                            update()
                        }
                        true
                    }
                    count++
                    if (count % 5 == 0) {
                        membersTable.row()
                    }
                }
            }
        }
        // Always draws memberSize slots; getOrNull leaves a slot's unit null when fewer members
        // are selected.
        for (i in 0 until memberSize) {
            val button = PotraitButton()
            button.unit = selectedMembers?.getOrNull(i)
            // Only slot 0 gets the yellow primary label, placed at y 50, the top edge of the
            // 50-high button.
            if (i == 0) {
                val primaryLabel = Label(bundle("primary"), Global.assets.uiSkin)
                primaryLabel.setAlignment(Align.center)
                primaryLabel.color = Color.YELLOW
                primaryLabel.addTooltip(
                    text = bundle("primary_desc"),
                    tooltipPos = TooltipManager.EPosition.Upper,
                    width = 180f
                )
                button.addActor(primaryLabel)
                primaryLabel.setSize(46f, 12f)
                primaryLabel.setPosition(0f, 50f)
            }

            memberButtons += button

            button.onTouchDown {
                // An empty slot passes a null unit, and the party's result decides whether
                // anything refreshes.
                if (party?.removeSelectedMember(button.unit) == true) {
                    update()
                }
                true
            }
            selectedMembersTable.add(button).size(46f, 50f).space(5f)
            // Breaks the slot row after every fifth slot, for example after i = 4.
            if ((i + 1) % 5 == 0) {
                selectedMembersTable.row()
            }
        }
    }

    /**
     * Order matters: the party is updated before setMembers reads its lists, and focus is rebuilt
     * after setMembers has refilled memberButtons.
     */
    override fun update() {
        super.update()
        if (Windows.skirmishSaveFileSelectionWindow.getPartyIndex() == 0) {
            nameLabel.setText("[GREEN]${bundle("green_team")}[]")
        } else {
            nameLabel.setText("[RED]${bundle("red_team")}[]")
        }
        party?.updateMembers(memberSize)
        setMembers()
        addFocusableActors()
        // Proceeding is allowed only when slot 0 is filled.
        proceedButton.isDisabled = party?.membersSelected?.getOrNull(0) == null
    }


    /**
     * Focus order is: reward presenters that hold an item, then all member buttons, then the
     * proceed button. The first focus goes to the first member button, or null when there are
     * none.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        setFirstFocuseActor(memberButtons.getOrNull(0))
        rewardPresenters.forEach {
            if (it.slot?.itemModel != null) {
                addFocusableActor(it)
            }
        }
        memberButtons.forEach {
            addFocusableActor(it)
        }
        addFocusableActor(proceedButton)
    }

    /**
     * Drops the portrait buttons along with the base window's content; the next update rebuilds
     * them.
     */
    override fun clearWindow() {
        super.clearWindow()
        memberButtons.clear()
        membersTable.clear()
        selectedMembersTable.clear()
    }

    /**
     * Framed button showing one unit's portrait with its HP drawn.
     */
    class PotraitButton : Button(Global.assets.uiSkin, "save_frame") {
        /**
         * Assigning a unit forwards it to the portrait table, so the picture follows the
         * assignment; null clears it.
         */
        var unit: UnitModel? = null
            set(value) {
                field = value
                potraitTable.unitModel = value
            }
        var potraitTable: PotraitTable

        init {
            potraitTable = PotraitTable()
            add(potraitTable).size(40f, 50f).padBottom(10f)
            potraitTable.drawHp = true
        }
    }
}
