/*
 * Shows one raw key code as a 16-pixel image taken from the asset key images. When no image exists
 * for that code, it shows a label with the libGDX key name instead. The secondary constructor
 * stores the code and calls update; until then keyCode stays at -1 and the table is empty.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput

open class KeyMappingButton():Table() {
    var buttonRegion: TextureRegion? = null
    var gameInputRegion: TextureRegion? = null
    var mouseButtonRegion: TextureRegion? = null
    var nameLabel = Label("", Global.assets.uiSkin)
    var input: GameInput? = null
    var keyCode = -1
    var menuButton = false
    var image0 = Image()
    var image1 = Image()
    var image2 = Image()
    constructor(keyCode: Int): this() {
        this.keyCode = keyCode
        this.menuButton = this.menuButton
        this.update()
    }
    /**
     * Clearing the children first makes repeated calls replace the single cell instead of
     * appending another one.
     */
    fun update(){
        this.clearChildren()
        this.buttonRegion = Global.assets.getKeyImage(keyCode)
        if(buttonRegion != null)
        {
            this.image1.drawable = TextureRegionDrawable(buttonRegion)
            this.add(image1).size(16f).space(2f)
        }else {
            this.add(Label(Input.Keys.toString(keyCode), Global.assets.uiSkin)).size(16f).space(2f)
        }
    }
}
