/*
 * DeathsDoor perk tip that marks units and shows three texts, waiting after the first two. It is
 * marked completed after the third.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.inGameTips.InGameTipMarker.EMarkerType
import com.jalnetor.game.model.UnitModel

class DeathsDoorTipEntry(unitModel: UnitModel) : PerkTipEntry("DeathsDoor", unitModel){
    override var stopBetweenModels = false

    /**
     * Each unit shown only gets a circle marker, with no skill or target, unlike the Bomberman
     * tip.
     */
    override fun showInfoForUnit(unit: UnitModel?) {
        setMarker(unit, markerType = EMarkerType.Circle)
    }

    override suspend fun run() {
        setTitleBundle("tip_DeathsDoor_title")
        setTextBundle("tip_DeathsDoor_text0")
        markUnits()
        waitUntilContinue()
        setTextBundle("tip_DeathsDoor_text1")
        waitUntilContinue()
        setTextBundle("tip_DeathsDoor_text2")
        isCompleted = true
    }
}
