package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.compareTo
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.stats.EStat

open class AIController {

    /**
     * Picks a floor from which [unitToAct] can strike its target, then backtracks that goal
     * through movement range, obstacles and hazards. Returns the move order, or null to stay.
     */
    suspend fun findRangedMovePosition(unitToAct:UnitModel,
                                       properRange: Int,
                                       abilities: List<Ability>,
                                       targetToAttack: Model?,
                                       targetToMove: FloorModel?,
                                       maxRange: Int): TargetData? {
        val tgtFloor = targetToAttack?.floor()
        val smarter = unitToAct.perception.asSmartAs(EPerception.Predict)
        debugMessage(unitToAct, "Find Ranged Move ")
        debugMessage(tgtFloor, "Target Floor")

        val offset = unitToAct.floor()?: return null
        val moveAI = unitToAct.moveAbility?: return null
        if(!moveAI.isAvailable(unitToAct)) return null

        var rangeList = TargetComputer.computeRangeIgnore(unitToAct, moveAI)
        // A maxRange of zero or less leaves the move range uncapped.
        if(maxRange > 0)
            rangeList = rangeList?.filter { it.distance <= maxRange }?.toMutableList()
        if(rangeList == null) return null

        // Candidates are the empty target floors in range plus the unit's own floor, sorted
        // nearest first so the first match below is also the closest.
        val destListI = (rangeList.filter{
            (it.isTarget && it.model.content==null)
        } + ModelNode(offset)).

        sortedBy { it.distance }

        val destList = ArrayList<ModelNode>()
        for(dest in destListI) {
            var floor = dest.model as? FloorModel
            if(floor == null) continue
            if(smarter) {
                // A free teleport trap carries the unit on to the trap's target floor.
                val teleport = floor.deviceOnFloor as? TeleportTrapModel
                // A trap on the unit's own floor is not followed. When one is followed, the checks
                // below use the trap's target floor, but the trap floor's node is still the one
                // added.
                if(teleport != null && unitToAct.coord != dest.model.coord) {
                    if(teleport.targetFloor?.content == null) {
                        floor = teleport.targetFloor
                    }
                }
            }
            if(floor == null) continue
            if(unitToAct.feelDanger(floor)) continue
            if(targetToMove != null) {
                val region1 = regionMap[targetToMove]
                val region2 = regionMap[floor]
                // The floor must share the region of targetToMove, and that region's height step
                // must match the floor's.
                if(region1 == null || region1 != region2 || region1.heightStep != floor.modelHeight.hStep)
                    continue
                destList.add(dest)
                debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
            }
            else if(tgtFloor != null ) {
                val distance = tgtFloor.dist1(floor)
                // Distance 1, the adjacent floor, is excluded, as is the target's own floor.
                if(distance in 2..properRange) {
                    destList.add(dest)
                    debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
                    // Stops at the nearest floor in range, since the list is sorted by distance.
                    break
                }
            }
            else {
                val attackTargets = unitToAct.membersToAttack?:continue
                for(targetModel in attackTargets) {
                    val distance = floor.dist1(targetModel)
                    if(!targetModel.ignoreState() && distance in 2..properRange) {
                        destList.add(dest)
                        debugMessageFast(dest.model, "Dest Candidate W:"+getObsWeight(dest, unitToAct))
                        break
                    }
                }
            }
        }
        // With a move target, the candidate closest to it wins; otherwise the lowest obstacle
        // weight wins.
        val destNode = (if(targetToMove != null) destList.minElement { targetToMove.dist1(it.model).toDouble() }
            else destList.minElement { getObsWeight(it, unitToAct) })?: return null
        val bestMove = destNode
        // A chosen node with no travel distance means staying put is best.
        if(destNode.distance <= 0) {
            debugMessage(destNode.model, "Retain Position")
            return null
        }
        debugMessage(destNode.model, "Initial Goal")
        var dest: ModelNode?
        dest = backTrackUntilInRange(destNode, unitToAct.get(EStat.MOVE), unitToAct)
        debugMessage(dest?.model, "Range Goal")

        dest = backTrackUntilFirstObstacle(unitToAct, dest)
        debugMessage(dest?.model, "Before ObsGoal")

        dest = backTrackOnHazard(dest, unitToAct)
        debugMessage(dest?.model, "Dest")
        if(dest == bestMove) {
        }
        if(unitToAct.isMovable() && dest != null) {
            val destFloor = dest.model.floor()
            if(destFloor != null && destFloor.content == null) {
                if(targetToMove == null && targetToAttack == null) {
                    if(!unitToAct.isAIMovable()) return null
                    // With no target, a defensive unit will not step down to lower ground.
                    if(unitToAct.strategy.asDefensiveAs(EStrategy.Defensive)) {
                        val myHeight = unitToAct.floor()?.modelHeight
                        val tgtHeight = destFloor.modelHeight
                        if(tgtHeight < myHeight) return null
                    }
                }
                unitToAct.hazardFloor = null
                unitToAct.moved = true
                return TargetData(moveAI).apply {
                    caster = unitToAct
                    this.rangeList = rangeList
                    this.primaryTarget = dest.model
                }
            }
        }
        return null
    }

    companion object {
        private var regionMap = HashMap<FloorModel, RegionNode>()
    }
}
