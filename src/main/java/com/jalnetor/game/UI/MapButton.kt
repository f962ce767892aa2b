/*
 * Image button that opens the move-map window and reports a fixed tooltip text. It accepts touches
 * only inside a triangle of its bounds.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

internal class MapButton(input: GameInput, position: HotKeyActor.EKeyPosition, tooltipPosition: TooltipManager.EPosition, altInput: GameInput) : UnitImageButton("map_button_down", "map_button_up", input, position, tooltipPosition, altInput) {

    init {
        // Starts hidden. hit returns null while invisible, so the button takes no touches until
        // something makes it visible.
        this.isVisible = false
    }

    // True click detection is only in triangle
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        if (!this.isVisible) return null
        if (touchable && this.touchable != Touchable.enabled) return null
        // The hit area is the upper-right triangle above the diagonal from (0, height) to (width,
        // 0). With width and height 100, point (80, 50) hits because 50 > 20, and point (20, 50)
        // misses because 50 <= 80.
        return if (y >= this.height || x >= this.width || y <= this.height - this.height * x / this.width) null else this
    }

    /**
     * Runs the base press handling, then loads the map into the window before opening it.
     */
    override fun onPressed() {
        super.onPressed()
        Windows.moveMapWindow.setMap()
        Windows.moveMapWindow.open()
    }

    override fun getTooltip(): String {
        return I18NManager.getBundle("map_button_desc")
    }
}
