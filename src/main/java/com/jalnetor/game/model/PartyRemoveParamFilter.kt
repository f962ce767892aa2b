/*
 * Matches only strings that start with the given prefix.
 */
package com.jalnetor.game.model

class PartyRemoveParamFilter(private val prefix: String): (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it.startsWith(prefix)
    }
}
