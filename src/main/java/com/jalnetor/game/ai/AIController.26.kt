package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import kotlin.math.max

open class AIController {

    /**
     * Picks one action for a support unit by trying options in priority order; the first non-null
     * result wins, and null means the unit takes no action.
     */
    suspend fun assistAI(unitToAct: UnitModel) : TargetData?
    {
        debugMessage(unitToAct, "Assist AI")
        val canMove = unitToAct.isMovable()
        unitToAct.isAIMovable()

        // A unit with no active abilities does nothing at all, not even flee.
        val abilities = unitToAct.getActiveAbilities(healthOnly = false, offMove = true) ?: return null
        // Search range is at least 3 even for short-ranged kits; a support range of 1 gives 3, and
        // 5 gives 5.
        val maxMoveRange = max(3, getMaxSupportRange(unitToAct, abilities))

        // A panicked or room-retreating unit that can move always flees and skips every later
        // step.
        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom)
        {
            if (canMove) {
                return getFleeMovePosition(unitToAct)
            }
            // We're fleeing but cannot move, so last ditch, act from where we stand.
            var posData = findTileToBuffOrNerf(unitToAct, abilities)
            if (posData != null) { return posData }

            posData = findMoveAwayTarget(unitToAct, abilities)
            if (posData != null) { return posData }

            posData = findTileToMeleeAttack(unitToAct, abilities)
            if (posData != null) { return posData }

            return findTileToAttack(unitToAct, abilities)
        }

        // A stale mark is dropped first. Setting a new mark spends the turn, so null is returned.
        if (unitToAct.markedTarget == null || unitToAct.markedTarget?.ignoreState() == true) {
            unitToAct.markedTarget = null
            // If we don't have a mark, mark someone.
            if (unitToAct.findAndSetUnitToMark())
            {
                return null // We don't actually need to do anything else.
            }
        }

        val markedTarget = unitToAct.markedTarget
        if (markedTarget != null)
        {
            debugMessage(unitToAct, "Finding Marked Attack")
            // If we have a marked unit, check if we can attack it.
            val posData = findTileToRangedAttack(unitToAct, abilities, markedTarget)
            if (posData != null) { return posData }

            // HoldPosition units may attack the mark but never walk toward it.
            if (canMove && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Finding Marked Move")
                val movePosData2 = findRangedMovePosition(unitToAct, maxMoveRange, abilities, markedTarget)
                if (movePosData2 != null) { return movePosData2 }
            }
        }

        val target = unitToAct.orderTarget
        if (target != null && !target.ignoreState()) {
            debugMessage(unitToAct, "Has Primary Target")
            debugMessage(target, "Ordered")

            val posData = findTileToRangedAttack(unitToAct, abilities, target)
            if (posData != null) { return posData }

            if (canMove && unitToAct.strategy != EStrategy.HoldPosition) {
                debugMessage(unitToAct, "Check Movable to ordered")
                // Defensive units limit the approach to their MOVE stat, at least 3 (MOVE 2 gives
                // 3); other strategies pass -1.
                val moveRange = if (unitToAct.strategy == EStrategy.Defensive) max(3, unitToAct.get(EStat.MOVE)) else -1
                val movePosData = findRangedMovePosition(unitToAct, maxMoveRange, abilities, target, moveRange = moveRange)
                if (movePosData != null) { return movePosData }
            }
        }

        val dest = unitToAct.orderDestFloor
        if (dest != null)
        {
            debugMessage(dest, "Dest")
            // Already standing on the ordered floor, so nothing is left to do.
            if (dest.coord == unitToAct.coord) { return null }
            if (unitToAct.isMovable()) {
                val posData = findRangedMovePosition(unitToAct, maxMoveRange, abilities, floor = dest)
                if (posData != null) { return posData }
                // Couldn't move toward the destination, so try attacking instead.
                return findTileToRangedAttack(unitToAct, abilities, target) ?: findObsToAttack(unitToAct)
            }
        }

