/*
 * Callback that detaches the given boss image from its parent.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.scenes.scene2d.ui.Image

private class BossImageRemoveAction(private val img: Image) : () -> Unit {
    override fun invoke() {
        img.remove()
    }
}
