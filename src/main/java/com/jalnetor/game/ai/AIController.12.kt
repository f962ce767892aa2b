package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

// Excerpt: this file holds part 12 of 29 of AIController, covering the hazard
// fallback move and the obstacle-ignoring move. Members used here but declared
// in other parts:
//   fun getMoveAbility(): Ability
//   fun countObs(floor: FloorModel): Int
//   fun removeHazard(floor: FloorModel)
//   suspend fun findHazardAvoidMove(unitToAct: UnitModel, hazardFloor: FloorModel): TargetData?
//   suspend fun callRangedToDestoryObs(obs: Model): Boolean
//   suspend fun getFleeMovePosition(unitToAct: UnitModel): TargetData?
//   suspend fun findObsAttack(unitToAct: UnitModel, hazardFloor: FloorModel, abilities: List<Ability>, ignoreDamaging: Boolean = false): TargetData?
//   companion object Companion
class AIController {

    suspend fun getHazardFallBackAct(
        unitToAct: UnitModel,
        dest: Model,
        hazardFloor: FloorModel,
        rangeList: List<ModelNode>,
        abilities: List<Ability>
    ): TargetData? {

        debugMessage(unitToAct, "Hazard FallBack")

        debugMessage(hazardFloor, "HAZARD")

        if (hazardFloor.thinkDanger(unitToAct)) {

            // Attacking the obstacle is tried first, whatever the strategy.
            val move = findObsAttack(unitToAct, hazardFloor, abilities)
            if (move != null) {
                debugMessage(unitToAct,"Removed")
                return move
            }
            // Aggressive units push through damaging obstacles. Neutral units avoid temporary
            // danger and otherwise give up avoiding once obstacles pile up. Every other strategy
            // calls ranged help and flees.
            return when (unitToAct.strategy) {
                EStrategy.Aggressive -> obsMoveOrAttackIgnoreDamaging(
                    unitToAct,
                    hazardFloor, dest, rangeList, abilities
                )
                EStrategy.Neutral -> {
                    if (unitToAct.strategy != EStrategy.Aggressive && hazardFloor.isTemporaryDanger) {
                        findHazardAvoidMove(unitToAct, hazardFloor)
                    } else {

                        val floorDifficulty = countObs(hazardFloor)

                        // With three or more obstacles (countObs 3), the unit stops avoiding and
                        // forces its way through.
                        if (floorDifficulty > 2) {
                            debugMessage(unitToAct,"Lose Patience")

                            obsMoveOrAttackIgnoreDamaging(
                                unitToAct,
                                hazardFloor, dest, rangeList, abilities
                            )
                        } else {
                            // The Boolean result of the ranged request is ignored, so the unit
                            // still tries an avoid move.
                            callRangedToDestoryObs(hazardFloor)
                            debugMessage(unitToAct,"hazard Count" + floorDifficulty)


                            findHazardAvoidMove(unitToAct, hazardFloor)
                        }
                    }
                }
                else -> {
                    callRangedToDestoryObs(hazardFloor)
                    getFleeMovePosition(unitToAct)
                }
            }
        } else {
            (dest as? FloorModel)?.let {
                //Think as Obstacle
                if (unitToAct.isAIMovable) {
                    debugMessage(unitToAct,"Think as Obstacle")
                    return unitToAct.moveAbility?.let { mab ->
                        if (unitToAct.isAIMovable && it.content == null) {
                            val td = TargetData(mab)
                            // moved is set only when a move is actually returned.
                            td.caster = unitToAct; td.rangeList = rangeList; td.primaryTarget = it; unitToAct.moved =
                            true
                            td
                        } else null
                    }
                }
            }
        }
        // Reached when the floor is not dangerous but dest is not a floor, or the unit cannot move
        // there.
        return null
    }

    suspend fun obsMoveOrAttackIgnoreDamaging(
        unitToAct: UnitModel,
        hazardFloor: FloorModel,
        dest: Model?,
        rangeList: List<ModelNode>,
        abilities: List<Ability>
    ): TargetData? {
        // With no destination, or a unit that cannot move, only an attack is possible, and it may
        // accept damage.
        if (dest == null || !unitToAct.isMovable) {

            val findObsAttack = findObsAttack(unitToAct, hazardFloor, abilities, true)
            if (findObsAttack != null) {
                removeHazard(hazardFloor)
                debugMessage(unitToAct,"Succeed to remove")
                return findObsAttack

            }
            return null
        } else {
            // The move targets the floor under dest, and only if nothing stands on it.
            val floorUnderDest = dest.floor()
            if (floorUnderDest != null && floorUnderDest.content == null) {
                unitToAct.moveAbility?.let { mab ->
                    debugMessage(unitToAct,"Ignore move")
                    debugMessage(dest,"Dest")

                    //Ignore hazard
                    val td = TargetData(mab)
                    td.caster = unitToAct
                    td.rangeList = rangeList
                    td.primaryTarget = floorUnderDest
                    // The hazard is removed here so the move ignores it.
                    removeHazard(hazardFloor)
                    unitToAct.moved = true
                    return td

                }
            }

        }


        return null
    }

}
