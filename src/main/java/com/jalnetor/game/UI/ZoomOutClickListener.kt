/*
 * Zooms the view out through Global.vc on each click; the actor passed in must be a HotkeyButton,
 * since clicked casts it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global

class ZoomOutClickListener(private val actor: Actor) : ClickListener() {

    override fun clicked(event: InputEvent, x: Float, y: Float) {
        actor as HotkeyButton
        Global.vc.zoomOut()
    }
}
