/*
 * Draws an item's view over a table background, clipped to a rectangle inset from the edges.
 * Assigning itemModel also resolves itemView, which becomes null when the model's view is not an
 * ItemView.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.view.ItemView

class ItemPotraitTable(tint:Boolean = false): Table() {
    var itemView: ItemView? = null
    var itemModel: ItemModel? = null
        set(value) {
            field = value
            itemView = value?.view as? ItemView
        }
    init {
        if (tint) {
            this.add(TintedTable()).grow()
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // Flushing before clipBegin draws the pending background unclipped, so the scissor only
        // affects the item sprite.
        batch.flush()
        if (clipBegin(x + 8f, y + 5, width - 8f, height - 8f)) {
            itemView?.drawItemCenter(batch, parentAlpha, x + width * 0.5f, y + height * 0.5f, 1f, 1f, 0f, true)
            batch.flush()
            clipEnd()
        }
    }
}
