/*
 * Shows the party's security level as a meter image with an indicator drawn over it. Assigning
 * party refreshes security through update(). A tooltip reads the current security value each time
 * it is shown.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party

class SecurityPresenter : Table() {
    var security = 0
    var party: Party? = null
        set(value) {
            field = value
            update()
        }

    var securityIndicator: TextureAtlas.AtlasRegion? = Global.assets.getTextureAtlas("ui.atlas").findRegion("security_indicator")

    var image = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("security_meter"))

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // The indicator moves 16 px per level; e.g. security 2 draws at x+68, y+12.
        batch.draw(securityIndicator, x + 40 + security * 16f - 4, y + 8 + 4f)
    }

    init {
        addActor(image)
        // Both lambdas are evaluated when the tooltip appears, so they reflect later updates.
        addTooltip({ "Security_arg".bundle(security.toString()) }, { "Security_desc".bundle() }, TooltipManager.EPosition.Down, 200f, true)
    }

    fun update() {
        // Without a party the meter shows 0.
        security = party?.security ?: 0
    }
}
