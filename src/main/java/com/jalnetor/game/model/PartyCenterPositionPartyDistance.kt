/*
 * Gives the dist1 from a party's first member to the floor as a Double, or 1000 when getOrNull
 * yields no first member.
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.getOrNull

class PartyCenterPositionPartyDistance(private val floor : FloorModel) : (Party) -> Double {
    override fun invoke(otherParty: Party): Double {

        return otherParty.members.getOrNull(0)?.let { it.dist1(floor).toDouble() } ?: 1000.0
    }
}
