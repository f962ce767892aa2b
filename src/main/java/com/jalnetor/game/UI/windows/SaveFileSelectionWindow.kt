/*
 * Presents a file-selection window where the player picks one of NSave save slots, starts from it
 * or deletes it. update() reloads every slot's Environment from disk, clears the selection and
 * redraws the details panel. Clicking a slot stores its zero-based position in saveIndex and calls
 * setSaveInfo, which rebuilds the right-hand panel from that slot's env. The start, delete and
 * check-box handlers all read saveIndex, where -1 means nothing is selected. Deleting always goes
 * through the confirm window and then calls update(), so the slot list and the selection are
 * refreshed together.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.World
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class SaveFileSelectionWindow :
    BaseWindow(
        true, true,
        EWindowSize.Normal,
        centeredTitle = true
    ) {
    var deleteMode = false

    /**
     * Handed to the game-mode selection window when Start is pressed on an empty slot.
     */
    var menuScreen: MenuScreen? = null

    /**
     * Passed to GameSessionManager.loadAndContinue. It is changed by the show-tips check box, and
     * setSaveInfo overwrites it with the selected save's own setting.
     */
    var showTips: Boolean = false

    var startButtonPressed: Boolean = false

    /**
     * leftTable holds the slot buttons for the window's lifetime, while rightTable is cleared and
     * refilled on every setSaveInfo call.
     */
    lateinit var leftTable: TintedTable
    lateinit var rightTable: TintedTable

    /**
     * Read when saveButtons is built in init and by the range check in setSaveInfo. Changing it
     * later does not add or remove buttons.
     */
    var NSave = 5
    lateinit var showTipsCheckBox: ControllerCheckBox
    lateinit var skipIntroCheckBox: ControllerCheckBox
    lateinit var startButton: TextButton
    lateinit var deleteButton: TextButton

    /**
     * Zero-based slot position, used in file names such as env0.sav. The labels show it one-based.
     */
    var saveIndex = -1

    lateinit var saveButtons: ArrayList<SaveButton>

    init {
        leftTable = TintedTable().apply {
            setBackground("outlined_button_dark_up_10")
        }
        rightTable = TintedTable().apply {
            setBackground("outlined_button_dark_up_10")
        }

        // The box starts from InGameTipManager.showTips, but the showTips field stays false until
        // the box is toggled or a slot is selected.
        showTipsCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("show_tips")).apply {
            boxChecked = InGameTipManager.showTips
            addListener(object : InputListener() {

                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // The box state is flipped by hand and copied into showTips so the two stay in
                    // step. Only the next loadAndContinue call sees it.
                    boxChecked = !boxChecked
                    showTips = boxChecked
                    return true
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(
                        this@apply,
                        I18NManager.getBundle("show_tips"),
                        null,
                        I18NManager.getBundle("show_tips_desc"),
                        200f,
                        TooltipManager.EPosition.Right
                    )
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
        }


        skipIntroCheckBox = ControllerCheckBox(" " + I18NManager.getBundle("skip_intro")).apply {
            // With no settings object loaded, the box starts unchecked.
            boxChecked = Settings.setting?.skipIntro ?: false
            addListener(object : InputListener() {

                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    boxChecked = !boxChecked
                    // The safe call skips the assignment when Settings.setting is null, but
                    // writeSetting is still called.
                    Settings.setting?.skipIntro = boxChecked
                    Settings.writeSetting()
                    return true
                }


                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {

                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
        }

        setTintBackground(true)

        startButton = TextButton(I18NManager.getBundle("menu_start"), Global.assets.uiSkin, "text_large").apply {
            // Label touches are disabled so presses land on the button and reach onTouchDown.
            label.touchable = Touchable.disabled
            onTouchDown {
                if(saveIndex < 0) {
                    MessageManager.showBigMessage(I18NManager.getBundle("msg_select_a_data_first"))
                } else {
                    // getOrNull guards against an index past the list. A non-null env means
                    // update() found a save for this slot.
                    saveButtons.getOrNull(saveIndex)?.let {
                        if(it.env != null) {
                            // Cancelling touch focus first stops any stage listener from still
                            // tracking this touch while the session loads.
                            Global.ui_stage.cancelTouchFocus()
                            GameSessionManager.loadAndContinue(saveIndex, showTips)
                        } else {
                            // For an empty slot, the mode window receives the slot index and menu
                            // screen before it opens, and starts the new game from there.
                            Windows.gameModeSelectWindow.saveIndex = saveIndex
                            Windows.gameModeSelectWindow.menuScreen = menuScreen
                            Windows.gameModeSelectWindow.open()
                        }
                    }
                }
                true
            }
        }

        deleteButton = TextButton(I18NManager.getBundle("delete"), Global.assets.uiSkin, "text_middle").apply {
            label.touchable = Touchable.disabled

            // Marks the button's first HotKeyActor child, if there is one, as long-press so it
            // shows hold progress.
            val actorToUpdate = this.children.filterIsInstance<HotKeyActor>().firstOrNull().apply {
                this?.longPress = true
            }
            // The hold time needed before the delete confirmation appears.
            val holdDurationMillis = 800L

            addListener( object : InputListener() {

                // buttonPressed is polled by the hold coroutine every 25 ms and is cleared on
                // release or exit. soundPlayed keeps the hover sound to once per enter/exit pair.
                private var buttonPressed = false
                private var soundPlayed = false

                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    if(!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    // Dragging off the button clears buttonPressed, which cancels a hold in
                    // progress.
                    buttonPressed = false
                    soundPlayed = false
                }

                override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                    buttonPressed = false
                    super.touchUp(event, x, y, pointer, button)
                }

                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    // In info mode the touch is consumed with no action.
                    if(Global.infoMode) return true

                    if(this@apply is Button) {
                        // A disabled button swallows the touch without deleting.
                        if(this@apply.isDisabled) return true
                    }

                    // Only an explicit false takes this instant path. A null setting or null
                    // settings object compares unequal to false and falls through to the hold
                    // path.
                    if(Settings.setting?.longPress == false) {
                        SoundManager.playSound("button_click2.wav")
                        if(saveIndex < 0) {
                            MessageManager.showBigMessage(I18NManager.getBundle("msg_select_a_data_first"))
                        } else {
                            if(SaveManager.saveExists(saveIndex)) {

                                Windows.confirmWindow.setAndOpenWindow(
                                    null,
                                    I18NManager.getBundle("msg_really_want_to_delete"),
                                    {
                                        // saveIndex is read when the confirmation runs, not when
                                        // the button was pressed. update() then reloads all slots
                                        // and clears the selection.
                                        SaveManager.deleteSaveFile(saveIndex)
                                        update()
                                    }
                                )
                            } else {
                                MessageManager.showBigMessage(I18NManager.getBundle("msg_empty_slot"))
                            }
                        }
                        return true
                    }

                    // The hold path checks the selection and the slot before any timer starts, so
                    // an empty slot never shows progress.
                    if(saveIndex < 0) {
                        MessageManager.showBigMessage(I18NManager.getBundle("msg_select_a_data_first"))
                        return true
                    } else {
                        if(!SaveManager.saveExists(saveIndex)) {
                            MessageManager.showBigMessage(I18NManager.getBundle("msg_empty_slot"))
                            return true
                        }
                    }

                    // Set before the coroutine launches so its first check does not see a stale
                    // false.
                    buttonPressed = true

                    val actorToUpdate = this@apply.children.filterIsInstance<HotKeyActor>().firstOrNull()
                    var elapsedTime = 0L
                    val startTime = System.currentTimeMillis()
                    var cancelled = false

                    // Fill the hotkey progress while the button is held; releasing early cancels the delete
                    KtxAsync.launch(handler) {
                        // Progress is elapsed time over 800 ms. For example, after 400 ms it is
                        // 0.5, and the loop exits once the elapsed time reaches 800.
                        if(elapsedTime < holdDurationMillis) {
                            delay(25)
                            while (true) {
                                // A release, an exit or the button becoming unclickable resets the
                                // bar and marks the hold cancelled.
                                if (!this@apply.isClickable() || !buttonPressed) {
                                    cancelled = true
                                    actorToUpdate?.progress = 0f
                                    break
                                }
                                elapsedTime = System.currentTimeMillis() - startTime
                                actorToUpdate?.progress = elapsedTime.toFloat() / holdDurationMillis
                                if (elapsedTime >= holdDurationMillis) {
                                    break
                                }
                                delay(25)
                            }
                        }
                        // Only a completed hold resets the bar, plays the sound and opens the same
                        // confirmation as the instant path.
                        if(!cancelled) {
                            actorToUpdate?.progress = 0f

                            SoundManager.playSound("button_click2.wav")
                            Windows.confirmWindow.setAndOpenWindow(
                                null,
                                I18NManager.getBundle("msg_really_want_to_delete"),
                                {
                                    SaveManager.deleteSaveFile(saveIndex)
                                    update()
                                }
                            )
                        }
                    }

                    return true
                }

            }
            )
        }
        saveIndex = -1
        // The list@ label lets each slot's listener reach the whole list to clear the other slots'
        // highlight.
        saveButtons = ArrayList<SaveButton>().apply list@{
            for(i in 0 until NSave) {
                add(
                    SaveButton().apply {
                        addListener(object : InputListener() {
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                SoundManager.playSound("button_click.wav")
                            }
                            override fun touchDown(
                                event: InputEvent,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                button: Int
                            ): Boolean {
                                // Selection is exclusive: every slot is unhighlighted, then this
                                // one is highlighted. The captured loop index i becomes saveIndex.
                                this@list.forEach { it.buttonClicked = false }
                                this@apply.buttonClicked = true
                                saveIndex = i
                                // Rebuilds the details panel for the newly selected slot.
                                setSaveInfo()
                                SoundManager.playSound("button_click2.wav")
                                return true
                            }
                        })
                    }
                )
            }
        }

        nameLabel.setText(I18NManager.getBundle("file_select"))

        val mainTable = Table()

        // An empty 30-pixel row spaces the panels below the title.
        table.add()
            .height(30f)
            .row()

        table.add(mainTable)
            .width(620f)
            .growY()
            .row()


        mainTable.add(leftTable)
            .width(240f)
            .pad(10f)
            .growY()
        mainTable.add(rightTable)
            .width(320f)
            .pad(10f)
            .growY()
            .row()

        val bottomTable = Table()
        table.add(bottomTable).growX()

        saveButtons.forEach {
            // Each slot is a 30-pixel-high full-width row with 10 pixels of spacing.
            leftTable.add(it).growX().height(30f).space(10f).padLeft(10f).padRight(10f).row()
        }


        val checkTable = Table()
        bottomTable.add(startButton).size(220f, 36f).left()
        bottomTable.add(checkTable).width(320f).padRight(5f).padLeft(10f).right()

        // An empty 120-pixel cell pushes the check boxes and delete button to the right of the
        // bottom row.
        checkTable.add().width(120f)
        checkTable.add(showTipsCheckBox).pad(5f)
        checkTable.add(skipIntroCheckBox).pad(5f)
        checkTable.add(deleteButton).size(80f, 32f).pad(5f)

        // Must run after every lateinit field above is assigned, because update() and setSaveInfo
        // use saveButtons, showTipsCheckBox and rightTable.
        update()

        // MENU_PROCEED triggers Start, and MENU_DELETE is bound as a long-press hotkey to the
        // delete button.
        enrollHotKey(GameInput.MENU_PROCEED, startButton)
        enrollLongPressHotKey(GameInput.MENU_DELETE, deleteButton)
    }

    /**
     * A slot row whose only content is a table with one left-aligned label. Setting env rewrites
     * the label text.
     */
    class SaveButton : Button(Global.assets.uiSkin, "outline") {
        /**
         * The one-based number shown in the label, set by update() before env.
         */
        var index: Int = -1
        val label: Label = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Color.WHITE)).apply {
            setAlignment(Align.left)
            touchable = Touchable.disabled
        }

        var table: Table = Table()

        /**
         * The setter reads index, so index must be set first. For example, with index 2 a save
         * shows "2   <mode> <difficulty> / <elapsed time>", and null shows "2   " followed by the
         * empty-save text.
         */
        var env: Environment? = null
            set(value) {
                field = value
                if(field != null) {
                    table.clear()
                    table.add(label).pad(15f).left()
                    table.add().growX().left()
                    label.setText(
                        "" + index + "   " + value!!.gameMode.getName() + " " + value!!.gameDifficulty.getName() + " / " + value!!.getElapsedTimeString()
                    )
                } else {
                    table.clear()
                    table.add(label).pad(15f).left()
                    table.add().growX().left()
                    label.setText("" + index + "   " + I18NManager.getBundle("empty_save"))
                }
            }
        var hasSave = false


        init {
            // Removes the skin's default children so the custom table is the button's sole
            // content.
            clearChildren()
            add(table).grow()
        }

        /**
         * While true, the pressed drawable is shown, so the selected slot stays visibly down after
         * the touch ends.
         */
        var buttonClicked = false

        override fun getBackgroundDrawable(): Drawable {
            if(buttonClicked) return style.down
            return super.getBackgroundDrawable()
        }
    }

    /**
     * Rebuilds the right panel in one of three ways: out of range shows "...", a loaded save shows
     * its details and party, and an empty slot shows its number with the empty text.
     */
    fun setSaveInfo() {
        val env = saveButtons.getOrNull(saveIndex)?.env

        rightTable.clearChildren()
        val iconLabel = Label("", Label.LabelStyle(Global.assets.largeFont, Color.WHITE))
        val infoTable = Table()
        rightTable.add(infoTable).pad(5f).padLeft(15f).grow()
        // After update() sets saveIndex to -1 this branch runs, and it leaves the show-tips box as
        // update() set it.
        if(saveIndex < 0 || saveIndex >= NSave) {
            infoTable.add(iconLabel).center().pad(10f)

            iconLabel.setText("...")
        } else if(env != null) {
            val partyTable = Table()
            infoTable.add(iconLabel).center().padBottom(5f).row()
            val data = Table()

            val gameSetLabel = Label(I18NManager.getBundle("difficulty") + " : " + env.gameDifficulty.getName(), Label.LabelStyle(Global.assets.font, Color.WHITE))
            val playTimeLabel = Label(I18NManager.getBundle("play_time") + " : " + env.getElapsedTimeString(), Label.LabelStyle(Global.assets.font, Color.WHITE))
            val areaDifficulty = env.currentDungeonDifficulty

            // In town, the Town biome is shown instead of the dungeon type. A null type gives an
            // empty name before the level.
            val areaType = if(env.metaState == Environment.EMetaState.Town) World.EDungeonBiomeType.Town else env.dungeonType

            val areaNameLabel = Label( (areaType?.getName() ?: "") + " " + I18NManager.getBundle("lvl") + " " + areaDifficulty, Label.LabelStyle(Global.assets.font, Color.WHITE))
            val partyLabel = Label(I18NManager.getBundle("members") + " ", Label.LabelStyle(Global.assets.font, Color.WHITE))


            infoTable.add(data).grow()
            data.add(gameSetLabel).expandX().left().pad(2f).row()
            data.add(playTimeLabel).expandX().left().pad(2f).row()
            data.add(areaNameLabel).expandX().left().pad(2f).row()

            data.add().height(10f).row()

            data.add(partyTable).growX()

            // The header is one-based plus the party leader's name. For example, saveIndex 0 with
            // leader Ann gives "1   Ann".
            iconLabel.setText("" + (saveIndex + 1) + "   " + (env.playerParty?.leader?.unitName ?: ""))
            var chardata = Table()
            partyTable.add(chardata).padTop(2f).padBottom(2f).growX()


            var n = 0
            val members = env.playerParty?.members
            if(members != null) {
                // Show at most 10 non-summoned members, 5 per row
                for(i in 0 until members.size) {
                    val unit = members.get(i) as UnitModel
                    // Summons are skipped and do not count toward the row or total limit.
                    if(unit.summonedType == ESummonType.Summon) continue
                    val panel = CharPanel()
                    panel.unit = unit
                    panel.touchable = Touchable.disabled
                    chardata.add(panel).size(30f, 30f).pad(6f).padTop(8f).padBottom(8f)

                    n ++
                    if(n % 5 == 0) {
                        // After every fifth counted member, a 4-pixel spacer and a fresh row table
                        // are added. For example, seven members give rows of 5 and 2.
                        partyTable.row()
                        chardata = Table()
                        partyTable.add().height(4f).row()
                        partyTable.add(chardata).growX()
                    }
                    if(n >= 10) break
                }
            }

            data.row()

            // Selecting a Dungeon save adopts its tip setting and shows the box. Other modes force
            // tips off and hide the box, overriding any earlier toggle.
            if(env.gameMode == Environment.EGameMode.Dungeon) {
                showTips = env.showTips
                showTipsCheckBox.boxChecked = env.showTips
                showTipsCheckBox.isVisible = true
            } else {
                showTips = false
                showTipsCheckBox.boxChecked = false
                showTipsCheckBox.isVisible = false
            }


            data.add().growY()
        } else {
            infoTable.add(iconLabel).center().pad(10f)

            showTipsCheckBox.boxChecked = false
            showTipsCheckBox.isVisible = false

            iconLabel.setText("" + (saveIndex + 1) + "   " + I18NManager.getBundle("empty_save"))
        }
    }

    /**
     * Reloads every slot from disk, drops the selection and resets the details panel.
     */
    override fun update() {
        saveIndex = -1

        saveButtons.forEach { it.buttonClicked = false }

        // Each slot first tries env<i>.sav. If that fails, it falls back to dungeon<i>.sav, shows
        // a notice and rewrites env<i>.sav from it, so the next refresh loads directly.
        saveButtons.forEachIndexed { index, it ->
            var env = SaveManager.loadEnv("env${index}.sav", false)

            // Set before env because the env setter builds the label from index.
            it.index = index + 1

            if(env != null) {
                it.hasSave = true
                it.env = env
            } else {
                env = SaveManager.loadEnvFromGame("dungeon$index.sav")
                if(env != null) {
                    MessageManager.showBigMessage("Corrupted temporary save, Reverted to backup.")
                    it.hasSave = true
                    SaveManager.saveEnv(env, "env${index}.sav")
                    it.env = env
                } else {
                    it.hasSave = false
                    it.env = null
                }
            }
        }

        // The "..." branch of setSaveInfo never touches the box, so it is hidden here.
        showTipsCheckBox.isVisible = false

        setSaveInfo()
    }

    /**
     * Refreshes the unit info window whenever this window closes.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }

    /**
     * Controller focus runs through the slots, Start, Delete and then the two boxes. The
     * first-focus call needs at least one slot.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        saveButtons.forEach { addFocusableActor(it) }
        addFocusableActor(startButton)
        addFocusableActor(deleteButton)
        addFocusableActor(showTipsCheckBox)
        addFocusableActor(skipIntroCheckBox)

        setFirstFocuseActor(saveButtons.get(0))
    }

    /**
     * A small portrait of one party member. It draws a frame, the unit's view units facing DL and
     * its level text.
     */
    class CharPanel : Table() {
        var elapsedTime = 0f

        /**
         * The !! calls throw at construction if these view units are not registered.
         */
        var hp_region = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
        val death_door_region = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
        var ally_hp_color = Color(0f, 0.7f, 0.0f, 1f)
        var hpPositionX = 3f
        var hpPositionY = 2f
        /**
         * The portrait view unit that draw() renders the unit's parts through.
         */
        var vu: ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"]
        var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)

        init {
            touchable = Touchable.enabled
        }

        var nameToDisplay: String = "WTF"
        var classToDisplay: String = "TF"


        var indexLabel = Label("", Global.assets.uiSkin)

        override fun act(delta: Float) {
            super.act(delta)

            // Accumulates the global frame delta rather than the delta argument.
            elapsedTime += Gdx.graphics.deltaTime
        }

        var nameLabel = Label("", Global.assets.uiSkin)
        var classLabel = Label("", Global.assets.uiSkin)


        var selectedRegion: TextureRegion? = Global.assets.getRegion("potrait_frame_bdry", "ui.atlas")
        var normalRegion: TextureRegion? = Global.assets.getRegion("potrait_frame", "ui.atlas")

        var viewUnits: Array<ViewUnit?>? = null

        /**
         * Setting a unit clears viewUnits and computes the display strings. The name comes from
         * unitName, otherwise the localized class name, otherwise the race name. The level text
         * comes from the LVL stat, so level 3 gives "Lvl 3".
         */
        var unit: UnitModel? = null
            set(value) {
                field = value

                viewUnits = null

                if (value != null) {
                    indexLabel.setText("" + 0)
                    nameToDisplay = (value.unitName ?: (if(value.className != null) I18NManager.getObjName(value.className) else I18NManager.getObjName(value.raceName))).toString()
                    classToDisplay = "Lvl " + value.get(EStat.LVL)
                    field = value

                    // A unit without a view gets onRoom cleared and perks nulled before Global.vc
                    // creates one. This changes the loaded model itself.
                    if (field!!.view == null) {
                        field!!.onRoom = false
                        field!!.perks = null
                        Global.vc.createView(field!!)
                    }
                    // Only a UnitView provides view units. Any other view leaves viewUnits null.
                    viewUnits =
                        (if (field!!.view is UnitView) (field!!.view as UnitView).viewUnits else null)
                }
            }

        /**
         * The batch colour is reset to white before and after drawing so the portrait neither
         * inherits nor leaks a tint.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {
            batch.setColor(Color.WHITE)

            super.draw(batch, parentAlpha)

            // The frame region is drawn at its natural size from the panel's corner.
            batch.draw(normalRegion, x, y)

            val myUnit = unit
            val myFont = Global.assets.font

            if (myUnit != null) {
                myFont.setColor(Color.WHITE)
                // Draws the portrait centred horizontally and 11 pixels up, using the unit's view
                // units and, for a UnitView, its colours.
                vu?.draw(
                    batch,
                    0f,
                    Dir.DL,
                    0,
                    x + width / 2,
                    y + 11,
                    0f,
                    viewUnits,
                    if (myUnit.view is UnitView) (myUnit.view as UnitView).colors else null
                )

                // The level text is drawn 3 pixels in from the panel's left edge.
                myFont.draw(batch, classToDisplay, x + 3, y)
                myFont.setColor(Color.WHITE)
            }
            batch.setColor(Color.WHITE)
        }
    }
}
