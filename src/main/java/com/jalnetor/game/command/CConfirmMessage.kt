/*
 * Shows a one-button message window in the motion step and finishes the command only when the
 * player confirms it. During fast-forward, or while in-game tips are running, it finishes at once
 * without showing anything.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.InGameTipManager

class CConfirmMessage(var title: String?, var text: String) : Command() {

    override var name: String = "CShowBigMessage"
    override var hasMotion: Boolean = true

    override fun reset() {}

    override fun applyMotion(cm: CommandManager) {

        if (Global.cm.fastForward || InGameTipManager.isRunning) {
            // just dont show tip
            onCommandDone()
        } else {
            Windows.justConfirmWindow.setAndOpenWindow(title, text) {
                onCommandDone()
            }
        }
    }

}
