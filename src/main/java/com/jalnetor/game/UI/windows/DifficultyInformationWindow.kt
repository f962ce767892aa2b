/*
 * Shows the values of every difficulty element as a full-screen list of labels in two columns,
 * with a header naming the current difficulty. The init block builds the layout and creates one
 * DifficultyLabel per element, boolean ones first. update() sets the customize button's
 * visibility, then redistributes the labels with setElts and rewrites their text with
 * updateUIElts. Labels read their values from difficultySetting, so it must be assigned before
 * update runs. The customize button opens the in-game difficulty selection window, and when that
 * closes this window refreshes itself and its focus list.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment

class DifficultyInformationWindow : BaseWindow(
    autoClose = true,
    hotKeyToClose = true,
    windowSize = EWindowSize.FillScreen,
) {
    /**
     * While null, every label shows false or an empty amount, and any element tied to a game mode
     * is disabled.
     */
    var difficultySetting: Difficulty.DifficultySetting? = null

    var paneOuterTable: Table
    var contentTable: Table
    var pane: MyControllerScrollPane
    var difficultyLabel: Label

    var leftTable: Table
    var rightTable: Table

    var customDifficultyButton: TextButton

    /**
     * Assigned once in init; the boolean-then-amount order fixes both column placement and focus
     * order.
     */
    var widgets: List<DifficultyLabel>?

    init {
        paneOuterTable = Table(Global.assets.uiSkin)
        paneOuterTable.background = Global.assets.innerFrameBackground

        contentTable = Table()
        pane = contentTable.createScrollPane("no-background")
        pane.setScrollingDisabled(true, false)

        difficultyLabel = Label("", Global.assets.uiSkin)

        leftTable = Table()
        rightTable = Table()

        customDifficultyButton = TextButton(bundle("customize"), Global.assets.uiSkin)
        // Keeps touches on the button itself rather than its label.
        customDifficultyButton.getLabel().touchable = Touchable.disabled
        customDifficultyButton.onTouchDown {
            Windows.inGameDifficultySelectionWindow.apply {
                // The selection window gets the game's current setting, not this window's
                // difficultySetting.
                difficultySetting = Global.mc.diffiSetting
                // The close callback reruns update and refills the focus list so the edited values
                // and button visibility show at once.
                open {
                    this@DifficultyInformationWindow.update()
                    this@DifficultyInformationWindow.addFocusableActors()
                }
            }
            true
        }
        customDifficultyButton.addTooltip(
            bundle("in_game_customize_difficulty_desc"),
            TooltipManager.EPosition.Down
        )

        // Boolean settings are listed before the amount settings
        val booleanLabels = ArrayList<DifficultyLabel>()
        val amountLabels = ArrayList<DifficultyLabel>()
        val data = Difficulty.elts
        if (data != null) {
            for (elt in data.values) {
                // Compared with true because isBoolean may yield null; a null result files the
                // element under amounts.
                if (elt.isBoolean() == true) {
                    booleanLabels.add(DifficultyLabel(elt.name, this@DifficultyInformationWindow))
                } else {
                    amountLabels.add(DifficultyLabel(elt.name, this@DifficultyInformationWindow))
                }
            }
        }
        widgets = booleanLabels + amountLabels

        buttonTabTableY = 4f
        hotKeyInfoTableY = 3f

        tintBackground = true

        table.add(upperTable).height(35f).growX().row()
        upperTable.add(nameLabel).padRight(10f).left()
        nameLabel.label.setAlignment(Align.left)
        upperTable.add(nameRightTable).growX()
        nameRightTable.add(difficultyLabel).size(160f)
        nameRightTable.add(customDifficultyButton)
        table.add().height(15f).row()
        table.add(paneOuterTable).pad(5f).grow()
        paneOuterTable.add(pane).grow()
        contentTable.add(leftTable).pad(5f).width(270f)
        contentTable.add(rightTable).pad(5f).width(270f)

        table.addActor(buttonTabTable)

        nameLabel.setText(bundle("difficulty_information_window"))
    }

    fun setElts() {
        // setElts runs on every update, so both columns are emptied before new TintedTable rows
        // are added.
        leftTable.clear()
        rightTable.clear()
        // Half the label count rounded up goes to the left column; e.g. 7 labels give (7+1)/2 = 4,
        // so indices 0–3 go left and 4–6 go right.
        val row = ((widgets?.size ?: 0) + 1) / 2
        var i = 0
        for (e in widgets.orEmpty()) {
            val d = Difficulty.getElt(e.eltName)
            // Elements without a gameMode stay enabled; those bound to another mode than the
            // setting's are disabled.
            if (d?.gameMode != null && d.gameMode != difficultySetting?.gameMode) {
                e.setDisabled(true)
            } else {
                e.setDisabled(false)
            }
            // Touch-only HUDs get taller rows for easier tapping.
            val height = if (Global.isTouchOnlyHUD()) 30f else 20f
            val tintedTable = TintedTable()
            tintedTable.add(e).height(height).expandX().left().row()
            if (i >= row) {
                rightTable.add(tintedTable).growX().space(5f).row()
            } else {
                leftTable.add(tintedTable).growX().space(5f).row()
            }
            i++
        }
    }

    fun updateUIElts() {
        for (e in widgets.orEmpty()) {
            e.updateValue()
        }
        // The header reads the environment's difficulty, not difficultySetting.
        difficultyLabel.setText(bundle("difficulty") + ": " + Global.mc.env.gameDifficulty.getName())
    }

    override fun update() {
        super.update()
        // Shown only outside Tutorial and AbyssalGate, with CustomDifficulty unlocked, and while
        // in one of the four listed states; a null mpm or gsm hides it.
        customDifficultyButton.isVisible = Global.gameMode != Environment.EGameMode.Tutorial
                && Global.gameMode != Environment.EGameMode.AbyssalGate
                && Global.mpm?.isUnlocked("CustomDifficulty") == true
                && Global.gsm?.currentState.equalsAmong(
            ChooseCharState,
            ChooseAbilityState,
            TownState,
            PrepareBattleState
        )
        // setElts must run first, because the disabled flags it sets decide whether updateValue
        // recolors each label.
        setElts()
        updateUIElts()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The customize button comes before the labels in focus order; firstFocuseActor becomes
        // the first label only if nothing set it earlier.
        addFocusableActor(customDifficultyButton)
        for (e in widgets.orEmpty()) {
            addFocusableActor(e)
            if (firstFocuseActor == null) {
                firstFocuseActor = e
            }
        }
    }

    /**
     * One transparent-styled button per difficulty element, showing its localized name and current
     * value from the parent window's setting.
     */
    class DifficultyLabel(
        val eltName: String,
        var parentWindow: DifficultyInformationWindow
    ) : TextButton(bundle(eltName), Global.assets.uiSkin, "transparent") {
        var value = 0
        fun updateValue() {
            val elt = Difficulty.getElt(eltName)
            if (elt != null) {
                if (elt.isBoolean() == true) {
                    label.setText(
                        bundle(eltName) + " :  " + (parentWindow.difficultySetting?.get(
                            eltName
                        ) ?: false)
                    )
                } else {
                    label.setText(
                        bundle(eltName) + " :  " + (parentWindow.difficultySetting?.amountString(
                            eltName
                        ) ?: "")
                    )
                }
            }
            // Disabled labels keep their previous color; enabled ones turn positive for bonuses,
            // negative for penalties and neutral otherwise.
            if (!isDisabled) {
                label.color = when (parentWindow.difficultySetting?.getEltType(eltName)) {
                    Difficulty.DiffiEltType.Bonus -> Difficulty.posiColor
                    Difficulty.DiffiEltType.Penalty -> Difficulty.negaColor
                    else -> Difficulty.neutralColor
                }
            }
        }

        init {
            // During construction the parent's difficultySetting is still null, so this first text
            // shows false or an empty amount until update runs.
            updateValue()

            // The description text uses the element name plus "_desc" as its bundle key, and in
            // touch mode the tooltip opens as a window.
            addTooltip(
                bundle(eltName),
                description = bundle(
                    eltName + "_desc"
                ),
                tooltipPos = TooltipManager.EPosition.Upper,
                openWindowWhenTouchMode = true
            )

        }
    }

}
