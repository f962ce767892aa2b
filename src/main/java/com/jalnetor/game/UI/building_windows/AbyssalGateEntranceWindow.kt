/*
 * Builds the abyssal gate window, with a wrapped, centered description above a row holding a
 * proceed button and a card-organization button. Pressing proceed opens the abyssal difficulty
 * window, seeded with the current difficulty setting from Global.mc. Depending on the long-press
 * setting, that happens at once or only after the button is held for 800 ms, while the button's
 * hot-key actor shows the hold progress. setPenalties rebuilds penaltyTable with random penalty
 * buttons, each of which writes its name into diffElt when touched.
 */
package com.jalnetor.game.UI.building_windows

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
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.WorldMapTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getHandler
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.World
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class AbyssalGateEntranceWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Normal) {

    /**
     * Touching the button copies its eltName into the parent window's diffElt and reports the
     * event as handled.
     */
    class DifficultyModButton(var eltName: String, var parentWindow: AbyssalGateEntranceWindow) :  TextButton(eltName, Global.assets.uiSkin) {

        init {
            this.onTouchDown {
                parentWindow.diffElt = this.eltName
                true
            }
        }

    }

    /** world associated with this menu  */
    var world: World? = null
        set(value) {
            // Only a real change is forwarded to WorldMapTable, so assigning the same world again
            // does nothing, while a change to null is forwarded.
            if (field != value)
            {
                field = value
                WorldMapTable.world = value
            }
        }
    /**
     * Holds the name of the last touched penalty button and stays null until one is touched.
     */
    var diffElt: String? = null

    var descriptionTable = TintedTable()
    var descriptionLabel = Label("", Global.assets.uiSkin, "large", "base_font_color")

    lateinit var proceedButton: TextButton
    lateinit var cardOrganizationButton: TextButton
    lateinit var penaltyTable: Table

    override fun update() {
        super.update()
    }

    init {

        proceedButton = TextButton(I18NManager.getBundle("proceed"), Global.assets.uiSkin, "text_large")
        proceedButton.label.touchable = Touchable.disabled
        cardOrganizationButton = TextButton(I18NManager.getBundle("organize_card"), Global.assets.uiSkin, "text_middle")
        cardOrganizationButton.label.touchable = Touchable.disabled
        penaltyTable = Table()

        val contentTable = Table()
        table.add().height(20f).row()
        table.add(contentTable).grow().pad(15f)

        // top: description
        contentTable.add(descriptionTable).grow().space(5f).row()
        descriptionTable.add(descriptionLabel).grow().pad(10f).row()
        descriptionLabel.setWrap(true)
        descriptionLabel.setAlignment(Align.center)
        descriptionLabel.setText(bundle("abyssal_gate_desc"))

        val buttonTable = Table()
        contentTable.add(buttonTable).growX()
        // This empty 120-wide cell matches the card-organization cell, and both side cells expand,
        // which keeps the proceed button centered in the row.
        buttonTable.add().size(120F, 32f).expandX()
        buttonTable.add(proceedButton).space(5f).size(120F, 40f)
        buttonTable.add(cardOrganizationButton).size(120F, 32f).expandX().right()

        // The first HotKeyActor child of the proceed button gets longPress enabled, and if there
        // is none, nothing is changed.
        var hotkeyButton: HotKeyActor? = null
        for (actor in proceedButton.children) {
            if (actor is HotKeyActor) {
                hotkeyButton = actor
                break
            }
        }
        hotkeyButton?.longPress = true

        // add listener: the proceed action fires after holding the button for the threshold
        val threshold = 800L
        // The listener and the hold coroutine share this flag, and clearing it on exit or touchUp
        // cancels a hold in progress.
        var buttonPressed = false
        proceedButton.addListener(object : InputListener() {
            // The hover sound and the tooltip release happen once per entry, and exit re-arms
            // them.
            var soundPlayed = false

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                    TooltipManager.releaseTooltip()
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
                // Touches in info mode or on a disabled button do nothing but are still consumed
                // by returning true.
                if (!Global.infoMode && !(proceedButton is Button && proceedButton.isDisabled)) {
                    // Only an explicit false takes the immediate path, so a null settings object
                    // falls through to the hold behavior.
                    if (Settings.setting?.longPress == false) {
                        SoundManager.playSound("button_click2.wav")
                        Windows.abyssalDifficultyWindow.setDifficultySetting(Global.mc.diffiSetting)
                        Windows.abyssalDifficultyWindow.open()
                    } else {
                        buttonPressed = true
                        var repeatFired = false
                        val buttonHotKeyActor = proceedButton.children.firstOrNull { it is HotKeyActor } as HotKeyActor?
                        val time = System.currentTimeMillis()
                        // Every 25 ms the loop sets progress to elapsed divided by threshold, so
                        // 400 ms held gives 0.5. Releasing the button, leaving it, or the button
                        // becoming unclickable stops the loop, resets progress, and marks the hold
                        // as aborted.
                        KtxAsync.launch(getHandler()) {
                            var timeElapsed = 0L
                            while (timeElapsed < threshold) {
                                delay(25)
                                if (!proceedButton.isClickable() || !buttonPressed) {
                                    repeatFired = true
                                    buttonHotKeyActor?.progress = 0f
                                    break
                                }

                                timeElapsed = System.currentTimeMillis() - time
                                buttonHotKeyActor?.progress = timeElapsed.toFloat() / threshold.toFloat()
                            }

                            // This is reached without an abort only once at least 800 ms have
                            // elapsed, and progress is reset before the difficulty window opens.
                            if (!repeatFired) {
                                buttonHotKeyActor?.progress = 0f
                                SoundManager.playSound("button_click2.wav")
                                Windows.abyssalDifficultyWindow.setDifficultySetting(Global.mc.diffiSetting)
                                Windows.abyssalDifficultyWindow.open()
                            }
                        }
                    }
                }
                return true
            }
        })
        cardOrganizationButton.onTouchDown {
            // The window is given the player's party before opening so it shows the current cards.
            Windows.cardOrganizationWindow.party = Global.mc.playerParty
            Windows.cardOrganizationWindow.open()
            true
        }

        // hotkey
        enrollLongPressHotKey(GameInput.MENU_PROCEED, proceedButton)
        enrollHotKey(GameInput.MENU_INFO, cardOrganizationButton)
    }

    fun setPenalties() {
        // Old penalty buttons are removed first, so repeated calls replace the buttons rather than
        // adding to them.
        penaltyTable.clearChildren()
        // display 3 penalties
        val content = Global.mc.diffiSetting?.getAvailableNewAbyssalPenalty()?.getRandom(3)
        content?.forEach {
            val button = DifficultyModButton(it, this)
            // Each penalty button fills a 120-unit square cell with 5 units of spacing.
            penaltyTable.add(button).size(120F).space(5f)
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        addFocusableActor(proceedButton)
        addFocusableActor(cardOrganizationButton)
        // Focus navigation starts on the proceed button.
        firstFocuseActor = proceedButton

    }

}
