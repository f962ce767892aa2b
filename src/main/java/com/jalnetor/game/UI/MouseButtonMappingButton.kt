/*
 * Shows one mouse-button binding as a row of three cells: the mouse button's icon, the icon of the
 * game input that InputManager binds to that code, and the input's name. The secondary constructor
 * stores the code and builds the row. The primary constructor leaves keyCode at -1 and the button
 * empty until update is called.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.managers.InputManager

open class MouseButtonMappingButton() : Button(Global.assets.uiSkin, "outline") {
    var keyCode = -1
    var image0 = Image()
    var gameInput: GameInput? = null
    var input: GameInput? = null
    var gameInputRegion: TextureRegion? = null
    var buttonRegion: TextureRegion? = null
    var nameLabel = Label("", Global.assets.uiSkin)
    var image1 = Image()
    var image2 = Image()
    var menuButton = false

    init {
        // Names longer than the label's 60-unit cell are cut short and end in two dots.
        this.nameLabel.setEllipsis("..")
    }

    constructor(keyCode: Int, menuButton: Boolean) : this(){
        this.keyCode = keyCode
        this.menuButton = menuButton
        update()
    }

    fun update(){
        // Clearing first lets update run again after a rebinding without stacking up cells.
        clearChildren()
        gameInput = InputManager.getKeyInput(keyCode)
        gameInputRegion = Global.assets.getGameInputImage(gameInput)
        buttonRegion = Global.assets.getMouseButtonImage(MouseButtons.numberToEnum(keyCode))
        if (buttonRegion!=null) {
            image1.setDrawable(TextureRegionDrawable(buttonRegion))
            add(image1).size(16f).space(2f)
            // The image does not take touches, so presses go to the button itself.
            image1.touchable = Touchable.disabled
        }
        else{
            // An empty 16-unit cell keeps the following cells aligned when no icon exists.
            add().size(16f).space(2f)
        }
        if (gameInputRegion!=null) {
            image2.setDrawable(TextureRegionDrawable(gameInputRegion))
            add(image2).size(16f).space(2f)
            image2.touchable = Touchable.disabled
        }
        else{
            add().size(16f).space(2f)
        }
        // Shows N/A when no input is bound to the code.
        nameLabel.setText(gameInput?.name?:"N/A")
        nameLabel.touchable = Touchable.disabled
        add(nameLabel).size(60f, 16f).space(2f)
    }
}
