package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.ESkillStrategy
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class AIController() {

    /**
     * Maps 0 to 1 and 3 to 0.25, so larger values give smaller results.
     */
    fun invNormalize(value: Float): Float {
        return 1f / (value + 1f)
    }

    /**
     * Flees when panicked or retreating from the room.
     * Otherwise tries the marked target first, then casting in a random order,
     * then hazard floor attacks, then moving, and finally a plain attack.
     * */
    suspend fun assistAI2(unitToAct: UnitModel): TargetData? {
        val canMove = unitToAct.isMovable()
        val abil = unitToAct.getActiveAbilities(includeUsed = false, checkCost = true) ?: return null

        if (unitToAct.isPanicked() || unitToAct.strategy == EStrategy.RetreatFromRoom) {
            if (canMove)
                return getFleeMovePosition(unitToAct)

            findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
            return findTileToAttack(unitToAct, abil)
        }

        // A mark that is missing or whose ignoreState() is true is dropped. If a new mark is set,
        // the turn ends here by returning null.
        if (unitToAct.markedTarget == null || unitToAct.markedTarget?.ignoreState() == true) {
            unitToAct.markedTarget = null
            if (unitToAct.findAndSetUnitToMark())
                return null
        }


        val markedTarget = unitToAct.markedTarget
        if (markedTarget != null) {
            findTileToRangedAttack(unitToAct, abil, markedTarget)?.let { return it }
            if (unitToAct.get(EStat.AP) > 1)
                findRangedMovePosition(unitToAct, 3, abil, markedTarget)?.let { return it }
        }

        // There is a 70% chance to try buffs or nerfs before ranged attacks, and a 30% chance for
        // the reverse.
        val betweenCasting = Randomizer.static.isInRatio(0.7f)

        if (betweenCasting) {
            findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
                ?: findTileToRangedAttack(unitToAct, abil)?.let { return it }
        } else {
            findTileToRangedAttack(unitToAct, abil)?.let { return it }
                ?: findTileToBuffOrNerf(unitToAct, abil)?.let { return it }
        }

        // Obs based attacks
        unitToAct.hazardFloor?.let {
            findObsAttack(unitToAct, it, abil)?.let { ta -> return ta }
        }

        // The hazard floor is cleared after one failed attempt, so it is not retried on later
        // calls unless set again.
        unitToAct.hazardFloor = null

        // Moving is skipped only when the unit has already moved and has at most 1 AP left.
        if (canMove && !(unitToAct.moved && unitToAct.get(EStat.AP) <= 1)) {
            //Try fall backposition
            var rangeAttack = findFallBackMovePosition(unitToAct, 3)
            if (rangeAttack == null) {
                rangeAttack = findRangedMovePosition(unitToAct, 3, abil)
            }

            if (rangeAttack != null) {
                unitToAct.moved = true
                return rangeAttack
            }

            val random = findRandomMovePosition(unitToAct)
            random?.let {
                unitToAct.moved = true
                return it
            }
        }

        findTileToAttack(unitToAct, abil)?.let { return it }

        unitToAct.hazardFloor?.let {
            findObsAttack(unitToAct, it, abil)?.let { ta -> return ta }
        }

        return null
    }

    suspend fun selectTargetData(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Select Ability and target")
        // Support, Melee, Ranged and null use aiType. The other strategies ignore aiType.
        return when (unitToAct.skillStrategy) {
            ESkillStrategy.Support,
            ESkillStrategy.Melee,
            ESkillStrategy.Ranged,
            null -> {
                return when (unitToAct.aiType) {
                    EAIType.MELEE -> meleeAI(unitToAct)
                    EAIType.RANGED -> rangedAI(unitToAct)
                    EAIType.ASSIST -> assistAI(unitToAct)
                    EAIType.BOSS_HAND -> bossHandAI(unitToAct)
                }
            }

            ESkillStrategy.Assist -> assistAI(unitToAct)
            ESkillStrategy.Attack -> meleeAI(unitToAct)
            ESkillStrategy.Cast -> rangedAI(unitToAct)
        }
    }

}