        // Fuck it, let's try it
        val hazardFloor = unitToAct.hazardFloor
        if (hazardFloor != null) {
            debugMessage(hazardFloor, "OBS")
            debugMessage(unitToAct, "Try attacking obs")
            val retfObs = findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)

            if (retfObs != null) {
                debugMessage(unitToAct, "Found tile obs destroy")
                return retfObs
            }
        }
        // The hazard floor is cleared once no attack on it was found.
        unitToAct.hazardFloor = null

        if (unitToAct.strategy == EStrategy.Retreat) { return findRetreatMovePosition(unitToAct, 5) }

        // Only units at least as perceptive as Utilize, or party defenders, use traps.
        if ((unitToAct.perception.asSmartAs(EPerception.Utilize)) || unitToAct.party?.defender == true) {
            val trapPos = findTileToActivate(unitToAct)
            if (trapPos != null) {
                return trapPos
            }

            // Moving to a trap and then activating it needs more than 1 AP.
            if (unitToAct.get(EStat.AP) > 1) {
                val moveToActTrap = findTileToMoveAndActivate(unitToAct)
                if (moveToActTrap != null) {
                    debugMessage(unitToAct, "Try move near trap")
                    return moveToActTrap
                }
            }
        }

        // Try moving away.
        val awayPos = findMoveAwayTarget(unitToAct, abilities)
        if (awayPos != null) { return awayPos }

        // Defensive units with little AP fall back.
        if (unitToAct.strategy == EStrategy.Defensive && unitToAct.get(EStat.AP) <= 1) {
            val fallBackPos = findFallBackMovePosition(unitToAct, maxMoveRange)
            if (fallBackPos != null) { return fallBackPos }
        }

        // When isInRatio(0.7f) holds, buffs and nerfs come before a general ranged attack;
        // otherwise the ranged attack comes first.
        var posDataRanged = if (!Randomizer.static.isInRatio(0.7f)) {
            // Check ranged, not specific, then buffs.
            findTileToRangedAttack(unitToAct, abilities) ?: findTileToBuffOrNerf(unitToAct, abilities)

        } else {
            // Let's try some buffs first.
            findTileToBuffOrNerf(unitToAct, abilities) ?:

            // Check ranged, not specific
            findTileToRangedAttack(unitToAct, abilities)
        }
        if (posDataRanged != null) { return posDataRanged }

        // A fall-back move is tried before a ranged move. HoldPosition units skip both.
        if (unitToAct.strategy != EStrategy.HoldPosition) {
            // Fall back if someone if reaching us is scary.
            posDataRanged = findFallBackMovePosition(unitToAct, maxMoveRange)

            // Move to a range, not necessarily directly to the target.
            if (posDataRanged == null) {
                posDataRanged = findRangedMovePosition(unitToAct, maxMoveRange, abilities)
            }
        }
        if (posDataRanged != null) {
            debugMessage(unitToAct, "Found fallback or ranged move")
            return posDataRanged
        }

        // Only units at least as perceptive as Predict try pushing an enemy.
        if (unitToAct.perception.asSmartAs(EPerception.Predict)) {
            val posPush = findPushMoveTarget(unitToAct)
            if (posPush != null) { debugMessage(unitToAct, "Push Enemy")
                return posPush }
        }

        // Random repositioning is limited to strategies at least as aggressive as Neutral.
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) {
            findRangedRandomMovePosition(unitToAct)?.let {
                return it
            }
        }

        val posDataAttack = findTileToAttack(unitToAct, abilities)
        if (posDataAttack != null) { return posDataAttack }

        // If we've got buffs/debuff, let's throw'em around too.
        val posBuff = findTileToBuffOrNerf(unitToAct, abilities)
        if (posBuff != null) { return posBuff }

        if (unitToAct.hazardFloor == null) return null
        if (unitToAct.strategy.asAggressiveAs(EStrategy.Neutral)) return findObsAttack(unitToAct, unitToAct.hazardFloor, abilities)
        return null
    }
}
