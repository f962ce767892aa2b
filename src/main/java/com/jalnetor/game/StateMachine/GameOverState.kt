/*
 * On entering, ends the in-game tips and the tutorial before GameSessionManager decides what
 * follows game over. confirmWindow is a getter that reads Windows.confirmWindow on every access.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.UI.windows.ConfirmWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.TutorialManager

object GameOverState : GameState() {
    override var stateName: String = "Game Over"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        InGameTipManager.end()
        TutorialManager.end()
        GameSessionManager.decideAfterGameOver()
    }

    val confirmWindow : ConfirmWindow
        get() {
            return Windows.confirmWindow
        }
}
