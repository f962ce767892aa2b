/*
 * Runs InGameTipManager.reDo only while Global.cm.cmRunning is false, and always returns true.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global

object ReDoAction: () -> Boolean {
    override fun invoke(): Boolean {
        if (!Global.cm.cmRunning) {
            InGameTipManager.reDo()
        }
        return true
    }
}
