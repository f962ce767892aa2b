package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.SwapGears
import com.jalnetor.game.abilities.SwapGearsAP
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.EEquipType
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.QuickSwap
import com.jalnetor.game.stats.EStat

// Melee decision routine of AIController. It picks a target for a unit
// by trying melee, hookshot, ranged, movement, activation and buff options in turn.
class AIController {

  /** Melee **/
  suspend fun meleeAI(unitToAct: UnitModel): TargetData? {
    debugMessage(unitToAct, "Melee AI")
    val model = unitToAct
    val movable = model.isMovable
    // A null ability list ends the turn with no action, before any strategy is checked.
    val excludedAbList = model.getActiveAbilities(excludeCondition = true) ?: return null
    // Melee & range, namely situation that can attack direct
    // In panick or retreat, move to far position from enemy
    // There is two variant from this point. 1. Cannot move and escape 2. Can escape from the enemy
    var res: TargetData? = null
    when  {
      model.isPanicked || model.strategy == EStrategy.RetreatFromRoom -> {
        // A movable unit returns its flee position directly, even if that is null. An immobile one
        // tries a push and then falls through to the fallback after this when block.
        if (movable) return getFleeMovePosition(model) else res = findPushMoveTarget(model)
      }
      else -> {
        // Swap gears when the main hand is empty and the off hand holds no ranged weapon
        if (equalsAmong(model.equipType, EEquipType.All, EEquipType.NoArmor) && model.get(EInventorySlots.GEAR_MAIN_HAND) == null) {
          // A missing off-hand item counts as not ranged, because the safe call gives null and
          // null is not equal to true.
          if (!(model.get(EInventorySlots.GEAR_OFF_HAND)?.isRangedWeapon == true)) {
            if (model.inventory?.altMain?.itemModel != null) {
              // With QuickSwap, only SwapGearsAP is considered. The let block yields Unit rather
              // than null, so the run branch with SwapGears is skipped even when SwapGearsAP is
              // unavailable.
              model.perks?.find { it is QuickSwap }?.let {
                if (SwapGearsAP.isAvailable(model)) {
                  val target = TargetData(SwapGearsAP, false)
                  target.caster = model
                  return@meleeAI target
                }
              } ?: run {
                if (SwapGears.isAvailable(model)) {
                  val target = TargetData(SwapGears, false)
                  target.caster = model
                  return@meleeAI target
                }
              }
            }
          }
        }
        // Units at least as aggressive as Neutral re-pick their mark when it has none or its mark
        // is in an ignore state. Less aggressive units keep whatever mark they have.
        if (model.strategy.asAggressiveAs(EStrategy.Neutral)) {
          model.markedTarget?.let { markedTarget ->
            if (markedTarget.ignoreState()) {
              model.markedTarget = null
              model.findAndSetUnitToMark()
            }
          } ?: run {
            model.markedTarget = null
            model.findAndSetUnitToMark()
          }
        }
        model.markedTarget?.let {
          debugMessage(it, "Marked")
          res = findTileToMeleeAttack(model, excludedAbList, it)
          if (res != null) return res
          res = findHookshotTarget(model, excludedAbList, it)
          if (res != null) return res
          if (!model.isMovable || model.strategy == EStrategy.HoldPosition) {
            // A unit that cannot move, or holds position, tries a ranged attack on only half of
            // its turns.
            res = if (Randomizer.static.isInRatio(0.5f)) findTileToRangedAttack(model, excludedAbList, it) else null
            if (res != null) return res
          }
          else {
            res = findMeleeMovePosition(model, excludedAbList, it)
            if (res != null) return res
          }
        }
        model.orderTarget?.let {
          debugMessage(it, "Ordered")
          res = findTileToMeleeAttack(model, excludedAbList, it)
          if (res != null) return res
          res = findHookshotTarget(model, excludedAbList, it)
          if (res != null) return res
          if (!model.isMovable || model.strategy == EStrategy.HoldPosition) {
            res = if (Randomizer.static.isInRatio(0.5f)) findTileToRangedAttack(model, excludedAbList, it) else null
            if (res != null) return res
          }
          else {
            // Defensive units move at most min(3, MOVE) tiles. With MOVE 5 the limit is 3, and
            // with MOVE 2 it is 2. Other strategies pass -1.
            val moveLimit = if (model.strategy == EStrategy.Defensive) kotlin.math.min(3, model.get(com.jalnetor.game.stats.EStat.MOVE))
            else -1
            res = findMeleeMovePosition(model, excludedAbList, it, moveLimit = moveLimit)
            if (res != null) {
              when(model.strategy) {
                EStrategy.Defensive -> {
                  when {
                    // A Defensive unit keeps the move only if it can attack before its next turn.
                    // Otherwise it falls through to the destination and general options below.
                    res?.attackableUntilNext == true -> {
                      debugMessage(model, "Melee move success")
                      return res
                    }
                  }
                }
                else -> {
                  debugMessage(model, "Melee move success")
                  return res
                }
              }
            }
            else {
              // Try melee attack if exist
              res = findTileToAttack(model, excludedAbList)
              if (res != null) {
                debugMessage(model, "Melee attack success")
                return res
              }
              model.hazardFloor?.let { hazard ->
                res = findObsAttack(model, hazard, excludedAbList)
                if (res != null) {
                  debugMessage(model, "Found obs to attack")
                  return res
                }
              }
            }
          }
        }
        model.orderDestFloor?.let {
          debugMessage(model, "To the dest")
          // Move to the dest
          if (it.coord == model.coord || !model.isMovable) model.orderDestFloor = null
          else {
            res = findMeleeMovePosition(model, excludedAbList, destFloor = it)
            if (res != null) return res
            res = findTileToMeleeAttack(model, excludedAbList)
            if (res != null) return res
            res = findObsToAttack(model)
            if (res != null) return res
            res = findTileToBuffOrNerf(model, excludedAbList)
            if (res != null) return res
            // While a destination is pending, the unit returns here even with nothing found, so
            // later options such as activation are never tried.
            return null
          }
        }
        when {
          model.strategy == EStrategy.Retreat -> {
            // Retreat returns the result as it is, including null, and skips every later option.
            return findRetreatMovePosition(model, dist = 5)
          }
        }
        if (model.perception.asSmartAs(EPerception.Utilize) || model.party?.defender == true) {
          res = findTileToActivate(model)
          if (res != null) return res
          // Moving and then activating needs more than 1 AP.
          if (model.get(EStat.AP) > 1) {
            findTileToMoveAndActivate(model)?.let {
              debugMessage(model, "Try move near trap")
              return it
            }
          }
        }
        res = findTileToMeleeAttack(model, excludedAbList)
        if (res != null) return res
        res = findTileToAttack(model, excludedAbList)
        if (res != null) return res
        // Try obstacle if exist
        model.hazardFloor?.let { hazard ->
          if (model.party?.defender != true) {
            res = findObsAttack(model, hazard, excludedAbList)
            if (res != null) {
              debugMessage(model, "Obs Success")
              return res
            }
          }
        }
        model.hazardFloor = null
        res = findHookshotTarget(model, excludedAbList)
        if (res != null) return res
        val moveLimit = if (model.strategy == EStrategy.Defensive) kotlin.math.min(3, model.get(com.jalnetor.game.stats.EStat.MOVE))
        else -1
        // HoldPosition never searches for a move position.
        if (model.strategy == EStrategy.HoldPosition) res = null
        else res = findMeleeMovePosition(model, excludedAbList, moveLimit = moveLimit)
        if (res != null) {
          when(model.strategy) {
            EStrategy.Defensive ->   {
              when {
                res?.attackableUntilNext == true -> {
                  debugMessage(model, "Melee move success")
                  return res
                }
              }
            }
            else -> {
              debugMessage(model, "Melee move success")
              return res
            }
          }
        }
        else {
          // Try melee attack if exist
          res = findTileToAttack(model, excludedAbList)
          if (res != null) {
            debugMessage(model, "Melee attack success")
            return res
          }
          // Try obstacle if exist
          model.hazardFloor?.let { hazard ->
            if (model.party?.defender != true) {
              res = findObsAttack(model, hazard, excludedAbList)
              if (res != null) {
                debugMessage(model, "Found obs to attack")
                return res
              }
            }
          }
        }
        // Move to random place, hopefully to find enemy
        if (model.strategy != EStrategy.HoldPosition) {
          if (!model.isAIMovable || model.strategy == EStrategy.Defensive) {
            // Immobile or Defensive units wander at random only below Normal perception.
            if (!model.perception.asSmartAs(EPerception.Normal)) {
              res = findRandomMovePosition(model)
              if (res != null) {
                debugMessage(model, "Rnd Move success")
                return res
              }
            }
          }
          else {
            res = findNearstMovePosition(model)
            if (res != null) {
              debugMessage(model, "Nearst Move success")
              return res
            }
            res = findRandomMovePosition(model)
            if (res != null) {
              debugMessage(model, "Rnd Move success")
              return res
            }
          }
        }
        // Safe move
        if (model.strategy.asDefensiveAs(EStrategy.Defensive)) {
          // The safe move is tried only when the current floor feels dangerous.
          if (model.feelDanger(model.floor())) {
            res = findNearSafeMovePosition(model)
            if (res != null) {
              debugMessage(model, "Safe Move success")
              return res
            }
          }
        }
        // Default if cannot do anything
        res = findTileToMeleeAttack(model, excludedAbList)
        if (res != null) return res
        res = findTileToBuffOrNerf(model, excludedAbList)
        if (res != null) return res
        return null
      }
    }
    // Only the immobile panicked or retreating case reaches this point. If melee and general
    // attacks fail, buff or nerf is tried on half of these turns.
    if (res != null) return res
    res = findTileToMeleeAttack(model, excludedAbList)
    if (res != null) return res
    res = findTileToAttack(model, excludedAbList)
    if (res != null) return res
    else if (Randomizer.static.isInRatio(0.5f)) {
      return findTileToBuffOrNerf(model, excludedAbList)
    }
    return null
  }
}
