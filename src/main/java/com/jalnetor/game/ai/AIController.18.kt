package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import kotlin.math.abs
import kotlin.math.max

open class AIController {

/**
 * Abilities are tried in list order, and the first one that yields a complete target wins, so the
 * list order sets the priority.
 */
suspend fun findTileToMeleeAttack(unitToAct: UnitModel, abilities:List<Ability>, specificTarget:Model?):TargetData?{
    debugMessage(unitToAct,"Find melee tile to attack")
    debugMessage(specificTarget,"Target")
    for(ability in abilities){
        if(!ability.isAvailable(unitToAct)) continue
        if(ability.getInfo().abilityType != EAbilityType.Melee || !ability.getInfo().slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) continue
        // sacrificial and careless are inverted here and passed on to getBestTargetData.
        val targetData = getBestTargetData(unitToAct, ability, !unitToAct.sacrificial, !unitToAct.careless, specificTarget?.floor())
        targetData ?: continue
        debugMessage(targetData.primaryTarget, "Best Target")
        if(!ability.getInfo().needSecondaryTarget){
            targetData.attackableUntilNext = true
            return targetData
        }
        targetData.primaryTarget?.let {
            val range = TargetComputer.computeSecondaryRange(unitToAct, it, ability)
            // 다른 유닛이 있는 타일을 우선한다.
            val secondTarget = range.filter {it.isTarget}.maxElement { node ->
                if(node.model.content != null && node.model.content != unitToAct) 1.0f else 0.0f
            }
            // If no secondary tile is a target, this ability is dropped and the next one is tried.
            secondTarget?.let {
                targetData.attackableUntilNext = true
                targetData.secondaryTarget = it.model
                return targetData
            }
        }
    }
    return null
}
/**
 * Returns defaultRange (3) when no Ranged or Nerf ability will be usable next turn.
 */
private fun getMaxAttackRange(unitToAct: UnitModel, abilities:List<Ability>, defaultRange:Int = 3):Int{
    return abilities.filter {
        it.isAIAvailableNextTurn(unitToAct) && (it.getInfo().abilityType == EAbilityType.Ranged || it.getInfo().abilityType == EAbilityType.Nerf)
    }.maxElement {
        it.getInfo().rangeInfo.maxRange(it.getLevel(), it.getRaged()).toFloat()
    }?.let{
        it.getInfo().rangeInfo.maxRange(it.getLevel(), it.getRaged())
    } ?: defaultRange
}
/**
 * Nerf and Ranged count here as well as in getMaxAttackRange.
 */
private fun getMaxSupportRange(unitToAct: UnitModel, abilities:List<Ability>, defaultRange:Int = 3):Int{
    return abilities.filter {
        it.isAIAvailableNextTurn(unitToAct) && it.getInfo().abilityType.equalsAmong(EAbilityType.Buff, EAbilityType.Nerf, EAbilityType.Healing, EAbilityType.Summon, EAbilityType.Ranged)
    }.maxElement {
        it.getInfo().rangeInfo.maxRange(it.getLevel(), it.getRaged()).toFloat()
    }?.let{
        it.getInfo().rangeInfo.maxRange(it.getLevel(), it.getRaged())
    } ?: defaultRange
}

suspend fun getRangedDefensiveMovePosition(unitToAct: UnitModel, proper_range: Int):TargetData?{
    val ability = unitToAct.getMoveAbility() ?: return null
    if(!ability.isAvailable(unitToAct)) return null
    val tileList = TargetComputer.computeRange(unitToAct, ability)
    if(tileList.size > 1){ // 최적의 위치를 찾는 케이스
        // Sorting puts the farthest tile first, so the farthest reachable target tile is chosen;
        // rangeList keeps this sorted order.
        tileList.sortByDescending { it.distance }
    }
    return tileList.firstOrNull { it.isTarget }?.let { dest ->
        TargetData(ability).apply {
            caster = unitToAct
            rangeList = tileList
            primaryTarget = dest.model
        }
    }
}

// 전략에 맞는 거리만큼 멤버들로부터 떨어진 안전한 타일로 이동한다. 이미 그 거리에 있으면 null을 반환한다.
suspend fun findFallBackMovePosition(unitToAct: UnitModel, attackRange: Int):TargetData?{
    debugMessage(unitToAct, "Try fallback moving")
    if(!unitToAct.isMovable) return null
    val reality = unitToAct.perception.asSmartAs(EPerception.Predict)
    // Example: attackRange 6 gives 4 for Aggressive (6/2 is raised to 4), 6 for Neutral or
    // Retreat, and 9 for Defensive. Other strategies give 0.
    val properRange = when(unitToAct.strategy){
        EStrategy.Aggressive -> max(4, (attackRange/2)) // 4 미만으로 당기지 않는다.
        EStrategy.Neutral, EStrategy.Retreat -> attackRange
        EStrategy.Defensive -> (attackRange * 1.5).toInt()
        else -> 0
    }


    val maxRange = if (unitToAct.strategy == EStrategy.Aggressive) properRange+1 else Int.MAX_VALUE // 진격형은 멤버로부터 정확히 그 properRange 만큼 떨어진 적당한 위치에 있으려 한다. 일정 거리밖으로 도망치지 않도록 상하 범위를 정한다.
    val members = unitToAct.getMembersToAttack()
    val minDist = members?.minValue {
        TargetComputer.computeDistance(unitToAct, it, properRange).toDouble()
    }?.toInt()
    // With no members to measure, minDist is null and the search for a tile goes on.
    if(minDist != null && properRange..maxRange contains minDist){ // Already in far position
        debugMessage(unitToAct, "Already in far position $properRange ~ $maxRange")
        return null
    }
    debugMessage(unitToAct, "Min dist: $minDist / properRange: $properRange")
    val model = unitToAct.floor() ?: return null
    val ability = unitToAct.getMoveAbility() ?: return null
    if(ability.isAvailable(unitToAct)) {
        val tileList = TargetComputer.computeBasicMoveRange(unitToAct, ability)
        // Only empty target tiles that feelDanger rejects are kept.
        val dangerousTileList = tileList.filter { it.isTarget && it.model.content == null && !unitToAct.feelDanger(it.model) }
        // The current floor is added as a candidate, so staying put can win. Among the candidates,
        // only it can still be a dangerous tile.
        val dest =  dangerousTileList.plus(ModelNode(model)).run {
                maxElement { node ->
                    var score = 0.0f
                    val distance = members?.minValue {
                        TargetComputer.computeDistance(node.model, it, properRange).toDouble()
                    }?.toInt() ?: node.distance
                    if(node.distance > 0) {
                        // A small cost for moving breaks ties in favour of staying.
                        score -= 0.1f
                    }
                    val diff = distance - properRange
                    // Example: diff 1 costs 1.0, diff -2 costs 1.2, and diff 3 costs 1.3.
                    score -= if(diff in 0..2){ // 멤버와의 거리가 properRange와 같거나 +2
                        1.0f * diff.toFloat()
                    } else {
                        1.0f + 0.1f * abs(diff).toFloat()
                    }
                    if(reality && unitToAct.feelDanger(node.model)){
                        score -= 1.0f
                    }
                    score
                }
            }
        dest?.let {
            if(unitToAct.isAIMovable()){
                // A winning tile at distance 0 means staying put, which returns null.
                if (it.distance != 0) {
                    it.model.floor()?.let { floor ->
                        if (floor.content == null) {
                            unitToAct.moved = true
                            return TargetData(ability).apply {
                                caster = unitToAct
                                rangeList = tileList
                                primaryTarget = floor
                            }
                        }
                    }
                }
            }
        }
    }
    return null
}

}
