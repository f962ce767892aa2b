/*
 * Ends the current in-game tip through InGameTipManager, then returns false.
 */
package com.jalnetor.game.managers

object ReInitEndTip: () -> Boolean {
    override fun invoke(): Boolean {
        InGameTipManager.end()
        return false
    }
}
