/*
 * Returns the dist1 between the fixed enemy and the given ally as a Float.
 */
package com.jalnetor.game.model

class PartyChangeEnemyPositionMinDist(private val enemy: UnitModel) : (UnitModel) -> Float{
    override fun invoke(ally: UnitModel): Float {
        return enemy.dist1(ally).toFloat()
    }
}
