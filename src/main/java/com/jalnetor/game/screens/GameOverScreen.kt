/*
 * Builds the screen shown when a run ends, whether the player lost or beat the game. The
 * constructor makes this screen's stage the UI stage and input processor and wires the log and
 * accept buttons. It then either opens an ending-scene window first or lays out the screen at
 * once. The companion's setGameOverScreen fills the table with a message or image, music, the two
 * buttons and their focus order.
 */
package com.jalnetor.game.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.CrawlTactics
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.windows.EndingSceneWindow
import com.jalnetor.game.UI.windows.QuestModeEndingSceneWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * When beat is true the player won; otherwise the game-over image is shown.
 */
class GameOverScreen(game: CrawlTactics, beat: Boolean = false) : BaseMenuScreen() {

    val acceptButton = TextButton(I18NManager.getBundle("accept"), Global.assets.uiSkin, "text_middle")

    val logButton = TextButton(I18NManager.getBundle("log"), Global.assets.uiSkin, "text_middle")

    init {
        Global.ui_stage = stage
        // Without this, touches would still go to the previous screen's processor and neither
        // button would respond.
        Gdx.input.inputProcessor = stage
        val table = Table()
        stage.addActor(table)
        table.setFillParent(true)

        // With its label untouchable, a press over the text hits the button itself, so the
        // listener below receives it.
        logButton.label.touchable = Touchable.disabled
        logButton.addListener(object : ClickListener() {
            // The action runs on touchDown, so it fires on press rather than on release.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                Windows.inGameLogWindow.open()
                return true
            }
        })
        acceptButton.label.touchable = Touchable.disabled
        acceptButton.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.stopMusic()

                // Demo builds always return to the menu. Otherwise, the menu is shown when
                // everything is unlocked or the mode is not Dungeon. A Dungeon run with mpm null
                // or not fully unlocked goes to UnlockScreen.
                if (Global.productType == PROD_TYPE.DEMO) {
                    game.screen = MenuScreen()
                    // Show the commercial version info shortly after returning to the menu
                    KtxAsync.launch(handler) {
                        delay(200)
                        Windows.commersialVersionInfoWindow.open()
                    }
                } else if (Global.mpm?.isUnlockedAll == true || Global.mc.env.gameMode != Environment.EGameMode.Dungeon)
                    game.screen = MenuScreen()
                else
                    game.screen = UnlockScreen()
                return true
            }
        })

        //GAME OVER SCREEN
        if (Global.productType == PROD_TYPE.COMMERCIAL && beat && Global.mc.env.gameMode == Environment.EGameMode.Dungeon)
            // Ending scenes exist only for commercial builds after a win in Dungeon or Quest mode.
            // The layout is passed to open as a block, so the table stays empty until that window
            // invokes it.
            EndingSceneWindow().open {
                setGameOverScreen(table, beat, this@GameOverScreen)
            }
        else if (Global.productType == PROD_TYPE.COMMERCIAL && beat && Global.mc.env.gameMode == Environment.EGameMode.Quest)
            QuestModeEndingSceneWindow().open {
                setGameOverScreen(table, beat, this@GameOverScreen)
            }
        else {
            // Losses, demo builds and wins in other modes lay out the screen straight away.
            setGameOverScreen(table, beat, this@GameOverScreen)
        }
    }

    override fun setFocusableActors() {
        super.setFocusableActors()
        stage.addFocusableActor(logButton)
        stage.addFocusableActor(acceptButton)
        stage.addFocusableActor(logButton)

        // Accept receives initial focus, so pressing confirm leaves the screen.
        firstFocusableActor = acceptButton
    }

    companion object {
        private fun setGameOverScreen(
            table: Table,
            beat: Boolean,
            screen: GameOverScreen
        ) {
            table.setFillParent(true)
            // Music is faded here in every case, but only commercial builds then start a new
            // non-looping track.
            SoundManager.fadeOutMusic()
            if (Global.productType == PROD_TYPE.COMMERCIAL) {
                if (beat) {
                    // Winning shows a centered title label in a 200-pixel-high row in place of the
                    // game-over image.
                    val l = Label(
                        bundle("beat_the_game_message"),
                        Global.assets.uiSkin,
                        "title",
                        Color.WHITE
                    )
                    l.setAlignment(Align.center)
                    table
                        .add(l)
                        .center().height(
                            200f
                        )
                        .row()
                    SoundManager.setMusic("win_game.ogg", false, true, 1f)
                } else {
                    table.add(Image(Global.assets.getUIImage("game_over"))).center().row()
                    SoundManager.setMusic("game_over.ogg", false, true, 1f)
                }
            } else {
                if (beat) {
                    val l = Label(bundle("beat_the_demo_message"), Global.assets.uiSkin, "title", Color.WHITE)
                    l.setAlignment(Align.center)
                    table
                        .add(l)
                        .center().height(
                            200f
                        )
                        .row()
                } else {
                    table
                        .add(Image(Global.assets.getUIImage("game_over")))
                        .center().row()
                }
            }
            val buttonsTable = Table()
            // uniform() gives both buttons the same cell size, and row() stacks the log button
            // above accept.
            buttonsTable.add(screen.logButton).width(120f).uniform().space(10f).row()
            buttonsTable.add(screen.acceptButton).width(120f).uniform().space(10f)
            table.add(buttonsTable)
            // The button infos are built before buttonInfoTable is attached to the table.
            screen.setButtonInfos()
            table.addActor(screen.buttonInfoTable)

            // Focus is registered only after the buttons are in the table, including when layout
            // is deferred to an ending window.
            screen.setFocusableActors()
        }
    }
}
