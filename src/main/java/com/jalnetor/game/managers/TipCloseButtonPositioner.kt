/*
 * On every act, pins InGameTipManager's small close button to this table's top-right corner, 2
 * units in from each edge.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.UI.TintedTable

class TipCloseButtonPositioner: TintedTable() {
    override fun act(delta: Float) {
        super.act(delta)
        // Example: width 300 and button width 20 give x = 278.
        InGameTipManager.closeSmallButton.setPosition(width - InGameTipManager.closeSmallButton.width - 2f,
            height - InGameTipManager.closeSmallButton.height - 2f)
    }
}
