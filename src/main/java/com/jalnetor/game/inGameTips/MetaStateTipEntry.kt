package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager

open class MetaStateTipEntry(override var keyword: String) : InGameTipEntry() {
    override suspend fun run() {
        super.run()
        title = I18NManager.getBundle("tip_${keyword}_title")
        textBundle = "tip_${keyword}_text0"
        setMarker(Global.hud?.metaStatePresenter, type = InGameTipMarker.EMarkerType.Circle)
        waitUntilContinue()
        textBundle = "tip_${keyword}_text1"
        completed = true
    }
}
