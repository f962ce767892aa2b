package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

open class AIController {

    private var moveAbility : Ability? = null

    suspend fun findPushAttackTarget(unitToAct : UnitModel, specificTarget: Model?, ) : TargetData?{
        val pushSkill = PushSkill as? Ability ?: return null
        if(!pushSkill.isAvailable(unitToAct)) return null
        debugMessage(unitToAct, "Find Push attack target")

        val rangeList = TargetComputer.computeRange(unitToAct, pushSkill)
        for(m1  in rangeList.filter { node-> node.isTarget }){
            var unit : UnitModel?
            val floor = m1.model as? FloorModel ?: continue
            // A non-null specificTarget limits the search to the unit standing on that coordinate.
            unit = if(specificTarget == null || specificTarget.coord == floor.coord) {
                floor.content as? UnitModel
            }else null
            unit ?: continue
            if(!unitToAct.thinkAsEnemy(unit)) continue
            // The landing tile is the neighbour on the far side of the target from the caster;
            // with no such neighbour the target is skipped.
            floor.nearFloor(unitToAct.dirTo(floor))?.let {nearFloor->
                val nearHStep = nearFloor.topHeight.hStep
                // The target's height is the top of its content when present, else the floor's own
                // height.
                val currentHStep =  floor.content?.topHeight?.hStep ?: floor.modelHeight.hStep
                // Skip targets that would just slide onto a free, safe tile that is not higher
                if(nearFloor.content != null || nearFloor.thinkDanger(unitToAct) || nearHStep - currentHStep > 0){
                    debugMessage(unit, "Push target")
                    return TargetData(unitToAct, m1.model, pushSkill)
                }
            }
        }
        return null
    }

    suspend fun findPushMoveTarget(unitToAct : UnitModel) : TargetData?{
        val pushSkill = PushSkill as? Ability ?: return null
        if(!pushSkill.isAvailable(unitToAct)) return null
        debugMessage(unitToAct, "Find Push move target")

        val rangeList = TargetComputer.computeRange(unitToAct, pushSkill)
        for(m1  in rangeList.filter { node-> node.isTarget }){
            var unit : UnitModel?
            val floor = m1.model as? FloorModel
            unit = floor?.content as? UnitModel
            floor ?: continue
            unit ?: continue
            if(!unitToAct.thinkAsEnemy(unit)) continue
            floor.nearFloor(unitToAct.dirTo(floor))?.let {nearFloor->
                val nearHStep = nearFloor.topHeight.hStep
                val currentHStep =  floor.content?.topHeight?.hStep ?: floor.modelHeight.hStep
                // Opposite of the attack test: only a landing tile no higher than the target is
                // used, whether or not it is occupied or dangerous.
                if(nearHStep - currentHStep <= 0){
                    debugMessage(unit, "Push target")
                    val data = TargetData(unitToAct, m1.model, pushSkill)
                    data.attackableUntilNext = true
                    return data
                }
            }
        }
        return null
    }

    suspend fun findMoveAwayTarget(unitToAct : UnitModel, abilities: List<Ability>?) : TargetData?{
        abilities ?: return null
        // The same iterator is reused by the retry loop, so each displace ability is tried at most
        // once, in list order, and the search ends once the iterator runs out.
        val displaceSkills = abilities.filter { it -> equalsAmong(it.info?.abilityType, EAbilityType.Displace)}.iterator()
        var availableDisableSkill : Ability? = null
        for(ab in displaceSkills){
            if(ab.isAvailable(unitToAct)) {
                availableDisableSkill = ab
                break
            }
        }
        availableDisableSkill ?: return null
        debugMessage(unitToAct, "Find Push move target")
        while(true) {
            val rangeList = TargetComputer.computeRange(unitToAct, availableDisableSkill!!)
            for (m1 in rangeList.filter { node -> node.isTarget }) {
                var unit: UnitModel?
                val floor = m1.model as? FloorModel
                unit = floor?.content as? UnitModel
                floor ?: continue
                unit ?: continue
                if (!unitToAct.thinkAsEnemy(unit)) continue

                // With a secondary target, a primary is accepted only if a secondary exists;
                // otherwise the next primary is tried.
                if(availableDisableSkill?.info!!.needSecondaryTarget) {
                    val targetList = TargetComputer.computeSecondaryRange(unitToAct, floor, availableDisableSkill)

                    val node = targetList.filter { it.isTarget }.maxElement(false, secondaryTarget(unitToAct))
                    if(node != null) {
                        var td = TargetData(unitToAct, m1.model, availableDisableSkill)
                        td.attackableUntilNext = true
                        td.secondaryTarget = node.model
                        return td
                    }
                }else{
                    run{
                        val data = TargetData(unitToAct, m1.model, availableDisableSkill)
                        data.attackableUntilNext = true
                        return data
                    }
                }
            }
            // Go on with the next available displace ability
            availableDisableSkill = null
            // Resumes the shared iterator after the ability just tried rather than starting over,
            // which stops the while loop from retrying the same ability forever.
            for (ab in displaceSkills) {
                if (ab.isAvailable(unitToAct)) {
                    availableDisableSkill = ab
                    break
                }
            }
            availableDisableSkill ?: return null
            debugMessage(unitToAct, "Find Push move target")
        }
    }

    // Walks back from the second-to-last node and returns the last floor before an occupied one
    fun getFirstTarget(list : List<ModelNode>?) : Model?{
        if (list == null || list.size <= 1) return null
        var previous : FloorModel? = null
        // Starts at lastIndex - 1, so the last node is never returned. With four nodes, if index 1
        // is occupied the floor at index 2 is returned; if index 2 is occupied the result is null.
        for(i in list.lastIndex - 1 downTo 0){
            val current = list[i].model.floor()
            if(current?.content != null){
                return previous
            }
            previous = current
        }
        return previous
    }


    suspend fun findTileToMoveAndActivate(unitToAct: UnitModel) : TargetData?{
        if(!unitToAct.isAIMovable) return null
        val moveAbility = unitToAct.moveAbility!!
        val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, moveAbility)
        val hazardousEnemy = unitToAct.hazardFloor?.content as? UnitModel
        val danger = if(unitToAct.feelDanger(unitToAct.hazardFloor) && hazardousEnemy != null){
            hazardousEnemy.getActivatedRegion(null, false, unitToAct)
        }else{
            null
        }
        // When the unit feels danger from its hazard floor, tiles inside that enemy's activated
        // region are excluded.
        val targets = rangeList.filter { node1 -> node1.isTarget && danger?.firstOrNull { node2 -> node1.model == node2.model } == null }
        if(targets.isEmpty()) return null
        var targetToMove : FloorModel? = null
        // The first tile in range order that has a floor to activate wins.
        for(node in targets){
            val next = node.model.floor()
            if(findFloorToActivate(unitToAct, next) != null){
                targetToMove =next
                break
            }
        }
        targetToMove ?: return null
        // Set before the returned move is carried out.
        unitToAct.moved = true
        return TargetData(unitToAct.moveAbility!!).also {
            it.caster = unitToAct
            it.rangeList = rangeList
            it.primaryTarget = targetToMove
        }
    }
}
