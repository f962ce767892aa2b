/*
 * A table that paints a perk icon stretched to its own bounds. The icon is drawn first, so child
 * actors render over it, and it can be set by name or cleared.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global

class PerkIconPresenter() : Table() {
    var icon: TextureRegion? = null

    constructor(name: String) : this() {
        icon = Global.assets.getPerkIcon(name)
    }

    fun setIcon(name: String) {
        icon = Global.assets.getPerkIcon(name)
    }

    fun removeIcon() {
        icon = null
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        icon?.apply {
            batch.draw(this, x, y, width, height)
        }
        super.draw(batch, parentAlpha)
    }
}
