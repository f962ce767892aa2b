/*
 * Item view for scrolls. It shows the icon of the item's ability, or the unknown icon, tinted by
 * the item color. The center slot draws a translated short label over the icon, and the quick slot
 * draws the icon alone. On the map the sprite is drawn twice: once with the outline shader, then
 * plainly over it.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.ItemModel

class ScrollView(model: ItemModel): ItemView(model) {

    lateinit var iconRegion: TextureRegion
    lateinit var scrollBackRegion: TextureRegion
    lateinit var scrollString: String

    init {
        val assets = Global.assets
        iconRegion = assets.getIcon(model.useAbility?.info?.iconName ?: "unknown")
        scrollBackRegion = Global.assets.getIcon("scroll'")
        scrollString = I18NManager.getBundle("scroll_short")
        vu = Global.assets.viewUnitsMap["scroll"]
    }

    override fun drawItemCenter(batch: Batch, parentAlpha: Float, x: Float, y: Float, scaleX: Float, scaleY: Float,
                                rot: Float, outlined: Boolean, color: Color?) {
        // A passed color overrides the item color; it is reset to white afterwards so later draws
        // are not tinted.
        batch.color = color ?: model.color
        batch.draw(iconRegion, x - 17f, y - 18f)
        batch.color = Color.WHITE
        Global.assets.infoFont.draw(batch, scrollString, x - 12f, y + 15f)
    }

    override fun drawItemQuick(batch: Batch, parentAlpha: Float, x: Float, y: Float, scaleX: Float, scaleY: Float, rot: Float,
                          outlined: Boolean, color: Color?) {
        batch.color = color ?: model.color
        batch.draw(iconRegion, x - 16f, y - 13f)
        batch.color = Color.WHITE
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        ShaderLoader.setOutlineShader(batch, 2048f, 2048f, 1f, Color.WHITE)
        vu?.draw(batch, 0f, dir, 0, x, y, 1f, 1f, 0f, null)
        // Ending the batch flushes the outline pass before the default shader is restored, and the
        // batch is reopened for the plain pass.
        batch.end()
        batch.shader = null
        batch.begin()
        vu?.draw(batch, 0f, dir, 0, x, y, 1f, 1f, 0f, null)
    }

}
