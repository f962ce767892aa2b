/*
 * Runs a fixed two-step tip under the "BasicWeather" keyword. It shows the intro text and waits
 * for continue, then circles the HUD weather presenter and shows a second text chosen by
 * controller mode. It is marked completed without waiting again.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController

class WeatherTipEntry : InGameTipEntry() {
    override var keyword: String = "BasicWeather"

    override suspend fun run() {
        super.run()

        setTitle(I18NManager.getBundle("tip_BasicWeather_title"))
        setTextBundle("tip_BasicWeather_text0")

        waitUntilContinue()
        setMarker(Global.hud?.weatherPresenter, TutorialManager.EMarkerPosition.Down, markerType = InGameTipMarker.EMarkerType.Circle)
        // When useController is true the plain text1 key is used, otherwise the "_c" variant.
        if (ViewController.useController)
            setTextBundle("tip_BasicWeather_text1")
        else
            setTextBundle("tip_BasicWeather_text1_c")
        isCompleted = true
    }
}
