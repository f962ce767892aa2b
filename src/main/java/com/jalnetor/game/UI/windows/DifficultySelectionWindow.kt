/*
 * Window where the player picks a difficulty tier and torment level for a game mode, pushes that
 * choice into `Global.mc`, saves or loads it per mode, and goes on to party selection. Arrow
 * presses change `difficulty` and `tormentLevel`, then call updateCheckBoxes, updateDifficulty and
 * update in that order. That rebuilds the bottom button rows and resets the tips flag, writes the
 * choice into `Global.mc`, and refreshes visibility and the info panel from
 * `Global.mc.diffiSetting`. The layout is built once in `init`, and later changes only clear and
 * refill sub-tables.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.InfoButton
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TooltipManager.EPosition
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Environment.EDifficulty
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.save.SaveManager

class DifficultySelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center, null, true) {

    /**
     * Setting the mode re-applies the current tier to `Global.mc` for that mode; it does not call
     * update, so labels and the info panel refresh only on a later update call.
     */
    var gameMode = Environment.EGameMode.Dungeon
        set(value) {
            field = value
            updateDifficulty()
        }

    /**
     * Plain field with no setter, so a change has no effect until updateDifficulty and updateInfo
     * run. The torment buttons keep it between 0 and the highest unlocked level, and every tier
     * change resets it to 0.
     */
    var tormentLevel: Int = 0

    /**
     * The setter only swaps the image: Veteran uses the standard image, and Torment and Custom
     * share the torment image. The tier label is set later by updateInfo.
     */
    var difficulty = EDifficulty.Casual
        set(value) {
            field = value
            when (field) {
                EDifficulty.Casual -> difficultyImage.setDrawable(TextureRegionDrawable(casualImage))
                EDifficulty.Veteran -> difficultyImage.setDrawable(TextureRegionDrawable(standardImage))
                EDifficulty.Torment, EDifficulty.Custom -> difficultyImage.setDrawable(TextureRegionDrawable(tormentImage))
            }
        }

    /**
     * Refilled by updateInfo from the current setting, and read by addFocusableActors to register
     * clickable entries, so it must be refilled before that call.
     */
    var difficultyInfoLabels = ArrayList<WidgetGroup>()

    /**
     * Holds either the description label or the torment selector, depending on the tier;
     * updateInfo swaps its content.
     */
    var difficultyOuterTable = Table()
    lateinit var difficultyLabel: Label
    lateinit var tormentLabel: Label
    lateinit var leftTable: TintedTable
    lateinit var rightTable: TintedTable
    lateinit var difficultyInfoTable: Table
    lateinit var difficultyInfoLabel: Label
    lateinit var difficultyInfoPane: MyControllerScrollPane
    lateinit var customizeButton: TextButton

    lateinit var saveDifficultyButton: UnitButton
    lateinit var saveDifficultyInfoButton: InfoButton
    /**
     * Recomputed on each access from the current mode, so each mode has its own save file, e.g.
     * Dungeon gives "diff_Dungeon.sav".
     */
    val diffName: String
        get() = "diff_" + gameMode.name + ".sav"

    lateinit var loadDifficultyButton: UnitButton
    lateinit var loadDifficultyInfoButton: InfoButton


    lateinit var gameModifierButton: TextButton

    lateinit var prevButton: UnitButton

    lateinit var nextButton: UnitButton

    lateinit var prevTormentButton: UnitButton

    lateinit var nextTormentButton: UnitButton

    lateinit var tormentTable: Table

    val casualImage = Global.assets.getUIImage("casual_image")
    val standardImage = Global.assets.getUIImage("standard_image")
    val tormentImage = Global.assets.getUIImage("torment_image")

    val difficultyImage = Image(casualImage)

    var bottomRightButtonTable = Table()
    val buttonTable = Table()
    val saveButtonTable = Table()

    /**
     * Top row holding the show-tips checkbox; updateCheckBoxes clears and refills it.
     */
    val buttonTable3 = Table()

    val startButton: TextButton

    /**
     * updateCheckBoxes overwrites this on every tier change and every opening (true only for
     * Casual), and update copies it into `Global.mc.env`.
     */
    var showTips = false
    lateinit var showTipsCheckBox: ControllerCheckBox

    lateinit var showTipsInfoButton: InfoButton

    init {
        difficultyLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE)
        difficultyLabel.setText(difficulty.getName())

        tormentLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE)
        tormentLabel.setText(tormentLevel.toString())
        tormentLabel.setAlignment(Align.center)

        leftTable = TintedTable()
        leftTable.background = Global.assets.innerFrameBackground

        rightTable = TintedTable()
        rightTable.background = Global.assets.innerFrameBackground


        difficultyInfoTable = Table()


        difficultyInfoLabel = Label("", Global.assets.uiSkin)
        difficultyInfoLabel.setWrap(true)

        difficultyInfoPane = createScrollPane(difficultyInfoTable, "no-background", false)
        difficultyInfoPane.setScrollingDisabled(true, false)

        // Shown only for the Custom tier; it opens the custom-difficulty window on the current
        // shared setting object.
        customizeButton = TextButton(bundle("customize"), Global.assets.uiSkin, "text_large")
        // Makes the button, not its label, the hit target for touches.
        customizeButton.label.touchable = Touchable.disabled
        customizeButton.onTouchDown {
            Windows.customDifficultyWindow.setDifficultySetting(Global.mc.diffiSetting)
            Windows.customDifficultyWindow.open()
            true
        }

        saveDifficultyButton = UnitButton("button_save", "small", GameInput.NONE)
        saveDifficultyButton.onTouchDown {
            // Nothing happens without local storage. On a touch-only HUD a confirmation always
            // appears, with an overwrite warning added when the file exists; elsewhere
            // confirmation is asked only when overwriting, otherwise the save runs at once.
            if( Gdx.files.isLocalStorageAvailable) {

                if (Global.isTouchOnlyHUD()) {
                    Windows.confirmWindow.setAndOpenWindow(bundle("save_difficulty"), bundle(
                        "save_difficulty_desc") + if (SaveManager.fileExistsInSaveFolder(diffName)) "\n\n" + bundle(
                        "save_difficulty_confirm_desc"
                    ) else "", this::saveDifficulty,null,true)
                }
                else if(SaveManager.fileExistsInSaveFolder(diffName)){
                    Windows.confirmWindow.setAndOpenWindow(null, bundle("save_difficulty_confirm_desc"), this::saveDifficulty,null,true)

                }

                    else{
                    saveDifficulty()
                }

            }
            true
        }
        saveDifficultyButton.addTooltip(bundle("save_difficulty"), null, bundle("save_difficulty_desc"), 180f, EPosition.Upper)

        saveDifficultyInfoButton = InfoButton(bundle("save_difficulty"),bundle("save_difficulty_desc"))

        loadDifficultyButton = UnitButton("button_load", "small", GameInput.NONE)
        // Only the touch-only HUD asks for confirmation; the storage check happens inside
        // loadDifficulty.
        loadDifficultyButton.onTouchDown {


            if (Global.isTouchOnlyHUD()) {
                Windows.confirmWindow.setAndOpenWindow(bundle("load_difficulty"), bundle(
                    "load_difficulty_desc"), this::loadDifficulty,null,true)
            }
            else {
                loadDifficulty()
            }

            true
        }
        loadDifficultyButton.addTooltip(bundle("load_difficulty"), null, bundle("load_difficulty_desc"), 180f, EPosition.Upper)

        loadDifficultyInfoButton = InfoButton( bundle("load_difficulty"), bundle("load_difficulty_desc"))

        gameModifierButton = TextButton(bundle("game_modifier"), Global.assets.uiSkin, "text_large")
        gameModifierButton.label.touchable = Touchable.disabled
        gameModifierButton.onTouchDown {
            // Hands the shared setting to the modifier window and passes updateInfo to open, so
            // the info panel can be rebuilt from the modified setting.
            Windows.gameModifierWindow.difficultySetting = Global.mc.diffiSetting
            Windows.gameModifierWindow.open { updateInfo() }
            true
        }


        prevButton = UnitButton("button_arrow_left", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)

        // Steps down one tier (Custom to Torment to Veteran to Casual) and resets torment to 0. At
        // Casual nothing changes, but the three refresh calls still run.
        prevButton.onTouchDown {
            when (difficulty) {
                EDifficulty.Casual -> {}
                EDifficulty.Veteran -> {
                    difficulty = EDifficulty.Casual
                    tormentLevel = 0
                }
                EDifficulty.Torment -> {
                    difficulty = EDifficulty.Veteran
                    tormentLevel = 0
                }
                EDifficulty.Custom -> {
                    difficulty = EDifficulty.Torment
                    tormentLevel = 0
                }
            }

            // Order matters: updateCheckBoxes resets showTips before update pushes it to env, and
            // updateDifficulty rebuilds the setting before updateInfo reads it.
            updateCheckBoxes()
            updateDifficulty()
            update()
            true
        }

        nextButton = UnitButton("button_arrow_right", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        // Steps up one tier; Torment goes on to Custom only when "CustomDifficulty" is unlocked,
        // and a null profile counts as locked. At Custom only the torment level is reset.
        nextButton.onTouchDown {

            when (difficulty) {
                EDifficulty.Casual -> {
                    difficulty = EDifficulty.Veteran
                    tormentLevel = 0
                }
                EDifficulty.Veteran -> {
                    difficulty = EDifficulty.Torment
                    tormentLevel = 0
                }
                EDifficulty.Torment -> {
                    if( Global.mpm?.isUnlocked("CustomDifficulty") == true) {

                        difficulty = EDifficulty.Custom
                        tormentLevel = 0
                    }
                }
                EDifficulty.Custom -> tormentLevel = 0
            }


            updateCheckBoxes()
            updateDifficulty()
            update()
            true
        }

        prevTormentButton = UnitButton("button_arrow_left", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)

        // Floor is 0; the refresh calls run only when the level actually changes.
        prevTormentButton.onTouchDown {
            if (tormentLevel > 0) {
                tormentLevel--
                updateCheckBoxes()
                updateDifficulty()
                update()
            }
            true
        }

        nextTormentButton = UnitButton("button_arrow_right", "transparent", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        nextTormentButton.onTouchDown {

            // The ceiling is the highest unlocked torment level, or 0 when there is no profile.
            // For example, with 3 unlocked the level moves through 0, 1, 2, 3.
            if (tormentLevel < (Global.mpm?.getMaxTormentLevelUnlocked() ?: 0)) {
                tormentLevel++
                updateCheckBoxes()
                updateDifficulty()
                update()
            }
            true
        }


        // Arrow-label-arrow selector that updateInfo shows only for the Torment tier.
        tormentTable = Table()
        tormentTable.add(prevTormentButton).space(5f).size(24f)
        tormentTable.add(tormentLabel).space(5f).width(30f)
        tormentTable.add(nextTormentButton).space(5f).size(24f)

        startButton = TextButton(I18NManager.getBundle("start_button"), Global.assets.uiSkin, "text_large")
        startButton.label.touchable = Touchable.disabled
        startButton.onTouchDown {
            if (gameMode == EGameMode.Dungeon) {
                // In Dungeon mode, a player with no soul score (or no profile) whose active
                // difficulty includes Corruption or AllyCorpseVanish first sees a warning;
                // confirming it opens party selection. Other modes go straight there.
                if ((Global.mpm?.totalSoulScore ?: 0) <= 0 && (Difficulty.has(EDifficultyElt.Corruption) || Difficulty.has(EDifficultyElt.AllyCorpseVanish))) {
                    Windows.confirmWindow.setAndOpenWindow(
                        null,
                        bundle("novice_corruption_allow_corpse_vanish_warning"),
                        this::openPartySelectionWindow
                    )
                } else {
                    openPartySelectionWindow()
                }
            } else {
                openPartySelectionWindow()
            }


            true
        }


        // Initial value; the updateCheckBoxes call at the end of init sets it again from the
        // starting Casual tier, which also gives true.
        showTips = true

        showTipsCheckBox = ControllerCheckBox( " " + I18NManager.getBundle("show_tips"))
        showTipsCheckBox.boxChecked = showTips
        showTipsCheckBox.addListener(object : InputListener() {
            override fun touchDown(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                // The listener flips the box itself, then calls update so the new value reaches
                // env.showTips. The choice lasts only until the next tier change or opening, when
                // updateCheckBoxes resets it.
                showTipsCheckBox.boxChecked = !showTipsCheckBox.boxChecked
                showTips = showTipsCheckBox.boxChecked
                update()
                Global.ui_stage.setFocusedActor(showTipsCheckBox)
                TooltipManager.releaseTooltip()
                return true
            }

            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                // Hover tooltip below the checkbox; touchDown and exit release it.
                TooltipManager.setTooltip(
                    showTipsCheckBox, I18NManager.getBundle("show_tips"), null, I18NManager.getBundle("show_tips_desc"), 200f,
                    EPosition.Down
                )

            }

            override fun exit(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
                TooltipManager.releaseTooltip()
            }
        })

        showTipsInfoButton = InfoButton( bundle("show_tips"), bundle("show_tips_desc"))

        enrollHotKey(GameInput.MENU_INFO, showTipsCheckBox,HotKeyActor.EKeyPosition.TOP_LEFT_OUT)

        // The title label comes from the base window.
        nameLabel.setText(I18NManager.getBundle("difficulty"))


        buttonTable.add(startButton).size(180f, 36f).space(2f)

        saveButtonTable.add(saveDifficultyButton).size(32f).space(4f)
        // Info buttons are added next to save and load only on a touch-only HUD; elsewhere the
        // buttons' hover tooltips carry the same text.
        if (Global.isTouchOnlyHUD())
            saveButtonTable.add(saveDifficultyInfoButton).width(16f).spaceRight(4f)
        saveButtonTable.add(loadDifficultyButton).size(32f).space(4f)
        if (Global.isTouchOnlyHUD())
            saveButtonTable.add(loadDifficultyInfoButton).width(16f).spaceRight(4f)

        // The grid has three rows: the top row with the checkbox; the left panel (220 wide) beside
        // the right info pane (360 wide); then the start button under the left panel and the
        // modifier/customize plus save/load row under the right one.
        val leftBottomTable = Table()

        table.add(buttonTable3).height(38f).expandX().padLeft(20f).left().row()
        table.add(leftBottomTable).width(620f).growY().row()
        leftBottomTable.add(leftTable).width(220f).space(5f).growY()
        leftBottomTable.add(rightTable).width(360f).space(5f).growY().row()
        rightTable.add(difficultyInfoPane).grow()


        val leftTable2 = Table()
        val leftTableMiddle = Table()

        // The arrows sit bottom-aligned on either side of the tier image, with the tier label and
        // the description or torment selector spanning all three columns below.
        leftTable2.add(prevButton).size(32f).expand().bottom()
        leftTable2.add(difficultyImage).size(100f)
        leftTable2.add(nextButton).size(32f).expand().bottom().row()
        leftTable2.add(leftTableMiddle).colspan(3).width(180f)

        leftTableMiddle.add(difficultyLabel).space(5f).row()
        leftTableMiddle.add(difficultyOuterTable).space(5f).height( 50f).growX().top().row()

        difficultyOuterTable.add(difficultyInfoLabel).grow()

        leftTable.add(leftTable2).grow().colspan(2).row()

        leftBottomTable.add(buttonTable)
        // Left empty here; updateCheckBoxes at the end of init fills it.
        buttonTable3.clear()
        leftBottomTable.add(bottomRightButtonTable).growX().padRight(20f)

        enrollHotKey(GameInput.MENU_PREV, prevButton,HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        enrollHotKey(GameInput.MENU_NEXT, nextButton,HotKeyActor.EKeyPosition.BOTTOM_RIGHT_OUT)
        enrollHotKey(GameInput.MENU_PREV_CHAR, prevTormentButton,HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        enrollHotKey(GameInput.MENU_NEXT_CHAR, nextTormentButton,HotKeyActor.EKeyPosition.BOTTOM_RIGHT_OUT)

        enrollHotKey(GameInput.MENU_PROCEED, startButton)

        // Builds the bottom-right buttons and the checkbox row for the starting Casual tier.
        updateCheckBoxes()
    }

    /**
     * Copies the shown tier and torment level into the shared setting and writes it under the
     * current mode's file name; it does nothing when there is no setting.
     */
    fun saveDifficulty() {
        val diffiSetting = Global.mc.diffiSetting
        if (diffiSetting != null) {
            diffiSetting.difficulty = difficulty
            diffiSetting.tormentLevel = tormentLevel
            SaveManager.saveDifficultySetting(diffiSetting, diffName)
        }
    }


    fun loadDifficulty(){


        // Does nothing without local storage or when no setting could be loaded. The loaded object
        // replaces the shared setting, and null fields fall back to Casual and 0.
        if( Gdx.files.isLocalStorageAvailable){
            val diffSetting = SaveManager.loadDifficultySetting(diffName,true)

            if( diffSetting != null) {
                Global.mc.diffiSetting = diffSetting

                difficulty = diffSetting.difficulty ?: EDifficulty.Casual
                tormentLevel = diffSetting.tormentLevel ?: 0

                // Also resets showTips to the loaded tier's default.
                updateCheckBoxes()
                // Only the env follows the loaded choice. updateDifficulty would rebuild the
                // loaded setting from the presets.
                Global.mc.env.gameDifficulty = difficulty
                Global.mc.env.tormentLevel = tormentLevel
                update()
            }
        }



    }

    /**
     * Passes the mode and the tier text already shown in this window, prefixed with the localized
     * "difficulty" word.
     */
    fun openPartySelectionWindow() {
        Windows.partySelectionWindow.gameMode = gameMode
        Windows.partySelectionWindow.difficultyLabel.setText(I18NManager.getBundle("difficulty") + ": " + difficultyLabel.text)
        Windows.partySelectionWindow.open()
    }



    /**
     * Mirrors the stepping limits of the arrows: previous is hidden only at Casual, and next is
     * hidden at Custom, and at Torment while Custom is locked.
     */
    fun setButtonVisiblity() {
        when (difficulty) {
            EDifficulty.Casual -> {
                nextButton.isVisible = true
                prevButton.isVisible = false
            }
            EDifficulty.Veteran -> {
                nextButton.isVisible = true
                prevButton.isVisible = true
            }
            EDifficulty.Torment -> {
                if( Global.mpm?.isUnlocked("CustomDifficulty") == true) {
                    nextButton.isVisible = true
                    prevButton.isVisible = true
                }
                else{
                    nextButton.isVisible = false
                    prevButton.isVisible = true
                }
            }
            EDifficulty.Custom -> {
                nextButton.isVisible = false
                prevButton.isVisible = true
            }
        }
    }

    override fun update() {
        super.update()

        // The tips option exists only in Dungeon mode, and the start button is hidden in Skirmish.
        showTipsCheckBox.isVisible = gameMode == EGameMode.Dungeon
        showTipsInfoButton.isVisible = gameMode == EGameMode.Dungeon

        startButton.isVisible = gameMode != EGameMode.Skirmish

        Global.mc.env.showTips = showTips
        // Arrow visibility is set before updateInfo, which also re-registers the focusable actors.
        setButtonVisiblity()

        updateInfo()
    }

    fun updateDifficulty() {
        // Custom applies the Torment presets at level 0, then marks env as Custom with torment 0.
        // Other tiers pass their own values, e.g. Torment level 2 in Dungeon calls
        // setDifficulty(Dungeon, Torment, 2).
        if (difficulty == EDifficulty.Custom) {
            Global.mc.setDifficulty(gameMode, EDifficulty.Torment, 0)
            Global.mc.env.gameDifficulty = EDifficulty.Custom
            Global.mc.env.tormentLevel = 0
        } else {
            Global.mc.setDifficulty(gameMode, difficulty, tormentLevel)
        }
    }

    fun updateInfo() {
        difficultyLabel.setText(difficulty.getName())

        difficultyInfoLabel.setText(difficulty.desc)
        difficultyInfoLabels.clear()

        difficultyOuterTable.clear()
        // Tiers other than Torment show the description text; Torment shows the selector instead,
        // with its arrows hidden at 0 and at the highest unlocked level.
        if( difficulty != EDifficulty.Torment){
            difficultyOuterTable.add(difficultyInfoLabel).grow()
        }
        else{
            difficultyOuterTable.add(tormentTable).grow()
            tormentLabel.setText(tormentLevel.toString())

            prevTormentButton.isVisible = tormentLevel > 0
            nextTormentButton.isVisible = tormentLevel < (Global.mpm?.getMaxTormentLevelUnlocked() ?: 0)
        }
        // When there is no shared setting the list stays empty and the pane ends up blank.
        Global.mc.diffiSetting?.getDifficultyInfos(difficultyInfoLabels)

        difficultyInfoTable.clear()
        val difficultyInfoTableLeft = Table()
        val difficultyInfoTableRight = Table()
        difficultyInfoTable.clear()
        difficultyInfoTable.add(difficultyInfoTableLeft).grow()

        // More than 10 entries are split into two columns, the left taking the larger half: 11
        // gives 6 left and 5 right. With 10 or fewer, everything goes left and the right column is
        // never added.
        var upperLength = difficultyInfoLabels.size
        upperLength = if (upperLength > 10) {
            (upperLength + 1) / 2
        } else {
            upperLength
        }

        for ((index, group) in difficultyInfoLabels.withIndex()) {
            if (index < upperLength) {
                difficultyInfoTableLeft.add(group).width(160f).padLeft(5f).padRight(5f).row()
            } else {
                difficultyInfoTableRight.add(group).width(160f).padLeft(5f).padRight(5f).row()
            }
        }
        if (difficultyInfoLabels.size > 10) {
            difficultyInfoTable.add(difficultyInfoTableRight).grow().row()
        }
        TooltipManager.releaseTooltip()

        // Runs after the list is refilled so the new clickable entries become focusable.
        addFocusableActors()
    }

    fun updateCheckBoxes() {

        bottomRightButtonTable.clear()
        buttonTable3.clear()

        // Custom shows the customize button; any other tier shows the game-modifier button.
        // MENU_DELETE is bound to whichever is shown, and the save/load group is appended after
        // it.
        if (difficulty == EDifficulty.Custom) {
            bottomRightButtonTable.add(customizeButton).size(200f, 36f).pad(2f).expandX()
            enrollHotKey(GameInput.MENU_DELETE,customizeButton)
        }
        else{
            enrollHotKey(GameInput.MENU_DELETE,gameModifierButton)
            bottomRightButtonTable.add(gameModifierButton).size(200f, 36f).pad(2f).expandX()
        }

        buttonTable3.add(showTipsCheckBox).height(16f).pad(2f).left()
        if (Global.isTouchOnlyHUD())
            buttonTable3.add(showTipsInfoButton).left()

        bottomRightButtonTable.add(saveButtonTable)

        // Tips default to on only for Casual, overwriting any earlier checkbox choice.
        when (difficulty) {
            EDifficulty.Casual -> {
                this.showTips = true
                showTipsCheckBox.boxChecked = showTips
            }
            EDifficulty.Veteran -> {
                this.showTips = false
                showTipsCheckBox.boxChecked = showTips
            }
            EDifficulty.Torment -> {
                this.showTips = false
                showTipsCheckBox.boxChecked = showTips
            }

            EDifficulty.Custom -> {
                this.showTips = false
                showTipsCheckBox.boxChecked = showTips
            }
        }
    }

    override fun open(): Boolean {
        if (super.open()) {
            // Each successful opening rebuilds the button rows and resets showTips to the tier's
            // default.
            updateCheckBoxes()
            return true
        }
        return false
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        addFocusableActor(prevButton)
        addFocusableActor(nextButton)
        addFocusableActor(prevTormentButton)
        addFocusableActor(nextTormentButton)
        addFocusableActor(startButton)
        addFocusableActor(saveDifficultyButton)
        addFocusableActor(loadDifficultyButton)
        addFocusableActor(showTipsCheckBox)
        addFocusableActor(customizeButton)
        addFocusableActor(gameModifierButton)

        if( Global.isTouchOnlyHUD()){
            showTipsInfoButton.addFocusableActor()
            saveDifficultyInfoButton.addFocusableActor()
            loadDifficultyInfoButton.addFocusableActor()
        }

        // Initial focus goes to the start button when visible, then to the modifier button when
        // visible, and otherwise to customize.
        setFirstFocuseActor(if( startButton.isVisible)
            startButton
        else if( gameModifierButton.isVisible)
            gameModifierButton
        else{
            customizeButton
        })

        // Only info entries that react to clicks join focus navigation.
        for (infoGroup in difficultyInfoLabels) {
            if (infoGroup.isClickable()) {
                addFocusableActor(infoGroup)
            }
        }
    }
}
