package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

/**
 * Row of three fixed cells: a 16×16 pad key image, a 16×16 game input image and a 60×16 name
 * label.
 */
open class ControllerMappingButton: Button {
    var buttonCode: ControllerButton? = null
    var buttonRegion: TextureRegion? = null
    var input: GameInput? = null
    var gameInputRegion: TextureRegion? = null
    var gameInput: GameInput? = null
    var menuButton = false
    var image0 = Image()
    var image1 = Image()
    var nameLabel: Label
    var image2 = Image()
    var keyCode = -1
    var stripped = false

    /**
     * Creates an empty button with the "outline" style.
     */
    constructor() : super(Global.assets.uiSkin, "outline") {
        nameLabel = Label("", Global.assets.uiSkin)
        // Names too long for the 60-wide label cell are truncated with this marker.
        nameLabel.setEllipsis("..")
    }

    /**
     * Creates a button for a controller button.
     *
     * @param buttonCode The controller button shown by this button.
     * @param menuButton Whether the menu mapping is shown instead of the in-game mapping.
     */
    constructor(buttonCode: ControllerButton, menuButton: Boolean) : this(){
        this.buttonCode = buttonCode
        this.menuButton = menuButton
        update()
    }

    /**
     * Rebuilds the button from the game input currently mapped to its controller button:
     * the pad key image, the game input image and the game input name.
     */
    fun update() {
        // Cleared first because update() runs repeatedly; without it each call would append
        // another set of cells. The Image actors are reused across rebuilds.
        clearChildren()
        buttonCode?.let {
            gameInput = if (menuButton) InputManager.getMenuInput(it, false) else InputManager.getInGameInput(it)
            gameInputRegion = Global.assets.getGameInputImage(gameInput)
            buttonRegion = Global.assets.getPadKeyImage(it)
        }
        // A missing image is replaced by an empty 16-wide cell, so the name label stays in the
        // same column.
        if (buttonRegion != null) {
            image1.drawable = TextureRegionDrawable(buttonRegion)
            add(image1).size(16f).space(2f)
            // Disabled so touches land on the button itself and fire its listeners.
            image1.touchable = Touchable.disabled
        } else
            add().size(16f).space(2f)
        if (gameInputRegion != null) {
            image2.drawable = TextureRegionDrawable(gameInputRegion)
            add(image2).size(16f).space(2f)
            image2.touchable = Touchable.disabled
        } else
            add().size(16f).space(2f)
        // Reset on every rebuild; while this is false the hover tooltip with the full name stays
        // hidden.
        stripped = false
        nameLabel.setText(gameInput?.name)
        nameLabel.touchable = Touchable.disabled
        add(nameLabel).size(60f, 16f).space(2f)
    }
}
