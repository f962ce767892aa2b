/*
 * Battle-preparation tip that picks a marker by text index: 0 circles the meta-state presenter, 1
 * the use-card button, 4 the battle start button.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global

class PrepareBattleTipEntry(str: String) : SimpleTipEntry(str,5) {
    override fun setMarker(textN: Int) {
        // Index 2 and any unlisted index set no marker; index 3 marks room?.fromDoorFloor with the
        // default marker type.
        when (textN) {
            0->setMarker(Global.hud?.metaStatePresenter, markerType = InGameTipMarker.EMarkerType.Circle)
            1->setMarker(Global.hud?.useCardButton, markerType = InGameTipMarker.EMarkerType.Circle)
            3->setMarker(room?.fromDoorFloor)
            4->setMarker(Global.hud?.battleStartButton, markerType = InGameTipMarker.EMarkerType.Circle)
        }
    }
}
