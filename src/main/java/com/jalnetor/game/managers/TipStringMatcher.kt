/*
 * Predicate that matches a tip pair by its string alone, whatever its ETipType.
 */
package com.jalnetor.game.managers

class TipStringMatcher(private val str: String): (Pair<InGameTipManager.ETipType, String>) -> Boolean {
    override fun invoke(it: Pair<InGameTipManager.ETipType, String>): Boolean = it.second == str
}
