/*
 * Groups a UI image with a white title label centred over it; the group takes the image's size,
 * and bigFont selects the larger title style.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global

class ImgLabelActor(str: String, imgName: String, bigFont: Boolean = false): Group() {
    var img: Image = Image(Global.assets.getUIImage(imgName))
    var label: Label = Label(str, Global.assets.uiSkin,  if(bigFont) "title_big" else "title", Color.WHITE)

    init{
        addActor(img)
        addActor(label)
        setSize(img.width, img.height)
        label.setPosition((width - label.width)*.5f, (height - label.height)*.5f)
    }

    /**
     * Recentres the label from the group's current width and height, e.g. after the group has been
     * resized.
     */
    fun updatePosition(){
        label.setPosition((width - label.width)*.5f, (height - label.height)*.5f)
    }

}
