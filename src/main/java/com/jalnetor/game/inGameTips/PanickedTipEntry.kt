package com.jalnetor.game.inGameTips

import com.jalnetor.game.model.UnitModel

class PanickedTipEntry(unitModel: UnitModel) : PerkTipEntry("Panicked",unitModel) {
    override var stopBetweenModels: Boolean = false
    override fun showInfoForUnit(unit: UnitModel?) {
        setMarker(unit, type = InGameTipMarker.EMarkerType.Circle)
    }
    override suspend fun run() {
        titleBundle = "tip_Panicked_title"
        textBundle = "tip_Panicked_text0"
        markUnits()
        waitUntilContinue()
        textBundle = "tip_Panicked_text1"
        waitUntilContinue()
        textBundle = "tip_Panicked_text2"
        addTextBundle("tip_Panicked_text3")
        completed = true
    }
}
