package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

open class AIController {

    companion object {
        /**
         * Shared by every AIController instance, not held per unit.
         */
        private val set = LinkedHashSet<FloorModel>()
        private var regionMap = HashMap<FloorModel, RegionNode>()
    }

    private var originFloor: FloorModel? = null
    private var moveAbility: Ability? = null

    suspend fun getHigherGround(room: Room?, commander: UnitModel?, party: Party?, debug: Boolean): FloorModel? {
        if (party == null)
            return null
        val enemies = party.getEnemies(room)
        val originNode = regionMap.getOrNull(originFloor)
        val moveAbility = commander?.moveAbility
        debugMessage(commander, "Find HigherGround", debug)

        if (originNode != null && moveAbility != null) {
            debugMessage(originFloor, "Current Origin", debug)

            val range = TargetComputer.computeRangeIgnore(commander, originFloor, moveAbility)
            val nearEnemy = range?.firstOrNull { node -> party.isEnemy(node.model.content as? UnitModel) }?.model
            val enemyRegion = regionMap.getOrNull(nearEnemy?.floor())

            var dest: FloorModel? = null
            // Neighbouring regions that lie more than one height step above the origin region
            val higherNodes = originNode.nearMovableNodes.keys
                    .filter { it.heightStep > originNode.heightStep + 1 }
                    .sortedByDescending { it.heightStep }

            // Once any higher region exists, the result is returned as is, even null, and "No New
            // Origin" is not logged.
            if (higherNodes.size > 0) {
                search@ for (regionNode in higherNodes) {
                    val nodes = range ?: continue
                    for (node in nodes) {
                        val floor = node.model as? FloorModel ?: continue
                        // The floor must belong to this region and sit exactly at its height step.
                        if (regionMap[floor] != regionNode || floor.modelHeight.hStep != regionNode.heightStep)
                            continue

                        debugMessage(floor, "DestHGCand", debug)
                        val nearEnemyDist = enemies?.minValue { enemy -> enemy.dist1(floor).toDouble() } ?: 999.9
                        // Accepted only when the path distance to the floor is less than the
                        // closest enemy's dist1 to it; 999.9 stands in when there are no enemies
                        // to measure.
                        if (node.distance < nearEnemyDist) {
                            debugMessage(dest, "Dest!!", debug)
                            dest = floor
                        } else {
                            debugMessage(dest, "EnemyIsNear", debug)
                        }
                        // Only the first floor matching the highest qualifying region is judged;
                        // whether it is accepted or not, the search ends there.
                        break@search
                    }
                }
                debugMessage(dest, "New Origin", debug)
                return dest
            }
        }

        debugMessage(commander, "No New Origin", debug)
        return null
    }

    suspend fun getRetreatFloor(room: Room?, commander: UnitModel?, party: Party?, debug: Boolean = false): FloorModel? {
        val fl = originFloor
        val fN = fl?.let { regionMap.get(it) }
        debugMessage(party?.leader, "FindRetreatFloor", true)
        val enemies = party?.getEnemies(room)
        if (enemies == null || fN == null)
            return null

        // Picks the floor in the origin's region whose nearest enemy is farthest away.
        val maxInRetreat = maxElement(fN.floors) { floor ->
            enemies.minValue { enemy -> enemy.dist1(floor).toDouble() } ?: 0.0
        }

        debugMessage(maxInRetreat, "RetreatDest", true)

        val distance = fl?.dist1(maxInRetreat)?: 0

        // A retreat more than 3 steps from the origin is refused.
        if(distance > 3)
            return null

        return maxInRetreat
    }

    fun getPathForTraps(room: Room, startPosition: FloorModel?): List<ModelNode>? {

        if (startPosition == null)
            return null

        val enemyBrass = room.primaryEnemyParty

        var mostDist = enemyBrass?.members?.let { mem ->
            mem.maxByOrNull { unit ->
                if (unit.ignoreState())
                    // Ignored units count as distance 0, so any active unit farther away ranks
                    // above them.
                    return@maxByOrNull 0
                else
                    return@maxByOrNull unit.dist1(startPosition)
            }
        }

        var moveFloor = mostDist?.floor()

        if (mostDist == null || moveFloor == null)
            return null

        // The range is spread from the chosen enemy's floor; null when no move ability is held.
        return moveAbility?.let { mov ->
            TargetComputer.computeRangeIgnoreEnemy(mostDist, moveFloor, mov)
        }?.let { nodes ->
            getPath(nodes, startPosition)
        }?.reversed()

    }

}
