/*
 * Six buttons, each built by menuButton, which ignores touches while lockInput is set. update
 * clears and refills the button table every time, so which buttons appear is decided there and
 * nowhere else. addFocusableActors then registers only the buttons that update placed, so the two
 * must run in that order. The two leaving actions only open confirmWindow; the close or exit runs
 * in the callback passed to it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.model.Environment
import com.jalnetor.game.screens.GameScreen

/**
 * The menu the menu key opens during a game: back to the game, the settings, the crawlpedia, the
 * difficulty of the run, back to the main menu and quitting the game. Leaving asks first.
 */
class InGameMenuWindow : BaseWindow(true, true, EWindowSize.Small) {
    val resumeButton = menuButton(bundle("resume")) { hideTable() }
    val settingsButton = menuButton(bundle("menu_settings")) {
        Windows.settingsWindow.open()
        Windows.settingsWindow.setAllControlsFromCurrentSettings()
    }
    val crawlPediaButton = menuButton(bundle("crawlpedia")) { Windows.crawlPediaWindow.open() }
    val difficultyButton = menuButton(bundle("difficulty")) {
        Windows.difficultyInformationWindow.apply {
            // The run's current setting is put on the window before open, so the window shows this
            // run's values.
            difficultySetting = Global.mc.diffiSetting
            open()
        }
    }
    val mainMenuButton = menuButton(bundle("return_to_main_menu")) {
        Windows.confirmWindow.setAndOpenWindow(null, bundle("return_to_main_menu_confirm"), {
            // All windows close before the screen change; if the screen is not a GameScreen, only
            // the windows close.
            Global.vc.closeAllWindows()
            (Global.game.screen as? GameScreen)?.goToMainMenu()
        })
    }
    val exitButton = menuButton(bundle("menu_exit")) {
        Windows.confirmWindow.setAndOpenWindow(null, bundle("exit_game_confirm"), { Gdx.app.exit() })
    }
    val buttons = listOf(resumeButton, settingsButton, crawlPediaButton, difficultyButton, mainMenuButton, exitButton)
    val buttonTable = Table()

    init {
        nameLabel.setText(bundle("in_game_menu"))
        addNameTableCenter()
        table.add(buttonTable).pad(10f).padBottom(20f)
    }

    private fun menuButton(text: String, onPress: () -> Unit) = TextButton(text, Global.assets.uiSkin).apply {
        label.touchable = Touchable.disabled
        onTouchDown {
            // The touch is reported as handled even while input is locked, so it never falls
            // through to actors below.
            if (!lockInput) onPress()
            true
        }
    }

    /**
     * The difficulty of the run is shown only in modes that keep one.
     */
    override fun update() {
        buttonTable.clearChildren()
        buttons.forEach {
            if (it != difficultyButton || Global.gameMode == Environment.EGameMode.Dungeon || Global.gameMode == Environment.EGameMode.AbyssalGate)
                // Rows keep the order of the buttons list; in other modes the difficulty button is
                // left out and the rest close up.
                buttonTable.add(it).width(180f).pad(4f).row()
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The hasParent filter skips the difficulty button whenever update left it out, so focus
        // never lands on a button that isn't shown.
        buttons.filter { it.hasParent() }.forEach { addFocusableActor(it) }
        firstFocuseActor = resumeButton
    }
}
