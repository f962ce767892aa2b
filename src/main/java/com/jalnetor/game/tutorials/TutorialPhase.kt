/*
 * Shows the phase tutorial's title and two paragraphs, marks the HUD meta-state presenter, and
 * sets isCompleted at once without waiting; onInputReceived returns false for every input.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager

class TutorialPhase : TutorialEntry() {

    override var name = "tut_phase"

    override suspend fun run() {

        setTitle(I18NManager.getBundle("tut_phase_title"))
        setText(I18NManager.getBundle("tut_phase0"))
        addText(I18NManager.getBundle("tut_phase1"))

        // Same target and position twice, differing only in marker type, so a circle and an arrow
        // appear together.
        setMarker(Global.hud?.metaStatePresenter, TutorialManager.EMarkerPosition.Down, type = TutorialMarker.EMarkerType.Circle)
        setMarker(Global.hud?.metaStatePresenter, TutorialManager.EMarkerPosition.Down, type = TutorialMarker.EMarkerType.Arrow)

        isCompleted = true
    }

    override fun onInputReceived(input: GameInput) = false
}
