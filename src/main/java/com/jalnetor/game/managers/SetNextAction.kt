/*
 * Moves InGameTipManager on to its next tip, then returns true.
 */
package com.jalnetor.game.managers

object SetNextAction: () -> Boolean {
    override fun invoke(): Boolean {
        InGameTipManager.setNext()
        return true
    }
}
