/*
 * Draws a shrine unit and, when its model holds an item, that item's view floating above it. On
 * construction the item is marked onRoom false and its view is created through the view
 * controller. The normal and tint passes use the same transform and bobbing offset.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.model.devices.ItemShrineModel
import kotlin.math.sin

class ItemShrineView(model: ItemShrineModel, assets: Assets) : UnitView(model, assets) {

    init {
        if ((this.model as ItemShrineModel).itemModel != null) {
            (this.model as ItemShrineModel).itemModel?.onRoom = false
            Global.vc.createView((this.model as ItemShrineModel).itemModel!!)
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // The shrine's transform is applied so the item follows it. The item sits 50 units above
        // dy and bobs by up to 3 units as stateTime advances.
        val transform = computeTransform()
        applyTransform(batch, transform)

        (((model as ItemShrineModel).itemModel?.view as? ItemView)?.drawItemCenter(batch, 1f, dx,
            dy + 50f + 3f * sin(stateTime * 2.0f), scaleX, scaleY, rotation, true))

        resetTransform(batch)
    }

    override fun drawTint(batch: Batch, color: Color) {
        val transform = computeTransform()
        applyTransform(batch, transform)

        // The tint shader is set before the item is drawn, and the transform is reset before the
        // shrine's own tint pass.
        ShaderLoader.setTintShader(batch, 1024f, 1024f, color)
        (((model as ItemShrineModel).itemModel?.view as? ItemView)?.drawItemCenter(batch, 1f, dx,
            dy + 50f + 3f * sin(stateTime * 2.0f), scaleX, scaleY, rotation, false))

        resetTransform(batch)
        super.drawTint(batch, color)
    }
}
