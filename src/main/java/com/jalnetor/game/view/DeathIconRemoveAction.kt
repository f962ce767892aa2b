/*
 * Callback that detaches the given death icon image from its parent.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.scenes.scene2d.ui.Image

private class DeathIconRemoveAction(private val img: Image) : () -> Unit {
    override fun invoke() {
        img.remove()
    }
}
