/*
 * Runs a three-step weather tip whose title and texts are bundle keys built from the given
 * keyword. After the first continue, a circle marker points at the HUD weather presenter, and the
 * last text marks the tip completed.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager

class WeatherSpecificTipEntry(override var keyword: String) : InGameTipEntry() {

    override suspend fun run() {
        super.run()

        setTitle(I18NManager.getBundle("tip_${keyword}_title"))
        setTextBundle("tip_${keyword}_text0")

        waitUntilContinue()
        setMarker(Global.hud?.weatherPresenter, TutorialManager.EMarkerPosition.Down, markerType = InGameTipMarker.EMarkerType.Circle)
        setTextBundle("tip_${keyword}_text1")

        waitUntilContinue()
        setTextBundle("tip_${keyword}_text2")
        isCompleted = true
    }
}
