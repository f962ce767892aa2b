/*
 * Draws a book item with a stat or ability icon, a localized label and a stack count, both inside
 * an item slot and on the floor. Floor drawing makes two passes over the same view unit: first
 * through the outline shader, then plainly over it.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.BookModel

class BookView(model: BookModel) : ItemView(model) {
    /**
     * A stat book takes its icon from the stat, which must then be non-null; other books use the
     * ability's icon name, falling back to "unknown".
     */
    var iconRegion: TextureRegion =
        if (model.isStat) model.stat!!.getIcon()
        else Global.assets.getIcon(model.ability?.info?.iconName ?: "unknown")
    var scrollBackRegion: TextureRegion = Global.assets.getIcon("book")
    var bookString: String = I18NManager.getBundle("book")

    init {
        vu = Global.assets.viewUnitsMap["book"]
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
        if (iconRegion != null) {
            // Ability icons are offset further left and down (17, 16) than stat icons (11, 12).
            if ((model as BookModel).ability != null)
                batch.draw(iconRegion, x - 17f, y - 16f)
            else
                batch.draw(iconRegion, x - 11f, y - 12f)
        }
        batch.color = Color.WHITE
        Global.assets.infoFont.draw(batch, bookString, x - 12f, y + 15f)
        val amount: Int = (model as BookModel).amount
        // Amounts of zero or less are not printed.
        if (amount > 0)
            Global.assets.font.draw(batch, amount.toString(), x + 16f, y - 10f)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        ShaderLoader.setOutlineShader(
            batch,
            2048f,
            2048f,
            1f,
            Color.WHITE,
            false
        )
        vu?.draw(batch, 0f, dir, 0, x, y, 1f, 1f, 0f, null)
        // The batch is ended so the outlined pass is flushed before the shader is cleared and the
        // plain pass is drawn over it.
        batch.end()
        batch.shader = null
        batch.begin()
        vu?.draw(batch, 0f, dir, 0, x, y, 1f, 1f, 0f, null)
    }
}
