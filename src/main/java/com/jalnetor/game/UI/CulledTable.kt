package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global

/**
 * A table that hands its culling area on to the culled tables inside it, each in its own
 * coordinates, so that in a scroll pane the children of nested tables that lie outside the view
 * are not drawn either, however deep they are. Outside a scroll pane it draws everything.
 * It holds the UI skin, so that its callers set backgrounds by drawable name.
 */
open class CulledTable : Table(Global.assets.uiSkin) {

    private val areaFromParent = Rectangle()
    private var culledByParent = false

    override fun draw(batch: Batch, parentAlpha: Float) {
        val area = cullingArea
        for (child in children) {
            if (child is CulledTable) child.cullFrom(area)
        }
        super.draw(batch, parentAlpha)
    }

    private fun cullFrom(parentArea: Rectangle?) {
        if (parentArea == null) {
            if (culledByParent) setCullingArea(null)
            culledByParent = false
            return
        }
        areaFromParent.set(parentArea.x - x, parentArea.y - y, parentArea.width, parentArea.height)
        setCullingArea(areaFromParent)
        culledByParent = true
    }

    /**
     * An area handed on by the old parent does not hold anywhere else.
     */
    override fun setParent(parent: Group?) {
        if (culledByParent) {
            setCullingArea(null)
            culledByParent = false
        }
        super.setParent(parent)
    }
}
