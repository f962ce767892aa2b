package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DoorDevice
import com.jalnetor.game.stats.EStat

class AIController {
    
    /**
     * Retreat
     */
    suspend fun findRetreatMovePosition(unitToAct: UnitModel, baseRange: Int): TargetData? {
        debugMessage(unitToAct, "Try retreating")
        
        // Can still move?
        if (!unitToAct.isMovable) {
            return null
        }
        val predict = unitToAct.perception.asSmartAs(EPerception.Predict)
        val membersToAttack = unitToAct.membersToAttack
    
        // An enemy without a floor counts as exactly baseRange away, so on its own it never
        // triggers a retreat.
        val minDist = membersToAttack?.minValue { enemy: UnitModel ->
            (enemy.floor()?.getNormDist(unitToAct.floor()) ?: baseRange).toDouble()
        }
        val min = minDist?.toInt()
        
        // The range runs up to Int.MAX_VALUE, so this only checks min >= baseRange. If the nearest
        // enemy is already that far away, no retreat is needed. A null min (no enemies) falls
        // through to the search.
        if (min != null && min in baseRange..Int.MAX_VALUE) {
            debugMessage(unitToAct, "Already in far position $baseRange ~ ${Int.MAX_VALUE}")
            return null
        }
        
        debugMessage(unitToAct, "Min dist: $min / properRange: $baseRange")
        
        val floor = unitToAct.floor() ?: return null
    
        var destNode: ModelNode?
        val moveAbility = unitToAct.moveAbility
        
        if (moveAbility != null && moveAbility.isAvailable(unitToAct)) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, moveAbility)
            // Staying on the current floor is also a candidate
            val moveNodes = rangeList
                    .filter {
                        // Only empty nodes the unit does not feel danger on are kept. The current
                        // floor is appended after this filter, so it stays a candidate anyway.
                        it.isTarget && it.model.content == null && !unitToAct.feelDanger(it.model)
                    } + ModelNode(floor)
        
            // Picks the node with the largest summed distance to all enemies. With Predict, each
            // distance is capped at baseRange, so moving farther than range earns nothing. For
            // example, with baseRange 3 and distances 5 and 1, the score is 3 + 1 = 4.
            destNode = moveNodes.maxElement { node: ModelNode ->
                val nodeFloor = node.model.floor()
                membersToAttack?.sumOf { enemy ->
                    val dist = (nodeFloor?.getNormDist(enemy.floor()) ?: 0).toDouble()
                    if (predict) minOf(dist, baseRange.toDouble()) else dist
                } ?: 0.0
            }
            if (destNode != null && unitToAct.isAIMovable) {
                // Distance 0 means staying put scored best, so there is no move to make.
                if (destNode.distance == 0) return null
            
                val localFloor = destNode.model.floor() ?: return null
                if (localFloor.content == null) {
                    unitToAct.moved = true
                    return TargetData(moveAbility).also {
                        it.caster = unitToAct
                        it.rangeList = rangeList
                        it.primaryTarget = localFloor
                    }
                }
            }
        }
        return null
    }
    
    
    /**
     * Flee
     */
    suspend fun getFleeMovePosition(unitToAct: UnitModel): TargetData? {
        if (!unitToAct.isMovable) {
            return null
        }
        
        debugMessage(unitToAct, "Find flee move")
        val maxDistance = 300
        var fleeNodeDest: ModelNode?
        val ability = unitToAct.moveAbility
        
        if (ability != null && ability.isAvailable(unitToAct)) {
            val targetRange = TargetComputer.computeRangeIgnore(unitToAct, ability)
            // A reachable door is preferred as escape route
            val doorNode = targetRange
                    .firstOrNull { n ->
                        n.isTarget &&
                                n.model.floor()?.deviceOnFloor is DoorDevice
                    }
            // Any reachable door wins outright and skips the maxDistance filter. Without a door
            // and with null membersToAttack, the result is null.
            fleeNodeDest = doorNode ?: targetRange
                    .filter {
                        it.distance <= maxDistance && it.isTarget && it.model.content == null
                    }
                    .let { nodes ->
                        unitToAct.membersToAttack?.let { members ->
                            nodes.maxElement { node: ModelNode ->
                                val nodeFloor = node.model.floor()
                                members.sumOf { enemy ->
                                    (nodeFloor?.getDistance(enemy.floor()) ?: 0).toDouble()
                                }
                            }
                        }
                    }
            // Order matters: trim to the MOVE stat first, then to the first obstacle, then away
            // from hazards. Each step receives the possibly null result of the one before.
            fleeNodeDest = backTrackUntilInRange(fleeNodeDest, unitToAct.get(EStat.MOVE), unitToAct)
            fleeNodeDest = backTrackUntilFirstObstacle(unitToAct, fleeNodeDest)
            fleeNodeDest = backTrackOnHazard(fleeNodeDest, unitToAct)
            if (fleeNodeDest != null) {
                if (fleeNodeDest.distance == 0) return null
            
                val floor = fleeNodeDest.model.floor() ?: return null
                if (floor.content == null) {
                    unitToAct.moved = true
                    return TargetData(ability).also {
                        it.caster = unitToAct
                        it.rangeList = targetRange
                        it.primaryTarget = floor
                    }
                }
            }
        }
        return null
    }
    
    
    /**
     * Support
     */
    suspend fun getSupportMovePosition(unitToAct: UnitModel): TargetData? {
        val supportAbility = unitToAct.moveAbility ?: return null
        if (!supportAbility.isAvailable(unitToAct)) {
            return null
        }
        val supportRange = TargetComputer.computeRangeIgnore(unitToAct, supportAbility)
        var supportNode: ModelNode? = null
        val maxDistance = 300
        val membersToAttack = unitToAct.membersToAttack
        val membersToProtect = unitToAct.membersToProtect
        // If either member list is null, supportNode stays null through the backtracking and the
        // method returns null.
        if (membersToAttack != null && membersToProtect != null) {
            supportNode = supportRange
                    .filter {
                        it.distance <= maxDistance && it.isTarget && it.model.content == null
                    }
                    .minElement { node: ModelNode ->
                        val nodeFloor = node.model.floor()
                        val attackDist = membersToAttack.sumOf { enemy ->
                            (nodeFloor?.getDistance(enemy.floor()) ?: 0).toDouble()
                        }
                        val protectDist = membersToProtect.sumOf { ally ->
                            (nodeFloor?.getDistance(ally.floor()) ?: 0).toDouble()
                        }
                        // The lowest score wins, favouring nodes near allies and far from enemies.
                        // Allies 4 with enemies 10 gives -6, which beats allies 2 with enemies 3
                        // at -1.
                        protectDist - attackDist
                    }
        }
        supportNode = backTrackUntilInRange(supportNode, unitToAct.get(EStat.MOVE), unitToAct)
        supportNode = backTrackUntilFirstObstacle(unitToAct, supportNode)
        supportNode = backTrackOnHazard(supportNode, unitToAct)
        
        if (supportNode != null) {
            val floor = supportNode.model
            return TargetData(supportAbility).also {
                it.caster = unitToAct
                it.rangeList = supportRange
                it.primaryTarget = floor
            }
        }
        return null
    }
    
    
}
