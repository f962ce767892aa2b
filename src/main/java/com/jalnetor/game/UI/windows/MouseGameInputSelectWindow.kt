/*
 * Shows a modal grid of game inputs so that the mouse button code held in `keyCode` can be bound
 * to one of them. Clicking an input button stores the binding through `setMouseKey`, refreshes the
 * settings window's key bindings and closes the window. The unassign button removes the binding
 * for `keyCode`, and cancel only closes the window. `open` rebuilds the grid and re-reads the
 * current mapping first. As a result, each button shows its input's icon, its name and the mouse
 * button now mapped to it.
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
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import ktx.actors.setKeyboardFocus

object MouseGameInputSelectWindow : BaseWindow(
    autoClose = true,
    hotKeyToClose = true,
    windowSize = BaseWindow.EWindowSize.Normal, windowPos = BaseWindow.EWindowPosition.Center)
{
    /**
     * The order of this array fixes the order of the grid, which is filled left to right in rows
     * of five.
     */
    lateinit var possibleGameInputs : Array<GameInput>
    lateinit var buttons : List<MouseGameInputSelectWindow.MouseGameInputButton>
    lateinit var cancelButton: TextButton
    lateinit var removeButton: TextButton

    lateinit var gameInputButtonTable: Table

    var isUIKey = false
    var keyCode: Int? = null

    init {
        possibleGameInputs = arrayOf(
            GameInput.SELECT,
            GameInput.CANCEL,
            GameInput.CANCEL_OR_MENU,
            GameInput.UNDO,
            GameInput.OPEN_PIE_MENU,
            GameInput.END,
            GameInput.NEXT_CHAR,
            GameInput.PREV_CHAR,
            GameInput.MAP,
            GameInput.CARD,
            GameInput.MENU,
            GameInput.ZOOMIN,
            GameInput.ZOOMOUT,
            GameInput.ROTATEL,
            GameInput.ROTATER,
            GameInput.SET_DEFAULT,
            GameInput.INVENTORY,
            GameInput.DL,
            GameInput.DR,
            GameInput.UR,
            GameInput.UL,
            GameInput.PANL,
            GameInput.PANR,
            GameInput.PANU,
            GameInput.PAND,
            GameInput.INFO,
            GameInput.TOGGLE_PAN,
            GameInput.F1,
            GameInput.F2,
            GameInput.F3,
            GameInput.F4,
            GameInput.F5,
            GameInput.F6,
            GameInput.F7,
            GameInput.F8,
            GameInput.SKILL1,
            GameInput.SKILL2,
            GameInput.SKILL3,
            GameInput.SKILL4,
            GameInput.SKILL5,
            GameInput.SKILL6,
            GameInput.QUICK_SLOT1,
            GameInput.QUICK_SLOT2,
            GameInput.QUICK_SLOT3,
            GameInput.QUICK_SLOT4,
            GameInput.QUICK_SLOT5,
            GameInput.QUICK_SLOT6,
            GameInput.FUNCTION,
            GameInput.PUSH,
            GameInput.SWAP_GEARS

        )
        // Each button is built once here and reused on every open. Its touch handler captures that
        // button's `GameInput` as the target of the binding.
        buttons = possibleGameInputs.map {
            MouseGameInputButton(it,false).apply {
                onTouchDown {
                    // When `keyCode` is null, the touch is still consumed, but no binding changes
                    // and the window stays open.
                    if (keyCode != null)
                    {
                        InputManager.keyMapping.setMouseKey(keyCode!!,it)
                        Windows.settingsWindow.updateKeyBinding()
                        hideTable()
                    }
                    true
                }
                addListener(object : InputListener() {
                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        TooltipManager.releaseTooltip()
                    }
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        val name = gameInput?.name ?: ""
                        val desc = gameInput?.desc ?: ""
                        // A tooltip appears only for inputs that have a description; a name alone
                        // shows nothing.
                        if (desc != "")
                        {

                            TooltipManager.setTooltip(this@apply,
                                name,
                                null,
                                desc)
                        }

                    }
                })
            }
        }


        gameInputButtonTable = Table()


        setHotKeyToClose(true)


        // A centred header label that asks the player to choose a binding.
        table.add(Label(I18NManager.getBundle("choose_a_new_binding_message"), Global.assets.uiSkin, "little_large", Color.WHITE).apply {
            setAlignment(Align.center)
        }).expandX().fill().height(30f).pad(5f).row()

        removeButton = TextButton(I18NManager.getBundle("unassign"),
            Global.assets.uiSkin["text_small", TextButton.TextButtonStyle::class.java]).apply {
            // The label ignores touches so that presses reach the button's own listener.
            label.touchable = Touchable.disabled
            onTouchDown {
                // The window closes and the settings view refreshes even when there is no
                // `keyCode` to unassign.
                if (keyCode != null)
                {
                    InputManager.keyMapping.removeInGameKey(keyCode!!)
                }
                hideTable()
                Windows.settingsWindow.updateKeyBinding()
                true
            }
        }
        removeButton.addTooltip(null, null, I18NManager.getBundle(
            "unassign_desc"
        ), 180f, TooltipManager.EPosition.Upper)



        cancelButton = TextButton(I18NManager.getBundle("cancel"),
            Global.assets.uiSkin["text_small", TextButton.TextButtonStyle::class.java]).apply {
            label.touchable = Touchable.disabled
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                }
                // Leaving the cancel button releases any tooltip that is currently shown.
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)

                    TooltipManager.releaseTooltip()
                }
                // Pressing cancel closes the window at once without touching the key mapping.
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    hideTable()
                    return true
                }

            })
        }

        // The grid has a fixed width of 600 and takes the spare vertical space. The row below it
        // holds the unassign and cancel buttons.
        table.add(gameInputButtonTable).width(600f).expandY().row()
        table.add(Table().apply {
            // This empty growing cell pushes unassign and cancel to the right edge.
            add().growX()
            add(removeButton).pad(5f)
            add(cancelButton).pad(5f)
        })
    }

    /**
     * Clearing first keeps repeated opens from adding the same buttons again. For example, with
     * the 50 inputs above, a row break follows indices 4, 9, … 49, which gives 10 rows of 5.
     */
    fun setButtons() {
        gameInputButtonTable.clearChildren()
        buttons.forEachIndexed { i,button ->
            gameInputButtonTable.add(button).size(100f,22f).space(4f)
            // five buttons per row
            if (i%5==4)
            {
                gameInputButtonTable.row()
            }
        }
    }

    /**
     * The grid and the mapping icons are refreshed before the window is shown. Keyboard focus is
     * taken only when the base `open` succeeds.
     */
    override fun open(): Boolean {
        setButtons()
        updateButtons()
        if (super.open())
        {
            setKeyboardFocus()
            return true
        }
        return false
    }

    /**
     * Focus moves through the grid buttons first, then unassign and cancel. `buttons[0]` requires
     * at least one input in the list.
     */
    override fun addFocusableActors() {
        buttons.forEach {
            addFocusableActor(it)
        }
        setFirstFocuseActor(buttons[0])

        addFocusableActor(this.removeButton)
        addFocusableActor(this.cancelButton)
    }

    /**
     * Re-reads the key mapping for every button, so the mouse icons match bindings changed
     * elsewhere.
     */
    fun updateButtons() {

        buttons.forEach {
            it.update()
        }
    }

    /**
     * One grid cell laid out as [input icon][name][mapped mouse button icon], each part separated
     * by 2 px.
     */
    class MouseGameInputButton : Button
    {
        // The children ignore touches so that the button itself receives enter, exit and touch
        // events.
        constructor() : super(Global.assets.uiSkin,"outline") {
            image1.touchable = Touchable.disabled
            image2.touchable = Touchable.disabled
            nameLabel.touchable = Touchable.disabled
        }
        constructor(gameInput: GameInput, menuButton: Boolean) : this() {
            this.gameInput = gameInput
            this.menuButton = menuButton
            update()
        }

        fun update() {
            // Clearing children lets `update` run any number of times without adding cells.
            clearChildren()

            // When `gameInput` is null, both regions keep their earlier values; on a fresh button
            // these are null, so both slots stay empty.
            gameInput?.let { gameInput ->

                gameInputRegion = Global.assets.getGameInputImage(gameInput)

                // A null result means no mouse button is mapped to this input, and the right-hand
                // icon is then cleared.
                val mouseFunction = InputManager.keyMapping.findMouseButtonCode(gameInput)

                if (mouseFunction != null) {
                    buttonRegion = Global.assets.getMouseButtonImage(
                        MouseButtons.numberToEnum(mouseFunction))
                } else {
                    buttonRegion = null
                }
            }



            if (gameInputRegion != null) {
                image2.drawable = TextureRegionDrawable(gameInputRegion)
                add(image2).size(16f).space(2f)
            } else {
                // An empty 16 px cell keeps the name column in line when there is no icon.
                add().size(16f).space(2f)
            }

            nameLabel.setText(gameInput?.name ?: "")
            add(nameLabel).size(60f, 16f).space(2f)

            if (buttonRegion != null) {
                image1.drawable = TextureRegionDrawable(buttonRegion)
                add(image1).size(16f).space(2f)
            } else {
                add().size(16f).space(2f)
            }

        }

        var image0 : Image = Image()
        var image1 : Image = Image()
        var image2 : Image = Image()
        var input : GameInput? = null
        var str : String? = null
        var gameInput : GameInput? = null
        var nameLabel : Label = Label("", Global.assets.uiSkin)
        var menuButton : Boolean = false
        // These regions are cached between `update` calls and are rewritten only when `gameInput`
        // is set.
        var gameInputRegion : TextureRegion? = null
        var buttonRegion : TextureRegion? = null
    }


}
