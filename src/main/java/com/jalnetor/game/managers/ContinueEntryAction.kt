/*
 * Continues the current in-game tip entry, then returns true.
 */
package com.jalnetor.game.managers

object ContinueEntryAction: () -> Boolean{
    override fun invoke(): Boolean {
        InGameTipManager.continueEntry()
        return true
    }
}
