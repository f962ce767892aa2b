/*
 * Points the player at the HUD end-turn button and waits for the turn to end. run() places two
 * markers and blocks on endTurn, which onStateChanged sets when PhaseEndState arrives during the
 * end_turn step. A later TurnEndState then marks the entry completed.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.StateMachine.PhaseEndState
import com.jalnetor.game.StateMachine.TurnEndState
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager

class TutorialBattleEndTurn : TutorialEntry() {

    var endTurn = false

    override var states = arrayOf("end_turn")

    override fun onInit(startFromThis: Boolean) {
        endTurn = false
    }

    override suspend fun run() {
        state = "end_turn"
        setText(I18NManager.getBundle("tut_delayed3"))
        // Both markers are kept in locals so they can be removed once the wait ends.
        val marker1 = setMarker(Global.hud?.endTurnButton, TutorialManager.EMarkerPosition.Up)
        val marker2 = setMarker(Global.hud?.endTurnButton, type = TutorialMarker.EMarkerType.Circle)
        addText(I18NManager.getBundle("tut_delayed4"))
        waitUntil { endTurn }
        marker1?.remove()
        marker2?.remove()
    }

    override fun onStateChanged(state: GameState?): Boolean {
        // A PhaseEndState that arrives before run() has set end_turn returns false; every other
        // state returns true.
        if (state == PhaseEndState) {
            if (isState("end_turn")) {
                setText(I18NManager.getBundle("tut_delayed5"))
                endTurn = true
                return true
            }
            return false
        } else if (endTurn && state == TurnEndState) {
            isCompleted = true
        }
        return true
    }

    override fun onInputReceived(input: GameInput): Boolean {
        // Returns false only for SELECT.
        return input != GameInput.SELECT
    }

    override fun onUndo(): Boolean {
        return false
    }
}
