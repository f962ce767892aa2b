/*
 * A save-slot selection window: it builds a fixed list of slot buttons in a vertical scroll pane,
 * plus a delete-mode toggle, a skip-intro checkbox and, off desktop, cloud backup controls.
 * update() reloads every slot's env from disk, repairing a corrupted env from the slot's game save
 * when it can, and clears the selection. Clicking a slot sets saveIndex and calls start(), which
 * chooses one of several paths: delete, open game-mode selection, show a message, or fade out and
 * load the session. The deleteMode setter keeps the title, the delete button text and the
 * long-press hotkey in step. A nested CharPanel table draws a unit portrait frame with its level
 * text.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.EnvButton
import com.jalnetor.game.UI.InfoButton
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor as utilsAddFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.I18NManager.getBundle
import com.jalnetor.game.managers.I18NManager.getObjName
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class ControllerSaveFileSelectionWindow
    : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {

    // Setting this, even to its current value, recolors and retitles the title label, swaps the
    // delete button text and rebinds the long-press hotkey. While deleting, MENU_CANCEL is bound
    // so a long press backs out; otherwise MENU_DELETE is bound to enter delete mode.
    var deleteMode = false
        set(value) {
            field = value
            if (deleteMode) {
                nameLabel.label.color = Color.RED
                nameLabel.setText(getBundle("delete"))
                deleteButton.setText(bundle("cancel"))
                enrollLongPressHotKey(GameInput.MENU_CANCEL, deleteButton)
            } else {
                nameLabel.label.color = Color.WHITE
                nameLabel.setText(getBundle("file_select"))
                deleteButton.setText(bundle("delete"))
                enrollLongPressHotKey(GameInput.MENU_DELETE, deleteButton)
            }
        }

    var menuScreen: MenuScreen? = null
    // Only the show-tips checkbox's touchDown changes this, and start() passes it to
    // GameSessionManager.loadAndContinue.
    var showTips = false
    var startButtonPressed = false
    var leftTable: TintedTable = TintedTable().also {
        it.setBackground("outlined_button_dark_up_10")
    }
    var saveButtonTable: Table = Table()
    // Number of slot buttons built once in init; slot index i maps to the files env{i}.sav and
    // dungeon{i}.sav. Changing it after construction does not add or remove buttons.
    var NSave = 15
    // Scrolling is disabled on the x axis and enabled on the y axis, so the slot list only scrolls
    // vertically.
    var saveButtonPane: MyControllerScrollPane = createScrollPane(saveButtonTable, "no-background").apply {
        this.setScrollingDisabled(true, false)
    }

    // The checkbox flips itself on touchDown and returns true so the event counts as handled;
    // enter and exit show and release its tooltip.
    var showTipsCheckBox = ControllerCheckBox(" " + getBundle("show_tips")).apply {
        boxChecked = InGameTipManager.showTips
        addListener(object: InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                boxChecked = !boxChecked
                showTips = boxChecked
                return true
            }
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(this@apply, getBundle("show_tips"), null,
                    getBundle("show_tips_desc"),
                    200f, TooltipManager.EPosition.Right)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }

    // The choice is written to settings at once. If Settings.setting is null the safe-call
    // assignment is skipped, but writeSetting() is still called.
    var skipIntroCheckBox = ControllerCheckBox(" " + getBundle("skip_intro")).apply {
        boxChecked = Settings.setting?.skipIntro ?: false
        addListener(object: InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                boxChecked = !boxChecked
                Settings.setting?.skipIntro = boxChecked
                Settings.writeSetting()
                return true
            }
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
    }

    // Disabling touch on the label makes hits fall through to the button itself. Backup runs only
    // after the confirm window's callback fires; with no apiManager, only the message window
    // opens.
    var cloudBackupButton = TextButton(bundle("cloud_backup_button"), Global.assets.uiSkin).apply {
        this.label.touchable = Touchable.disabled

        onTouchDown {
            Windows.confirmWindow.setAndOpenWindow(null, bundle("cloud_backup_confirm_message"), {
                Windows.messageConfirmWindow.open()
                Global.apiManager?.cloudBackupSave()
            })
            true
        }
    }
    var cloudBackupInfoButton = InfoButton(bundle("cloud_backup_button"),
        bundle("cloud_backup_desc"))
    var restoreBackupButton = TextButton(bundle("cloud_restore_button"), Global.assets.uiSkin).apply {
        this.label.touchable = Touchable.disabled
        onTouchDown {
            Windows.confirmWindow.setAndOpenWindow(null, bundle("cloud_restore_confirm_message"), {
                Windows.messageConfirmWindow.open()
                Global.apiManager?.restoreCloudBackup()
            })
            true
        }
    }
    var cloudRestoreInfoButton = InfoButton(bundle("cloud_restore_button"),
        bundle("cloud_restore_desc"))
    // Unlike backup and restore, this check skips the confirm window and calls restoreCloudBackup
    // with true right away.
    var backupCheckButton = TextButton(bundle("cloud_backup_check_button"), Global.assets.uiSkin).apply {
        this.label.touchable = Touchable.disabled
        onTouchDown {
            Windows.messageConfirmWindow.open()
            Global.apiManager?.restoreCloudBackup(true)
            true
        }
    }
    var backupCheckInfoButton = InfoButton(bundle("cloud_backup_check_button"),
        bundle("cloud_backup_check_button_desc"))

    var deleteButton : TextButton
    var saveIndex: Int
    var saveButtons: ArrayList<EnvButton>

    init {
        setTintBackground(true);
        deleteButton = TextButton(getBundle("delete"), Global.assets.uiSkin, "text_middle").apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                deleteMode = !deleteMode
                true
            }
        }
        // -1 means no slot is selected; start() refuses to act on a negative index.
        saveIndex = -1
        saveButtons = ArrayList<EnvButton>().apply {
            for (index in 0 until NSave) {
                val button = EnvButton()
                // Each listener captures its own loop index, so one click both selects that slot
                // and runs start(). cancel() on the pane stops any touch or scroll in progress so
                // a drag does not carry on after the click.
                button.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        saveIndex = index
                        start()
                        saveButtonPane.cancel()
                        SoundManager.playSound("button_click2.wav")
                    }
                })
                add(button)
            }
        }
        nameLabel.setText(getBundle("file_select"))

        val topRowTable = Table()
        val mainRowTable = Table()

        // The top row is 35 px high and holds the delete button and checkbox; the main row is
        // fixed at 620 px wide and takes the remaining height.
        table.add(topRowTable).height(35f).padLeft(10f).padRight(10f).growX().row()
        table.add(mainRowTable).width(620f).padLeft(5f).padRight(5f).growY().row()

        // The cloud backup row is laid out on every device type except desktop.
        if(Settings.deviceType != DEVICE_TYPE.DESKTOP) {
            val row = Table()
            table.add(row).growX()
            row.add(cloudBackupButton).right().space(5f)
            row.add(cloudBackupInfoButton).width(16f).spaceRight(16f)
            row.add(restoreBackupButton).right().space(5f)
            row.add(cloudRestoreInfoButton).width(16f)
            row.add(backupCheckButton).right().space(5f)
            row.add(backupCheckInfoButton).width(16f)
        }

        mainRowTable.add(leftTable).growX().pad(5f).grow().row()
        leftTable.add(saveButtonPane).grow()

        // With more than five slots, empty 5 px rows pad the top and bottom of the scroll list;
        // with the default 15, both are added.
        if(NSave > 5) saveButtonTable.add().height(5f).row()
        for (button in saveButtons) {
            saveButtonTable.add(button).growX().height(45f).space(5f).padLeft(10f).padRight(10f).row()
        }
        if(NSave > 5) saveButtonTable.add().height(5f).row()

        val buttonContainer2 = Table()
        val buttonContainer3 = Table()
        buttonContainer3.add(deleteButton).size(80f, 28f).expand().left().bottom()
        topRowTable.add(buttonContainer3).grow()
        topRowTable.add(buttonContainer2).expand().right().bottom()
        buttonContainer2.add().width(120f)
        buttonContainer2.add(skipIntroCheckBox).height(15f).padLeft(5f).padRight(32f)
        // The setter has not run yet at this point, so the binding for deleteMode false is made by
        // hand here.
        enrollLongPressHotKey(GameInput.MENU_DELETE, deleteButton)
    }

    // Checks run in a fixed order: no selection, then a corrupted slot, then an empty slot, then
    // delete mode on a filled slot, and only then a load. Each earlier case returns before the
    // load is reached.
    fun start() {
        if(saveIndex < 0) {
            MessageManager.showBigMessage(getBundle("msg_select_a_data_first"))
            return
        }
        // getOrNull guards against an index past the end of the list.
        val button = saveButtons.getOrNull(saveIndex)?: return

        if(button.corruptedEnv) {
            if(deleteMode) {
                // Confirming deletes the slot, leaves delete mode and calls update(), which
                // reloads every slot and resets saveIndex to -1.
                Windows.confirmWindow.setAndOpenWindow(null, getBundle("msg_really_want_to_delete"), {
                    SaveManager.deleteSaveFile(saveIndex)
                    SoundManager.playSound("positive_blip.wav")
                    deleteMode = false
                    update()
                })
            } else {
                MessageManager.showBigMessage(getBundle("corrupted_save"), 3f)
            }
            return
        }
        if (button.env == null) {
            if(deleteMode) {
                MessageManager.showBigMessage(getBundle("msg_empty_slot"))
            } else {
                // The game-mode window gets the slot and menu screen before it opens, so a new
                // game starts in this empty slot.
                Windows.gameModeSelectWindow.saveIndex = saveIndex
                Windows.gameModeSelectWindow.menuScreen = menuScreen
                Windows.gameModeSelectWindow.open()
            }
            return
        }
        // Delete mode!
        if(deleteMode) {
            Windows.confirmWindow.setAndOpenWindow(null, getBundle("msg_really_want_to_delete"), {
                SaveManager.deleteSaveFile(saveIndex)
                SoundManager.playSound("positive_blip.wav")
                deleteMode = false
                update()
            })
            return
        }
        // Touch on the whole UI stage is disabled for the load sequence so a second click cannot
        // start another load. It is re-enabled at the end whether loading succeeded or not.
        Global.ui_stage.cancelTouchFocus()
        Global.ui_stage.root.touchable = Touchable.disabled
        // Timing: the sound plays, then a 200 ms wait, a fade-out and a 600 ms wait, so the load
        // starts about 800 ms after the click. If loadAndContinue returns false, the view fades
        // back in.
        KtxAsync.launch(handler) {
            SoundManager.playSound("positive_blip.wav")
            delay(200)

            Global.vc.fadeOut()

            delay(600)

            if (!GameSessionManager.loadAndContinue(saveIndex, showTips)) {
                Global.vc.fadeIn()
            }
            Global.ui_stage.root.touchable = Touchable.enabled
        }
    }

    // Each time the window opens it is in select mode, and the setter restores the MENU_DELETE
    // hotkey.
    override fun open(): Boolean {
        deleteMode = false
        return super.open()
    }

    // In delete mode, MENU_CANCEL only leaves delete mode; every other input, and MENU_CANCEL
    // outside delete mode, goes to the base window.
    override fun onInputReceived(input: GameInput) {
        if(deleteMode && input == GameInput.MENU_CANCEL) {
            deleteMode = !deleteMode
            return
        }
        super.onInputReceived(input)
    }

    // For each slot, the corrupt flag is cleared and the index set before loadEnv runs. The
    // corruptedEnv check after the call depends on loadEnv flagging the button passed to it. There
    // are three outcomes: a loaded env, a repaired env, or an empty slot.
    override fun update() {
        saveIndex = -1
        for((index, button) in saveButtons.withIndex()) {
            button.corruptedEnv = false
            button.index = index
            val env = SaveManager.loadEnv("env$index.sav", false, button = button)
            if(env != null) {
                button.hasSave = true
                button.env = env
            } else if (button.corruptedEnv) {
                // Try to rebuild the slot's env file from the game save
                val dungeonEnv = SaveManager.loadEnvFromGame("dungeon$index.sav")

                // For example, if env3.sav cannot be read but dungeon3.sav yields an env, that env
                // is written back to env3.sav and slot 3 shows as a normal save. If both fail, the
                // slot is shown as empty.
                if(dungeonEnv != null) {
                    button.hasSave = true
                    SaveManager.saveEnv(dungeonEnv, "env$index.sav")
                    button.env = dungeonEnv
                    button.corruptedEnv = false
                } else {
                    button.hasSave = false
                    button.env = null
                }
            } else {
                button.hasSave = false
                button.env = null
            }
        }
        // The show-tips checkbox is hidden on every refresh, so showTips stays at its last value
        // unless the box is reachable by other means.
        showTipsCheckBox.isVisible = false
    }

    // Closing this window refreshes the unit info window.
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }

    // Focus order is the slots in index order, then the delete button and both checkboxes, with
    // slot 0 focused first, so NSave must be at least 1. The three cloud info buttons are added to
    // focus only when the HUD is touch-only.
    override fun addFocusableActors() {
        super.addFocusableActors()
        saveButtons.forEach {
            addFocusableActor(it)
        }
        addFocusableActor(deleteButton)
        addFocusableActor(showTipsCheckBox)
        addFocusableActor(skipIntroCheckBox)
        setFirstFocuseActor(saveButtons[0])
        cloudBackupButton.utilsAddFocusableActor()
        restoreBackupButton.utilsAddFocusableActor()
        backupCheckButton.utilsAddFocusableActor()
        if(Global.isTouchOnlyHUD()) {
            cloudBackupInfoButton.utilsAddFocusableActor()
            cloudRestoreInfoButton.utilsAddFocusableActor()
            backupCheckInfoButton.utilsAddFocusableActor()
        }
    }

    // A table that draws a portrait frame, then the assigned unit's DL-facing portrait and its
    // level text on top of it. elapsedTime keeps growing by the frame time on each act call.
    class CharPanel: Table() {

        var elapsedTime = 0f

        /**
         * The setter clears viewUnits first, so assigning null leaves nothing to draw. The name is
         * unitName if set, else the localized class name, else the race name; a unit whose LVL
         * stat is 4 gets "Lvl 4". A unit without a view gets onRoom false and perks null before a
         * view is created, then viewUnits is taken from it if it is a UnitView.
         */
        var unit : UnitModel?= null
            set(value) {
                field = value
                viewUnits = null
                value?.let {
                    indexLabel.setText("0")
                    nameToDisplay = (it.unitName?: if(it.className != null) getObjName(it.className) else getObjName(it.raceName)).toString()
                    classToDisplay = "Lvl " + it.get(EStat.LVL)
                    field = value
                    if(value.view == null) {
                        value.onRoom =  false
                        value.perks = null
                        Global.vc.createView(value)
                    }
                    viewUnits = (value.view as? UnitView)?.viewUnits
                }
            }

        var viewUnits : Array<ViewUnit?>? = null

        /**
         * Construction fails if either view unit entry is missing or has a null region, because of
         * the non-null cast and the !!.
         */
        var hp_region: TextureRegion = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
        val death_door_region: TextureRegion = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
        var ally_hp_color = Color(0f, 0.7f, 0f, 1f)

        var hpPositionX = 3f
        var hpPositionY = 2f
        /**
         * This may be null; draw then skips the portrait through the safe call.
         */
        var vu = Global.assets.viewUnitsMap["potrait_dl"] as ViewUnit?
        var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)
        var nameToDisplay = "WTF"
        var classToDisplay = "TF"

        lateinit var indexLabel: Label
        lateinit var nameLabel: Label
        lateinit var classLabel: Label
        var selectedRegion : TextureRegion?
        var normalRegion : TextureRegion?

        init {

            indexLabel = Label("", Global.assets.uiSkin)
            nameLabel = Label("", Global.assets.uiSkin)
            classLabel = Label("", Global.assets.uiSkin)


            this.touchable = Touchable.enabled

            selectedRegion = Global.assets.getRegion("potrait_frame_bdry", "ui.atlas")
            this.normalRegion = Global.assets.getRegion("potrait_frame", "ui.atlas")
        }

        /**
         * The time added is Gdx.graphics.deltaTime, not the delta argument.
         */
        override fun act(delta: Float) {
            super.act(delta)
            this.elapsedTime += Gdx.graphics.deltaTime
        }

        /**
         * The batch is set to white before drawing and again at the end, so later draws are not
         * tinted. The frame is drawn at its natural size at the panel's origin, the portrait is
         * centered at half the width and 11 px up with the unit view's colors, and the level text
         * sits 3 px in from the left edge.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {
            batch.color = Color.WHITE
            super.draw(batch, parentAlpha)
            batch.draw(normalRegion, x, y)
            val unit = unit
            val font: BitmapFont = Global.assets.font

            if (unit != null) {
                font.color = Color.WHITE
                vu?.draw(batch, 0f, Dir.DL, 0, x + width / 2, y + 11, 0f, viewUnits, (unit.view as? UnitView)?.colors)
                font.draw(batch, classToDisplay, x + 3f, y)
                font.color = Color.WHITE
            }

            batch.color = Color.WHITE
        }

    }
}
