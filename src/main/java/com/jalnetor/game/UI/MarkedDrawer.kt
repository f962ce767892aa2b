/*
 * Keeps one shared list of marking units and, for each one, draws a line to its markedTarget plus
 * a target icon on the UI stage. The set, add and remove calls fill the list and set the draw
 * flag. draw(batch) then renders the list each time it is called, unless the UI has focus.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

object MarkedDrawer {
    var draw = false
    var markers = Array<UnitModel>()
    var color = Color(1f, 0.3f, 0.3f, 0.6f)
    /**
     * This is loaded once, on first access of the object. reInit reads it from the atlas again.
     */
    var targetIconRegion: TextureRegion? = Global.assets.getRegion("target_icon", "ui.atlas")
    fun reInit() {
        targetIconRegion = Global.assets.getRegion("target_icon", "ui.atlas")
    }
    /**
     * Collects the enemies of marked that target it, skipping any whose ignoreState is true. When
     * none match, draw keeps its previous value, but draw(batch) still renders nothing for an
     * empty list.
     */
    fun setAndDrawMarkersOf(marked: UnitModel) {
        markers.clear()
        for (unit in marked.getEnemies() ?: emptyList()) {
            if (unit.ignoreState()) continue
            if (unit.markedTarget == marked) markers.add(unit)
        }
        if (markers.size > 0) draw = true
    }
    /**
     * Shows only the given unit's own line, because the list is emptied before the unit is added.
     */
    fun setAndDrawMarkedTargetOf(marker: UnitModel) {
        markers.clear()
        addMarker(marker)
    }
    fun addMarker(marker: UnitModel) {
        markers.add(marker)
        draw = true
    }
    fun removeMarker(marker: UnitModel) {
        // Removal compares by identity, so only that exact instance is dropped. draw turns off
        // once the list is empty.
        markers.removeValue(marker, true)
        if (markers.size <= 0) draw = false
    }
    fun draw(batch: Batch) {
        if (draw && markers.size > 0 && !Global.vc.uiFocus) {
            for (marker in markers) {
                // Units are skipped when their view, or their target's view, is not a UnitView.
                val markerView = marker.view as? UnitView
                val target = marker.markedTarget?.view as? UnitView
                if (markerView != null && target != null) {
                    val markerPos = Global.vc.getStageToUIStageCoord(Vector2(markerView.x, markerView.y))
                    val targetPos = Global.vc.getStageToUIStageCoord(Vector2(target.x, target.y))
                    // Both ends are raised by half of uiY minus 10, so the line meets the icon,
                    // which is drawn 8 units left of and below that same target point.
                    ViewController.shapeDrawer?.line(markerPos.x, markerPos.y + markerView.uiY / 2 - 10, targetPos.x, targetPos.y + target.uiY / 2 - 10, color, 1.5f)
                    batch.draw(targetIconRegion, targetPos.x - 8f, targetPos.y - 8f + target.uiY / 2 - 10)
                }
            }
        }
    }
    fun clear() {
        markers.clear()
        draw = false
    }
}
