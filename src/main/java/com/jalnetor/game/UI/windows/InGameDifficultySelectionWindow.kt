/*
 * Adds Apply and Cancel buttons to the inherited custom-difficulty editor so it can be used during
 * a game, and hides its preset table. Each button opens a confirmation window that calls back into
 * applySetting or cancelSetting. Depending on the long-press setting, the confirmation opens at
 * once or only after the button is held for a set time. applySetting pushes the configured values
 * into the running game and saves it. onWindowClosed keeps those values only when apply was set,
 * and otherwise restores difficultySettingBackup.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.save.SaveManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class InGameDifficultySelectionWindow : CustomDifficultyWindow(false) {
    /**
     * Set to true by applySetting and read and cleared by onWindowClosed; while false, closing the
     * window restores the backed-up difficulty setting.
     */
    var apply = false
    var applyButton: TextButton
    var cancelButton: TextButton

    init {
        applyButton = TextButton(bundle("apply"), Global.assets.uiSkin)
        (applyButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        applyButton.addListener(object : InputListener() {
            // True from touchDown until exit or touchUp; the hold coroutine polls it to notice an
            // early release.
            var buttonPressed: Boolean = false
            // Keeps the hover sound and tooltip release to once per entry, until exit clears it.
            private var soundPlayed = false
            // How long, in milliseconds, the button must be held before the confirmation opens.
            private val delayMillis: Long = 800

            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                    TooltipManager.releaseTooltip()
                }
            }

            override fun exit(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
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
                // Presses in info mode or on a disabled button do nothing, but touchDown still
                // returns true, so the event is handled either way.
                if (!Global.infoMode && (applyButton !is Button || !applyButton.isDisabled)) {
                    val setting = Settings.setting
                    // With long press turned off, the confirmation opens straight away; a null
                    // setting falls through to the hold path.
                    if (setting != null && !setting.longPress) {
                        SoundManager.playSound("button_click2.wav")
                        Windows.confirmWindow.setAndOpenWindow(
                            bundle("apply_difficulty"),
                            bundle("apply_difficulty_desc"),
                            this@InGameDifficultySelectionWindow::applySetting
                        )
                        return true
                    }
                    buttonPressed = true
                    val hotKeyActor: HotKeyActor? = (applyButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)
                    // Elapsed time is measured from this wall-clock start, not by adding up the 25
                    // ms delays, so a slow frame does not stretch the hold.
                    val start = System.currentTimeMillis()
                    var timeElapsed: Long = 0
                    var canceled = false

                    // Hold the button until the delay has passed; releasing it early cancels
                    KtxAsync.launch(handler) {
                        // Polls every 25 ms and updates the progress bar; for example, at 400 ms
                        // elapsed the progress is 400 / 800 = 0.5. The loop ends once elapsed time
                        // reaches 800 ms, with progress at 1 or slightly above.
                        while (timeElapsed < delayMillis) {
                            delay(25)

                            // Stops when the button becomes unclickable, or when exit or touchUp
                            // has cleared buttonPressed; the bar is reset so a later press starts
                            // from empty.
                            if (!applyButton.isClickable() || !buttonPressed) {
                                canceled = true
                                hotKeyActor?.progress = 0f
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start


                            hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis
                        }

                        // The bar is reset only after a full hold. Applying then still needs the
                        // confirmation window, whose callback is applySetting.
                        if (!canceled) {
                            hotKeyActor?.progress = 0f
                            SoundManager.playSound("button_click2.wav")
                            Windows.confirmWindow.setAndOpenWindow(
                                bundle("apply_difficulty"),
                                bundle("apply_difficulty_desc"),
                                this@InGameDifficultySelectionWindow::applySetting
                            )
                        }
                    }
                    return true
                }

                return true
            }
        })

        cancelButton = TextButton(bundle("cancel"), Global.assets.uiSkin)
        (cancelButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        // Mirrors the Apply listener step by step, but its confirmation window uses the cancel
        // texts and calls cancelSetting.
        cancelButton.addListener(object : InputListener() {
            var buttonPressed: Boolean = false
            private val delayMillis: Long = 800
            private var soundPlayed = false
            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                    TooltipManager.releaseTooltip()
                }
            }

            override fun exit(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                toActor: Actor?
            ) {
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
                if (!Global.infoMode && (cancelButton !is Button || !cancelButton.isDisabled)) {
                    val setting = Settings.setting
                    if (setting != null && !setting.longPress) {
                        SoundManager.playSound("button_click2.wav")
                        Windows.confirmWindow.setAndOpenWindow(
                            bundle("cancel_difficulty"),
                            bundle("cancel_difficulty_desc"),
                            this@InGameDifficultySelectionWindow::cancelSetting
                        )
                        return true
                    }
                    buttonPressed = true

                    val hotKeyActor: HotKeyActor? = (cancelButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)
                    val start = System.currentTimeMillis()
                    var timeElapsed: Long = 0
                    var canceled = false

                    // Hold the button until the delay has passed; releasing it early cancels
                    KtxAsync.launch(handler) {
                        while (timeElapsed < delayMillis) {
                            delay(25)

                            // Same cancellation rule as for Apply: the hold ends if the button is
                            // released, left, or becomes unclickable.
                            if (!cancelButton.isClickable() || !buttonPressed) {
                                canceled = true
                                hotKeyActor?.progress = 0f
                                break
                            }
                            timeElapsed = System.currentTimeMillis() - start


                            hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis
                        }

                        if (!canceled) {
                            hotKeyActor?.progress = 0f
                            SoundManager.playSound("button_click2.wav")
                            Windows.confirmWindow.setAndOpenWindow(
                                bundle("cancel_difficulty"),
                                bundle("cancel_difficulty_desc"),
                                this@InGameDifficultySelectionWindow::cancelSetting
                            )
                        }
                    }
                    return true
                }
                return true
            }
        })

        // Both buttons sit side by side in one row, each 100 by 30 with 5 units of spacing,
        // appended below the inherited table's content.
        val btnTable = Table().apply {
            add(applyButton).size(100f, 30f).space(5f)
            add(cancelButton).size(100f, 30f).space(5f)
        }
        table.add(btnTable)
        presetTable.isVisible = false
        autoClose = false

        // The proceed and cancel menu inputs are bound to these buttons, so the keyboard reaches
        // the same listeners.
        enrollHotKey(GameInput.MENU_PROCEED, applyButton)
        enrollHotKey(GameInput.MENU_CANCEL, cancelButton)
    }

    /**
     * Runs from the confirmation callback. Order matters: the environment is switched to Custom,
     * then difficultyChanged runs with logging stopped and the inGameDifficultyChanging flag
     * raised, and only then is the game saved. A null env or difficultySetting skips that step.
     */
    fun applySetting() {
        apply = true
        Global.mc.env?.gameDifficulty = Environment.EDifficulty.Custom
        Global.inGameDifficultyChanging = true
        LogManager.stopLogging()
        difficultySetting?.difficultyChanged()
        LogManager.resumeLogging()
        Global.inGameDifficultyChanging = false
        // Both the game and the environment are saved, so the new difficulty survives a reload.
        SaveManager.saveGame(Global.mc)
        SaveManager.saveEnv(Global.mc)
        hideTable()
        SoundManager.playSound("positive_blip.wav")
    }

    /**
     * Leaves apply false, so the window close that follows restores the backup instead of keeping
     * the edits.
     */
    fun cancelSetting() {
        apply = false
        hideTable()
        SoundManager.playSound("button_click2.wav")
    }

    /**
     * Either consumes the apply flag so the next session starts fresh, or discards the edits by
     * putting the backup back into Global.mc; a null backup leaves the current setting unchanged.
     */
    override fun onWindowClosed() {
        super.onWindowClosed()
        if (apply) {
            apply = false
        } else { //Discard configured setting
            if (difficultySettingBackup != null) Global.mc.diffiSetting =
                difficultySettingBackup
        }
    }

    /**
     * The two buttons are added after the inherited focusable actors, so they come last in focus
     * order.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(applyButton)
        addFocusableActor(cancelButton)
    }

}
