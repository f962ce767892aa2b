/*
 * Runs a two-step tip built from keyword. For keyword "X", it shows "tip_X_title" and
 * "tip_X_text0" with the HUD meta-state presenter circled, then "tip_X_text1".
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager

open class MetaStateTipEntry(override var keyword: String) : InGameTipEntry() {
    override suspend fun run() {
        super.run()
        setTitle(I18NManager.getBundle("tip_${keyword}_title"))
        setTextBundle("tip_${keyword}_text0")
        setMarker(Global.hud?.metaStatePresenter, markerType = InGameTipMarker.EMarkerType.Circle)
        waitUntilContinue()
        setTextBundle("tip_${keyword}_text1")
        isCompleted = true
    }
}
