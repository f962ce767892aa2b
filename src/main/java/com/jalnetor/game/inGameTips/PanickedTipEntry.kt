/*
 * Scripted tip for the Panicked perk. Unit qualification is inherited from PerkTipEntry, while run
 * replaces the default flow with three steps, ending with text2 and text3 shown together.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.model.UnitModel

class PanickedTipEntry(unitModel: UnitModel) : PerkTipEntry("Panicked",unitModel) {
    override var stopBetweenModels: Boolean = false
    /**
     * Circles the unit itself and skips the base class's info display.
     */
    override fun showInfoForUnit(unit: UnitModel?) {
        setMarker(unit, markerType = InGameTipMarker.EMarkerType.Circle)
    }
    override suspend fun run() {
        setTitleBundle("tip_Panicked_title")
        setTextBundle("tip_Panicked_text0")
        markUnits()
        waitUntilContinue()
        setTextBundle("tip_Panicked_text1")
        waitUntilContinue()
        setTextBundle("tip_Panicked_text2")
        addTextBundle("tip_Panicked_text3")
        isCompleted = true
    }
}
