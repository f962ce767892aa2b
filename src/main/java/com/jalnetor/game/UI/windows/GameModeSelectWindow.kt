/*
 * Lets the player choose between a standard and a quest game mode, each shown as a large button
 * holding a title and a wrapped description. Pressing either button runs
 * GameSessionManager.setGameScreenAndInitMC(). It then stores the matching Environment.EGameMode
 * in the shared difficulty selection window and opens that window, so setup continues there.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.screens.MenuScreen

class GameModeSelectWindow : BaseWindow(true, true, EWindowSize.Normal) {
    /**
     * Read from Windows on every access rather than stored, so this window uses whatever instance
     * Windows holds at that moment.
     */
    val difficultySelectionWindow : DifficultySelectionWindow
        get() =  Windows.difficultySelectionWindow
    var menuScreen : MenuScreen? = null
    var standardModeButton = Button(Global.assets.uiSkin, "large")
    var questModeButton = Button(Global.assets.uiSkin, "large")
    var saveIndex = -1


    init {
        var standardModeLabel = TitleLabel()
        standardModeLabel.setText("standard_mode".bundle())
        // Text labels inside the mode buttons ignore touches, leaving touch-down handling to the
        // enclosing button.
        standardModeLabel.touchable = Touchable.disabled


        val standardModeContentsLabel = Label("standard_mode_desc".bundle(),
            Label.LabelStyle(Global.assets.littleLargeFont, Global.assets.uiSkin.getColor("base_font_color")))
        standardModeContentsLabel.touchable = Touchable.disabled
        standardModeContentsLabel.setWrap(true)

        var questModeLabel = TitleLabel()
        questModeLabel.setText("quest_mode".bundle())
        questModeLabel.touchable = Touchable.disabled

        val questModeContentsLabel = Label("quest_mode_desc".bundle(),
            Label.LabelStyle(Global.assets.littleLargeFont, Global.assets.uiSkin.getColor("base_font_color")))
        questModeContentsLabel.touchable = Touchable.disabled
        questModeContentsLabel.setWrap(true)

        val padding = 15f
        val gap = 5f
        val contentsPadding = 10f
        val buttonSize = 250f

        val standardTable = Table(Global.assets.uiSkin)
        val questTable = Table(Global.assets.uiSkin)

        val titleHeight = 80f
        standardTable.add(standardModeLabel).expandX().pad(padding).row()
        // The description cell is fixed at titleHeight, 80, in height whatever the text length,
        // and it spans the button's width.
        standardTable.add(standardModeContentsLabel).growX().pad(10f).height(titleHeight).row()

        standardModeButton.add(standardTable).grow().pad(gap)


        questTable.add(questModeLabel).expandX().pad(padding).row()
        questTable.add(questModeContentsLabel).growX().pad(contentsPadding).height(titleHeight).row()

        questModeButton.add(questTable).grow().pad(gap)
        // Empty 20-high spacer row spanning both columns; the two 250 by 250 mode buttons sit side
        // by side below it.
        table.add().height(20f).colspan(2).row()
        table.add(standardModeButton).size(buttonSize).pad(20f)
        table.add(questModeButton).size(buttonSize).pad(20f)

        nameLabel.setText("select_mode".bundle())


        standardModeButton.onTouchDown{
            // Session setup runs first, and gameMode is assigned before open() is called, so the
            // mode is already set when the difficulty window opens.
            GameSessionManager.setGameScreenAndInitMC()
            difficultySelectionWindow.gameMode = Environment.EGameMode.Dungeon
            difficultySelectionWindow.open()
            true
        }

        questModeButton.onTouchDown{
            GameSessionManager.setGameScreenAndInitMC()
            // This handler differs from the standard one only in the mode it passes: Quest here,
            // Dungeon for standard mode.
            difficultySelectionWindow.gameMode = Environment.EGameMode.Quest
            difficultySelectionWindow.open()
            true
        }
    }

    /**
     * Focus covers the base window's actors plus both mode buttons, starting on standard mode.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(standardModeButton)
        addFocusableActor(questModeButton)
        setFirstFocuseActor(standardModeButton)
    }
}
