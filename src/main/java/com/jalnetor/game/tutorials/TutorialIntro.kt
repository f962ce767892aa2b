/*
 * Runs the first tutorial: a title, a greeting with a marker on the continue button, and then a
 * marker on the HUD settings button. Controller users get one text naming the menu/cancel bindings
 * and the tutorial ends there. Other users first see a page with a marker left of the reset
 * button, then a settings text that has a touch variant. Neither ending waits for a continue
 * press, so the last text and marker stay on screen.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.tutorials.TutorialMarker.EMarkerType

class TutorialIntro : TutorialEntry() {
    override var name = "tut_intro"
    override var headEntry = true
    /**
     * Returns false for every input, so progress comes only from the continue waits.
     */
    override fun onInputReceived(input: GameInput) = false
    override fun onBeginFromThis() {
        loadStartData()
    }

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_intro_title"))
        setText(I18NManager.getBundle("tut_intro0", Global.assets.getKeyName(GameInput.END) ?: ""))
        setMarker(TutorialManager.tutorialTextBox.continueButton,
            type = EMarkerType.Circle)
        waitUntilContinue()
        // Removes the continue-button marker before the next marker is placed.
        clearMarkers()

        if (ViewController.useController) {
            setMarker(
                Global.hud?.settingsButton,
                type = EMarkerType.Circle
            )

            // With MENU bound, the text names both MENU and CANCEL. Otherwise it names the
            // combined CANCEL_OR_MENU binding.
            if (Global.assets.isInputAssigned(GameInput.MENU)) {
                setText(
                    I18NManager.getBundle(
                        "tut_intro1_c",
                        Global.assets.getKeyName(GameInput.MENU),
                        Global.assets.getKeyName(GameInput.CANCEL)
                    )
                )
            } else {
                setText(I18NManager.getBundle("tut_intro1_c'", Global.assets.getKeyName(GameInput.CANCEL_OR_MENU)))
            }

            // Completes without waiting, leaving this text and the settings marker visible.
            isCompleted = true
            return
        }

        setText(I18NManager.getBundle("tut_intro1", Global.assets.getKeyName(GameInput.MENU) ?: ""))
        setMarker(
            TutorialManager.tutorialTextBox.resetButton,
            TutorialManager.EMarkerPosition.Left
        )
        waitUntilContinue()
        clearMarkers()
        setMarker(
            Global.hud?.settingsButton,
            type = EMarkerType.Circle
        )
        if (Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_intro2_t"))
        } else {
            setText(I18NManager.getBundle("tut_intro2", Global.assets.getKeyName(GameInput.MENU) ?: ""))
        }

        isCompleted = true
    }
}
