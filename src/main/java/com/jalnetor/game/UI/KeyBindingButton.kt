/*
 * Shows one GameInput binding as an outlined button. The row holds an input icon (or an empty
 * 16-pixel placeholder), the name shortened with "..", an optional mouse-button icon, and a key
 * icon or "N/A". The secondary constructor stores the input and menu flag, lays the row out with
 * update, then attaches the listener; the no-argument constructor does none of these. Hovering
 * shows the input's description as a tooltip, and pressing passes the input and flag to the shared
 * key selection window and opens it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TooltipManager

open class KeyBindingButton(): Button(Global.assets.uiSkin, "outline") {
    var buttonRegion: TextureRegion? = null
    var gameInputRegion: TextureRegion? = null
    var mouseButtonRegion: TextureRegion? = null
    var nameLabel = Label("", Global.assets.uiSkin).apply {
        this.setEllipsis("..")
    }
    var image0 = Image()
    var image1 = Image()
    var image2 = Image()
    var inputListener:InputListener = object : InputListener() {
        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            // With no input, the elvis `return` leaves enter before any tooltip is set.
            TooltipManager.setTooltip(this@KeyBindingButton, null, null, input?.desc ?: return)
        }

        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
            TooltipManager.releaseTooltip()
        }

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            // Without an input the press is still consumed by returning true, but no window opens.
            val theInput = input ?: return true
            Windows.keyButtonSelectedWindow.isUIKey = this@KeyBindingButton.menuButton
            Windows.keyButtonSelectedWindow.input = theInput
            Windows.keyButtonSelectedWindow.open()
            return true
        }
    }
    var input: GameInput? = null
    var menuButton: Boolean = false

    constructor(input: GameInput, menuButton: Boolean): this() {
        this.input = input
        this.menuButton = menuButton
        this.update()
        addListener()
    }
    fun addListener()
    {
        this.addListener(inputListener)
    }
    /**
     * update clears the children and rebuilds the row, so it can run again after input or
     * menuButton change. menuButton chooses between the menu and in-game key images.
     */
    fun update(){
        this.clearChildren()
        this.buttonRegion = if(menuButton) Global.assets.getMenuKeyImage(input) else Global.assets.getInGameKeyImage(input)
        this.gameInputRegion = Global.assets.getGameInputImage(input)
        if(gameInputRegion != null) {
            this.image2.drawable = TextureRegionDrawable(gameInputRegion)
            this.add(image2).size(16f).space(2f)
        }else{
            this.add(Table()).size(16f).space(2f)
        }
        this.nameLabel.setText(input?.name ?: "")
        this.add(this.nameLabel).width(74f).space(2f)
        // The mouse-button icon is added only when mouseButtonRegion is non-null at the time
        // update runs.
        if(mouseButtonRegion != null) {
            this.image0.drawable = TextureRegionDrawable(mouseButtonRegion)
            this.add(image0).size(16f).space(2f)
        }
        if(buttonRegion != null)
        {
            this.image1.drawable = TextureRegionDrawable(buttonRegion)
            this.add(image1).size(16f).space(2f)
        }else {
            this.add(Label("N/A", Global.assets.uiSkin)).size(16f).space(2f)
        }

    }
}
