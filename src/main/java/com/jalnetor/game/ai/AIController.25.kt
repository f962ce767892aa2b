package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import kotlin.math.max

open class AIController {
    suspend fun rangedAI(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Ranged AI")
        val isMoveble = unitToAct.isMovable()
        unitToAct.isAIMovable()

        val abilities = unitToAct.getActiveAbilities(false, false, true) ?: return null
        // The floor of 3 keeps move searches from shrinking to the attack reach, so a max attack
        // range of 1 gives 3 and a range of 5 gives 5.
        var minMoveRange = max(3, getMaxAttackRange(unitToAct, abilities))
        // Panicked or room-retreating units flee when they can, otherwise strike whatever is in reach.
        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom) {
            if (isMoveble) return getFleeMovePosition(unitToAct)
            findTileToMeleeAttack(unitToAct, abilities)?.let { return it }
            findTileToAttack(unitToAct, abilities)?.let { return it }
            // Half the time a panicked unit with nothing to attack ends its turn without acting.
            if (Randomizer.static.isInRatio(0.5f).not()) return null
            return findTileToBuffOrNerf(unitToAct, abilities)
        }

        val markedTarget = unitToAct.markedTarget
        // A stale or ignorable mark is cleared before trying to mark again, so it is never
        // pursued.
        if (markedTarget == null || markedTarget.ignoreState()) {
            unitToAct.markedTarget = null
            // Marking a new target takes up the whole turn, so the unit does nothing else this
            // turn.
            if (unitToAct.findAndSetUnitToMark()) return null
        }

        unitToAct.markedTarget?.let {
            debugMessage(unitToAct, "Finding Marked Attack")
            findTileToRangedAttack(unitToAct, abilities, it)?.let { data -> return data }

            if (isMoveble && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Finding Marked Move")
                findRangedMovePosition(unitToAct, minMoveRange, abilities, it)?.let { data -> return data }
            }
        }

        val orderTarget = unitToAct.orderTarget
        orderTarget?.let {
            if (!it.ignoreState()) {
                debugMessage(unitToAct, "Has Primary Target")
                debugMessage(it, "Ordered")
                findTileToRangedAttack(unitToAct, abilities, it)?.let { data -> return data }
                if (isMoveble && unitToAct.strategy != EStrategy.HoldPosition) {
                    debugMessage(unitToAct, "Check Movable to ordered")
                    // Defensive units cap the approach at their MOVE stat, but never below 3.
                    // Other strategies pass -1.
                    val moveRange = if (unitToAct.strategy == EStrategy.Defensive) { maxOf(3, unitToAct.get(EStat.MOVE)) } else { -1 }
                    findRangedMovePosition(unitToAct, minMoveRange, abilities, it, moveRangeModifier = moveRange)?.let { newOrder -> return newOrder }
                }
            }
        }

        // An ordered destination is checked even without a valid order target.
        unitToAct.orderDestFloor?.let { destFloor ->
            debugMessage(destFloor, "Dest")
            // Standing on the ordered destination ends the turn before any of the fallbacks below.
            if (destFloor.coord == unitToAct.coord) return null
            if (unitToAct.isMovable()) {
                findRangedMovePosition(unitToAct, minMoveRange, abilities, null, destFloor)?.let { return it }
                // A movable unit with a destination never reaches the later steps. This returns
                // whatever the attack or obstacle search gives, even null.
                return findTileToRangedAttack(unitToAct, abilities, orderTarget) ?: findObsToAttack(unitToAct)
            }
        }

        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {

            unitToAct.hazardFloor?.let { hazard ->
                debugMessage(hazard, "OBS")
                debugMessage(unitToAct, "Try attacking obs")
                val obs = findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
                if (obs != null) {
                    debugMessage(unitToAct, "Found tile obs destroy")
                    return obs
                } else if (unitToAct.strategy != EStrategy.HoldPosition) {
                    findRangedMovePosition(unitToAct, minMoveRange, abilities, hazard)?.let { return it }
                }
            }
            // The hazard is forgotten only when it could not be attacked or approached this turn.
            unitToAct.hazardFloor = null
        }
        val party = unitToAct.getParty()
        if (unitToAct.strategy != EStrategy.Retreat) {
            val isDefense = party?.defender == true
            if (unitToAct.perception.asSmartAs(EPerception.Utilize) || isDefense) {
                findTileToActivate(unitToAct)?.let { return it }
                if (unitToAct.get(EStat.AP) > 1) {
                    findTileToMoveAndActivate(unitToAct)?.apply {
                        debugMessage(unitToAct, "Try move near trap")
                        return this
                    }
                }
            }
        } else {
            debugMessage(unitToAct, "Find Retreat Position")
            // Retreating units skip every attack option and return the retreat result even when it
            // is null.
            return findRetreatMovePosition(unitToAct, 5)
        }
        debugMessage(unitToAct, "Move Away near enemy")
        findMoveAwayTarget(unitToAct, abilities)?.let { return it }

        val rand = Randomizer.static

        val canFallBack =
            (party?.defender == true).not() && unitToAct.strategy != EStrategy.HoldPosition
        // Only Defensive units with at most 1 AP try this, and only 30% of the time.
        if (canFallBack && unitToAct.strategy == EStrategy.Defensive && unitToAct.get(EStat.AP) <= 1 && rand.isInRatio(0.3f)) {
            debugMessage(unitToAct, "Find Fall back")
            findFallBackMovePosition(unitToAct, minMoveRange)?.let { return it }
        }
        // Usually prefer attacking; the other option serves as a fallback.
        val data =
            if (rand.isInRatio(0.7f)) {
                findTileToRangedAttack(unitToAct, abilities)
                    ?: if (rand.isInRatio(0.5f)) findTileToBuffOrNerf(unitToAct, abilities) else null
            } else {
                findTileToBuffOrNerf(unitToAct, abilities) ?: findTileToRangedAttack(unitToAct, abilities)
            }

        if (data != null) {
            debugMessage(unitToAct, "Found tile to attack")
            return data
        }
        if (unitToAct.strategy != EStrategy.HoldPosition) {
            val fallbackMoveRange = if (unitToAct.strategy == EStrategy.Defensive) { maxOf(3, unitToAct.get(EStat.MOVE)) } else { -1 }

            if (canFallBack) {
                findFallBackMovePosition(unitToAct, minMoveRange)?.let {
                    debugMessage(unitToAct, "Found fallback or ranged move")
                    return it
                }
            }

            findRangedMovePosition(unitToAct, minMoveRange, abilities, moveRangeModifier = fallbackMoveRange)?.let {
                debugMessage(unitToAct, "Found fallback or ranged move")
                return it
            }
        }

        if (unitToAct.perception.asSmartAs(EPerception.Predict)) {
            findPushMoveTarget(unitToAct)?.let {
                debugMessage(unitToAct, "Push Enemy")
                return it
            }
        }

        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
            findRangedRandomMovePosition(unitToAct)?.let { return it }
        }

        findTileToAttack(unitToAct, abilities)?.let { return it }
        findTileToBuffOrNerf(unitToAct, abilities)?.let { return it }

        unitToAct.hazardFloor?.let {
            if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
                // This result is returned even when null, so nothing after it runs.
                return findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
            }
        }
        return null
    }
}
