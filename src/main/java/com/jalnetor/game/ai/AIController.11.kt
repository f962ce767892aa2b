package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel
import com.jalnetor.game.stats.EStat

open class AIController  {
    companion object {
        private var debugUnitAI = false
        private var regionMap = HashMap<FloorModel, RegionNode>()
    }

    // Looks for a floor the unit can move to so that it ends up next to an enemy
    // (or in the region of targetToMove), then backs the goal off obstacles and hazards.
    suspend fun findMeleeMovePosition(unitToAct: UnitModel, abilities: List<Ability>, targetToAttack: Model?, targetToMove: FloorModel?, maxRange:Int = 0):TargetData? {
        val targetFloor = targetToAttack?.floor()
        debugMessage(unitToAct,"Finding Melee move")
        val predict = unitToAct.perception.asSmartAs(EPerception.Predict)
        val ability = unitToAct.moveAbility ?: return null

        if (!ability.isAvailable(unitToAct)) return null

        var rangeList = TargetComputer.computeRangeIgnore(unitToAct,ability)
        // A maxRange of zero or less leaves the range list unfiltered.
        if (maxRange > 0) rangeList = rangeList?.filter { it.distance <= maxRange }?.toMutableList()
        if (rangeList == null)return null
        val potentialDest = rangeList.mapNotNull {
            val model = it.model
            if (model is FloorModel){
                // Floors holding an indestructible obstacle are never destinations.
                val floor = if((model.content as? UnitModel)?.unitType == EUnitType.OBS_INDEST)
                    null
                else {
                    // A predicting unit counts a teleport trap as the free floor it leads to
                    val trap = if (predict) model.deviceOnFloor as? TeleportTrapModel else null
                    if (trap != null && trap.targetFloor?.content == null)
                        trap.targetFloor
                    else
                        model
                }
                if (floor != null){
                    if (targetToMove != null) {
                        // With a move target, any floor in the same region as that target
                        // qualifies, and no enemy needs to be adjacent.
                        if (regionMap[targetToMove] == regionMap[floor]) return@mapNotNull it
                    }
                    else {
                        for (i in 0 until 4) {
                            val nFloor = floor.nearFloor(ModelDir[i])
                            val u = nFloor?.content
                            // An attack target must sit on the neighbouring floor; without one,
                            // any unit this unit treats as an enemy will do.
                            if (nFloor != null && if (targetFloor != null) targetFloor.coord == u?.coord
                                else u is UnitModel && unitToAct.thinkAsEnemy(u)) {
                                val wing = floor.modelHeight.hStep - nFloor.modelHeight.hStep
                                // The candidate may be at most two height steps above its
                                // neighbour or one below: hStep 3 next to 1 passes, 3 next to 0
                                // fails.
                                if (wing in -1..2) {
                                    if (debugUnitAI)
                                        debugMessageFast(it.model, "Dest Candidate W:" + getObsWeight(it, unitToAct))
                                    return@mapNotNull it
                                }
                            }
                        }
                    }
                }
            }
            null
        }
        var initialGoal = if (targetToMove != null)
            potentialDest.firstOrNull { it.model.coord == targetToMove.coord } ?: potentialDest.minElement { node -> node.model.dist1(targetToMove) }
        else potentialDest.minElement { node -> node.model.dist1(unitToAct) * 100 + node.distance + getObsWeight(node, unitToAct) }
        debugMessage(initialGoal?.model,"Initial Goal")
        // The order matters: trim to the move stat, stop before the first obstacle, then step back
        // off hazards, keeping the previous node if that yields none.
        var destNode = backTrackUntilInRange(initialGoal,unitToAct.get(EStat.MOVE),unitToAct)
        debugMessage(destNode?.model,"In Range Goal")
        destNode = backTrackUntilFirstObstacle(unitToAct,destNode)
        debugMessage(destNode?.model,"Before Obs Goal")
        destNode = backTrackOnHazard(destNode,unitToAct)?:destNode
        debugMessage(destNode?.model,"Dest")
        debugMessage(unitToAct.hazardFloor,"OBS")
        debugMessage(null,"TARGET")
        var skipMove = false
        // A skill move is tried only when the goal had to be cut short and the AI may move the
        // unit.
        if(initialGoal == destNode || !unitToAct.isAIMovable())
            skipMove = unitToAct.get(EStat.AP) > 1
        else
            findSkillMoveToNearEnemy(unitToAct, abilities, targetToAttack)?.run {
                return this
            }
        unitToAct.hazardFloor?.let { hazardFloor ->
            val dest = destNode?.model?.floor()
            val invalid = unitToAct.feelDanger(dest)
            val inHazard = (hazardFloor.content as? UnitModel)
                ?.getActivatedRegion(null, unitToAct = unitToAct)
                ?.firstOrNull { it.model.coord == destNode?.model?.coord } != null
            // The hazard is cleared only for an existing, safe destination outside the hazard
            // unit's activated region.
            if (destNode != null && !invalid && !inHazard) {
                debugMessage(hazardFloor,"UnAssigning Hazard")
                unitToAct.hazardFloor = null
            }
            else if (inHazard || destNode == null || invalid) {
                setHazard(unitToAct, hazardFloor)
                getHazardFallBackAct(unitToAct,destNode?.model, hazardFloor, rangeList,abilities)?.let { return it }
            }
        }
        val destFloor = destNode?.model as? FloorModel ?: return null
        if(unitToAct.feelDanger(destFloor)) {
            return null
        }
        if (unitToAct.isMovable() && (targetToMove != null ||
                    (unitToAct.strategy == EStrategy.Aggressive && (!unitToAct.moved && unitToAct.get(EStat.AP) > 1||
                            destFloor.dist1(initialGoal?.model)>2))
                            || (!unitToAct.moved && unitToAct.get(EStat.AP) > 1))
            && destFloor.content == null){
            return TargetData(ability).also {
                it.caster = unitToAct
                it.rangeList = rangeList
                it.primaryTarget = destFloor
                it.attackableUntilNext = skipMove
                // Marked as moved here, so a later call needs a move target or an aggressive long
                // move to move again.
                unitToAct.moved = true
            }
        }
        return null
    }


}
