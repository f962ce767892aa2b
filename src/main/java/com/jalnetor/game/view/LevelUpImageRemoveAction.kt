/*
 * Callback that detaches the given level-up image from its parent.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.scenes.scene2d.ui.Image

private class LevelUpImageRemoveAction(private val img: Image) : () -> Unit {
    override fun invoke() {
        img.remove()
    }
}
