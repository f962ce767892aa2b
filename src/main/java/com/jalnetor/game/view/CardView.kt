/*
 * Draws a card item as a small card back with its short name printed over it. The same routine
 * serves slot drawing and floor drawing at the actor's own position.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.model.items.CardModel
import com.jalnetor.game.model.items.ItemModel

class CardView(model: ItemModel) : ItemView(model) {

    var cardName: String?=null
    var nString = 4
    var shortName = ""
    var cardBackRegion: TextureRegion = Global.assets.getIcon("card_small")

    init {
        vu = Global.assets.viewUnitsMap["scroll"]
        cardName = (model as? CardModel)?.cardName
        shortName = (model as? CardModel)?.shortName ?: ""
        // The short name's length picks the text offset in drawItemCenter.
        nString = shortName.length
    }


    override fun drawItemCenter(
        batch: Batch,
        parentAlpha: Float,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        outlined: Boolean, color: Color?
    ) {
        batch.color = color ?: model.color
        batch.draw(cardBackRegion, x - 18f, y - 18f)

        // The shared outlined font is recolored to the skin's base font color before drawing and
        // is left that way afterwards.
        Global.assets.pixelOutlinedFont.color = Global.assets.uiSkin.getColor("base_font_color")
        Global.assets.pixelOutlinedFont.draw(
            batch,
            shortName,
            x - (if (nString <= 4) 11f else 14f),
            y + 8f
        )
        batch.color = Color.WHITE
    }


    override fun draw(batch: Batch, parentAlpha: Float) {
        // Floor drawing reuses the slot routine at the actor's position with unit scale and no
        // rotation.
        drawItemCenter(batch, parentAlpha, x, y, 1f, 1f, 0f)
    }
}
