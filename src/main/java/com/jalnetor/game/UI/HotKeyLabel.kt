/*
 * Builds a row of small hotkey icons for a game input: a mouse-button image, a key image, and then
 * either an input icon or a text label, each added only when its region or text applies. The data
 * constructors store the input, an optional override button type and text, then call update() to
 * fill the row and attach the shared listener. update() rebuilds the row from scratch and adds
 * nothing unless settings exist and showHotKeys is on. The listener reads the same fields, so
 * tooltips and click rebinding follow whatever input and buttonType hold at event time.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager

open class HotKeyLabel : Table{

    var input: GameInput? = null
    var str: String? = null

    /**
     * When set, this replaces input for the key image and for rebinding on click, but the tooltip
     * and the input icon still come from input.
     */
    var buttonType: GameInput? = null

    var image0: Image = Image()
    var image1: Image = Image()
    var image2: Image = Image()

    /**
     * When true, neither the input icon nor the text label is added, so only the mouse and key
     * images can appear.
     */
    var noGameInputRegion = false

    var buttonRegion: TextureRegion? = null
    var mouseButtonRegion: TextureRegion? = null
    var gameInputRegion: TextureRegion? = null

    // shows a tooltip for the input on hover and rebinds the key on click
    var listener: InputListener = object : InputListener() {
        override fun enter(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            fromActor: Actor?
        ) {
            Global.hud?.buttonInfos?.let {
                // Tooltips appear only while the HUD's button info panel is visible.
                if(it.isVisible && input != null){
                    var tooltip: String? = null
                    when(input){
                        GameInput.SELECT, GameInput.CANCEL, GameInput.CANCEL_OR_MENU-> tooltip = input?.displayName
                        GameInput.INVENTORY, GameInput.ZOOMOUT, GameInput.ZOOMIN, GameInput.ROTATEL, GameInput.ROTATER, GameInput.END, GameInput.PREV, GameInput.NEXT, GameInput.INFO, GameInput.NEXT_CHAR -> {
                            // These inputs look up their tooltip text in the localisation bundle,
                            // using the enum constant name as the key; inputs outside both groups
                            // get no tooltip.
                            tooltip = I18NManager.getBundle(input?.name ?: "")
                        }
                        else -> {}
                    }
                    if(!tooltip.isNullOrEmpty()){
                        TooltipManager.setTooltip(this@HotKeyLabel, null, null, tooltip, 150f, TooltipManager.EPosition.Down)
                    }
                }
            }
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
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean {
            // buttonType takes priority over input, and returning true claims the touch even when
            // neither is set.
            if(buttonType != null){
                InputManager.setKey(buttonType!!)
            }
            else if(input != null){
                InputManager.setKey(input!!)
            }
            return true
        }
    }

    var label: Label = Label("", Global.assets.uiSkin)

    /**
     * Creates an empty table with the UI skin; unlike the other constructors, it neither fills the
     * row nor adds the listener.
     */
    constructor(): super(Global.assets.uiSkin){
    }

    constructor(input: GameInput?, buttonType: GameInput, str: String? = null): this(){
        this.input = input
        this.str = str
        this.buttonType = buttonType
        update()
        addListener()
    }

    constructor(input: GameInput?, str: String? = null, noGameInputRegion:Boolean = false): this(){
        this.input = input
        this.str = str
        this.noGameInputRegion = noGameInputRegion
        update()
        addListener()
    }

    fun addListener(){
        addListener(listener)
    }

    fun update(){
        // Children are cleared first so repeated calls don't stack duplicate images.
        clearChildren()
        Settings.setting?.let {
            if(it.showHotKeys) {
                if(buttonType != null){
                    buttonRegion = Global.assets.getKeyImage(buttonType!!)
                }
                else {
                    mouseButtonRegion = Global.assets.getMouseKeyImage(input)
                    buttonRegion = Global.assets.getKeyImage(input)
                }
                // The icon is only fetched when no text is given; with str set, the region keeps
                // its earlier value (null on a first update), so the else branch shows str as the
                // label.
                if (str == null)
                    gameInputRegion = Global.assets.getGameInputImage(input)

                if(mouseButtonRegion != null){
                    image0.setDrawable(TextureRegionDrawable(mouseButtonRegion!!))
                    add(image0).size(16f)
                }

                if (buttonRegion != null) {
                    image1.setDrawable(TextureRegionDrawable(buttonRegion))
                    add(image1).size(16f)
                }

                if(!noGameInputRegion) {
                    if (gameInputRegion != null) {
                        image2.setDrawable(TextureRegionDrawable(gameInputRegion))
                        add(image2).size(16f)
                    } else {
                        label.setText(str)
                        add(label)
                    }
                }
            }
        }
    }
}
