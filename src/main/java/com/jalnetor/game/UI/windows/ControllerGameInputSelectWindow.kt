/*
 * A picker window for choosing which game input a controller button triggers. Init builds three
 * fixed lists of ControllerGameInputButton from the three input arrays. setButtons then lays out
 * one list in gameInputButtonTable, and addFocusableActors registers the same list for focus; both
 * choose it from controllerButton and isUIKey, which open reads, so those fields need to be set
 * before open is called. Touching a choice writes the binding into InputManager.controllerMapping,
 * refreshes the settings window's binding display and hides the window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import ktx.actors.setKeyboardFocus

class ControllerGameInputSelectWindow : BaseWindow(true, true, EWindowSize.Normal, EWindowPosition.Center) {
    /**
     * Each entry becomes one menu-mapping button, shown only when isUIKey is set and the pad
     * button is not an analogue stick; with 15 entries the grid is three full rows of five.
     */
    var possibleMenuInputs = arrayOf(GameInput.MENU_D, GameInput.MENU_L, GameInput.MENU_R, GameInput.MENU_U, GameInput.MENU_SELECT, GameInput.MENU_CANCEL,
            GameInput.MENU_DELETE, GameInput.MENU_INFO, GameInput.MENU_PREV, GameInput.MENU_NEXT, GameInput.MENU_PREV_CHAR, GameInput.MENU_NEXT_CHAR, GameInput.MENU_PREV, GameInput.MENU_PROCEED, GameInput.MENU_UPGRADE)
    /**
     * In-game inputs shown for ordinary pad buttons; array order is grid order, so these 49
     * entries lay out as nine rows of five plus a tenth row of four.
     */
    var possibleGameInputs = arrayOf(GameInput.SELECT, GameInput.CANCEL, GameInput.CANCEL_OR_MENU, GameInput.UNDO, GameInput.OPEN_PIE_MENU,
            GameInput.END, GameInput.NEXT_CHAR, GameInput.PREV_CHAR, GameInput.MAP, GameInput.CARD, GameInput.MENU,
            GameInput.ZOOMIN, GameInput.ZOOMOUT, GameInput.ROTATEL, GameInput.ROTATER, GameInput.SET_DEFAULT,
            GameInput.INVENTORY, GameInput.DL, GameInput.DR, GameInput.UR, GameInput.UL, GameInput.PANL, GameInput.PANR, GameInput.PANU, GameInput.PAND, GameInput.INFO,
            GameInput.F1, GameInput.F2, GameInput.F3, GameInput.F4, GameInput.F5, GameInput.F6, GameInput.F7, GameInput.F8, GameInput.SKILL1, GameInput.SKILL2, GameInput.SKILL3, GameInput.SKILL4, GameInput.SKILL5, GameInput.SKILL6, GameInput.QUICK_SLOT1, GameInput.QUICK_SLOT2, GameInput.QUICK_SLOT3, GameInput.QUICK_SLOT4, GameInput.QUICK_SLOT5, GameInput.QUICK_SLOT6, GameInput.FUNCTION, GameInput.PUSH, GameInput.SWAP_GEARS)
    var buttons: MutableList<ControllerGameInputButton> = mutableListOf()
    /**
     * Offered only when controllerButton is LEFTANALOGUE or RIGHTANALOGUE, and bound through the
     * in-game map like possibleGameInputs.
     */
    var possibleAnalogueInputs = arrayOf(GameInput.MOVE_ANALOGUE, GameInput.MOVE_DIGITAL, GameInput.MOVE_MOUSE, GameInput.PAN)
    var menuButtons: MutableList<ControllerGameInputButton> = mutableListOf()
    var analogueButtons: MutableList<ControllerGameInputButton> = mutableListOf()

    /**
     * Selects the menu list in setButtons and addFocusableActors, and makes unassign clear the
     * menu binding instead of the in-game one.
     */
    var isUIKey = false
    /**
     * The pad button being rebound; while null, touching a choice does nothing and the window
     * stays open, while unassign still closes it.
     */
    var controllerButton: ControllerButton? = null
    var keyCode: Int? = null
    var gameInputButtonTable: Table
    lateinit var removeButton: TextButton
    lateinit var cancelButton: TextButton

    /**
     * One grid cell: an icon for the game input, its name, and an icon for the pad button
     * currently mapped to that input.
     */
    class ControllerGameInputButton : Button {
        var gameInput: GameInput? = null
        /**
         * Filled by update from the menu or in-game mapping lookup, depending on menuButton.
         */
        var buttonCode: ControllerButton? = null
        var gameInputRegion: TextureRegion? = null
        var buttonRegion: TextureRegion? = null
        var input: GameInput? = null
        var str: String? = null
        var nameLabel: Label = Label("", Global.assets.uiSkin)
        var keyCode = -1
        var image0 = Image()
        var image1 = Image()
        var image2 = Image()
        /**
         * Chooses which InputManager lookup update uses for the currently bound pad button.
         */
        var menuButton = false

        /**
         * The images and label ignore touches so that presses land on the Button itself and reach
         * its listeners; long names are cut with ".." to fit the 60px label cell.
         */
        constructor() : super(Global.assets.uiSkin, "outline") {
            image1.touchable = Touchable.disabled
            image2.touchable = Touchable.disabled
            nameLabel.touchable = Touchable.disabled
            nameLabel.setEllipsis("..")
        }

        /**
         * Calls update at once, so the cell shows its icons and name as soon as it is created.
         */
        constructor(gameInput: GameInput, menuButton: Boolean) : this() {
            this.gameInput = gameInput
            this.menuButton = menuButton
            update()
        }

        /**
         * Rebuilds the cell as three columns: a 16px input icon, a 60x16 name label and a 16px pad
         * icon. An empty cell of the same size stands in for a missing icon so that every button
         * keeps the same column layout.
         */
        fun update() {
            clearChildren()
            if (gameInput != null) {
                val controllerButton = if (menuButton) InputManager.getMenuControllerButton(gameInput!!)
                else InputManager.getInGameControllerButton(gameInput!!)
                buttonCode = controllerButton
                gameInputRegion = Global.assets.getGameInputImage(gameInput)
            }
            // Recomputed on every call, so when the lookup yields no pad button the old pad icon
            // is dropped and its slot is left blank.
            buttonRegion = buttonCode?.let { Global.assets.getPadKeyImage(it) }

            if (gameInputRegion != null) {
                image2.drawable = TextureRegionDrawable(gameInputRegion)
                add(image2).size(16f).space(2f)
            } else add().size(16f).space(2f)
            nameLabel.setText(gameInput?.name ?: "")
            add(nameLabel).size(60f, 16f).space(2f)

            if (buttonRegion != null) {
                image1.drawable = TextureRegionDrawable(buttonRegion)
                add(image1).size(16f).space(2f)
            } else add().size(16f).space(2f)
        }
    }

    init {
        for (gameInput in possibleGameInputs) {
            val button = ControllerGameInputButton(gameInput, false)
            // Binds the chosen input to the pad button's ordinal in the in-game map, then
            // refreshes the settings window; returning true consumes the touch.
            button.onTouchDown {
                controllerButton?.let {
                    InputManager.controllerMapping.setInGameKey(it.ordinal, gameInput)
                    Windows.settingsWindow.updateControllerBinding()
                    hideTable()
                }
                true
            }
            // Hover shows the input's name and description as a tooltip, only when the description
            // is non-empty; leaving the button releases it.
            button.addListener(object : InputListener() {
                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    gameInput.desc?.let {
                        if (it != "") TooltipManager.setTooltip(button, null, null,
                                "${gameInput.name}\n$it", 0f)
                    }
                }
            })
            buttons.add(button)
        }

        // Same wiring as the in-game loop, but writes through setMenuKey into the menu map.
        for (gameInput in possibleMenuInputs) {
            val button = ControllerGameInputButton(gameInput, true)
            button.onTouchDown {
                controllerButton?.let {
                    InputManager.controllerMapping.setMenuKey(it.ordinal, gameInput)
                    Windows.settingsWindow.updateControllerBinding()
                    hideTable()
                }
                true
            }
            button.addListener(object : InputListener() {
                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    gameInput.desc?.let {
                        if (it != "") TooltipManager.setTooltip(button, null, null,
                                "${gameInput.name}\n$it", 0f)
                    }
                }
            })
            menuButtons.add(button)
        }

        // Same wiring as the in-game loop, except that the tooltip puts a blank line between the
        // name and the description.
        for (gameInput in possibleAnalogueInputs) {
            val button = ControllerGameInputButton(gameInput, false)
            button.onTouchDown {
                controllerButton?.let {
                    InputManager.controllerMapping.setInGameKey(it.ordinal, gameInput)
                    Windows.settingsWindow.updateControllerBinding()
                    hideTable()
                }
                true
            }
            button.addListener(object : InputListener() {
                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    gameInput.desc?.let {
                        if (it != "") TooltipManager.setTooltip(button, null, null,
                                "${gameInput.name}\n\n$it", 0f)
                    }
                }
            })
            analogueButtons.add(button)
        }
        // Created empty here; setButtons fills it each time the window opens.
        gameInputButtonTable = Table()

        hotKeyToClose = true
        table.add(Label(I18NManager.getBundle("choose_a_new_binding_message"), Global.assets.uiSkin, "little_large", Color.WHITE).apply { setAlignment(Align.center) }).expandX().fill().height(30f).pad(5f).row()
        // Removes whatever the pad button is bound to in the map chosen by isUIKey. Unlike the
        // choice buttons it hides and refreshes even when controllerButton is null, and it hides
        // before refreshing.
        removeButton = TextButton(I18NManager.getBundle("unassign"), Global.assets.uiSkin.get("text_small", TextButton.TextButtonStyle::class.java)).apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                controllerButton?.let {
                    if(isUIKey) InputManager.controllerMapping.removeMenuKey(it)
                    else InputManager.controllerMapping.removeInGameKey(it)
                }
                hideTable()
                Windows.settingsWindow.updateControllerBinding()
                true
            }
            addTooltip(null, null,
                    I18NManager.getBundle("unassign_desc"), 180f, TooltipManager.EPosition.Upper)
        }
        // Only closes the window; the enter override just defers to ClickListener.
        cancelButton = TextButton(I18NManager.getBundle("cancel"), Global.assets.uiSkin.get("text_small", TextButton.TextButtonStyle::class.java)).apply {
            label.touchable = Touchable.disabled
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                }

                override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    TooltipManager.releaseTooltip()
                }

                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    hideTable()
                    return true
                }
            })
        }
        // 600px fits a row of five 100px buttons with 4px spacing (5×100 + 4×4 = 516).
        table.add(gameInputButtonTable).width(600f).expandY().row()
        // The empty growing cell pushes unassign and cancel to the right edge.
        table.add(Table().apply {
            add().growX()
            add(removeButton).pad(5f)
            add(cancelButton).pad(5f)
        })


    }

    /**
     * The analogue check comes first, so a stick shows analogue inputs even when isUIKey is set.
     * Otherwise the menu list or the in-game list is shown, five per row.
     */
    fun setButtons() {
        gameInputButtonTable.clearChildren()
        if(controllerButton.equalsAmong(ControllerButton.LEFTANALOGUE, ControllerButton.RIGHTANALOGUE)) {
            for (i in analogueButtons.indices) {
                val button = analogueButtons[i]
                gameInputButtonTable.add(button).size(100f, 22f).space(4f)
                // Breaks the row after every fifth button (indices 4, 9, 14…); the four analogue
                // buttons fill a single row without a break.
                if (i % 5 == 4) gameInputButtonTable.row()
            }
        } else if(isUIKey) {
            for (i in menuButtons.indices) {
                val button = menuButtons[i]
                gameInputButtonTable.add(button).size(100f, 22f).space(4f)
                if (i % 5 == 4) gameInputButtonTable.row()
            }
        } else {
            for (i in buttons.indices) {
                val button = buttons[i]
                gameInputButtonTable.add(button).size(100f, 22f).space(4f)
                if (i % 5 == 4) gameInputButtonTable.row()
            }
        }

    }

    /**
     * Layout and icons are rebuilt before super.open, so every opening reflects the current
     * controllerButton, isUIKey and mapping; keyboard focus is taken only when the base open
     * succeeds.
     */
    override fun open(): Boolean {
        setButtons()
        updateButtons()
        if (super.open()) {
            setKeyboardFocus()
            return true
        }
        return false
    }

    /**
     * Uses the same branch order as setButtons, so focus moves over exactly the visible grid. Its
     * first button gets initial focus, and unassign and cancel are appended after the grid;
     * indexing [0] relies on every list being built from a non-empty array.
     */
    override fun addFocusableActors() {
        if(controllerButton.equalsAmong(ControllerButton.LEFTANALOGUE, ControllerButton.RIGHTANALOGUE)) {
            for (button in analogueButtons) addFocusableActor(button)
            firstFocuseActor = analogueButtons[0]
        } else if(isUIKey) {
            for (button in menuButtons) addFocusableActor(button)
            firstFocuseActor = menuButtons[0]
        } else {
            for (button in buttons) addFocusableActor(button)
            firstFocuseActor = buttons[0]
        }
        addFocusableActor(removeButton)
        addFocusableActor(cancelButton)
    }



    /**
     * Refreshes the pad-button icons on the in-game, menu and analogue buttons, since the mapping may have changed
     * since they were built.
     */
    fun updateButtons() {
        // All three lists are refreshed, not just the visible one, because each button reads its
        // own mapping.
        for (button in buttons) button.update()
        for (button in menuButtons) button.update()
        for (button in analogueButtons) button.update()
    }

}
