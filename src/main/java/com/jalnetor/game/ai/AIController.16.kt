package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.UnitModel

/**
 * Base turn logic: each finder returns the first usable TargetData it builds, or null so the
 * caller can try another kind of action.
 */
open class AIController {
    val activateAbility: Ability
    protected lateinit var useStone: Ability
    protected lateinit var waitAction: Ability

    // Picks an obstacle whose activated region hits an enemy without touching the given floor or any ally.
    suspend fun findFloorToActivate(unitToAct: UnitModel, floor: FloorModel?): FloorModel? {
        // Without a floor nothing is searched and the result is null.
        if (floor != null) {
            for (node in TargetComputer.computeRange(
                unitToAct,
                floor,
                activateAbility
            )) {
                if (node.isTarget) {
                    val obstacleFloor = node.model.floor()
                    val obstacle = obstacleFloor?.content
                    if (obstacle is ObstacleModel) {
                        // A null region makes all three checks below false, so that obstacle is
                        // skipped.
                        val activatedRegion = (obstacle as UnitModel).getActivatedRegion(null, false, unitToAct)
                        val hasEnemies = activatedRegion?.firstOrNull { unitToAct.thinkAsEnemy(it.model.unit()) } != null
                        // The caller passes the acting unit's own floor, so this rejects regions
                        // that would cover the unit itself.
                        val includeSelf = activatedRegion?.firstOrNull { floor.coord == it.model.coord } != null
                        val includeAllies = activatedRegion?.firstOrNull { unitToAct.thinkAsAlly(it.model.unit()) } != null
                        if (hasEnemies && !includeSelf && !includeAllies) {
                            // The first qualifying obstacle in range order wins; later ones are
                            // not compared.
                            return obstacleFloor
                        }
                    }
                }
            }
        }
        return null
    }

    suspend fun findTileToActivate(unitToAct: UnitModel, specificTarget: Model? = null): TargetData? {
        // Bail out before computing any range if the ability can't be used now.
        if (!activateAbility.isAvailable(unitToAct)) {
            return null
        }

        val targetFloor = findFloorToActivate(unitToAct, unitToAct.floor())
        if (targetFloor != null) {
            val targetData = TargetData(activateAbility)
            targetData.caster = unitToAct
            targetData.rangeList = TargetComputer.computeRange(
                unitToAct,
                activateAbility
            )
            // The chosen obstacle's floor is the primary target; the range list is kept alongside
            // it for the caller.
            targetData.primaryTarget = targetFloor
            return targetData
        }
        return null
    }

    suspend fun findTileToAttack(
        unitToAct: UnitModel,
        abilities: List<Ability>,
        specificTarget: Model? = null
    ): TargetData? {
        debugMessage(unitToAct, "Find Tile to Attack")
        unitToAct.floor()
        // Abilities are tried in list order, so the list order sets their priority.
        for (ability in abilities) {
            if (ability.isAvailable(unitToAct) && ability.info.slotType.equalsAmong(
                    EAbilitySlotType.Main,
                    EAbilitySlotType.Support
                )
            ) {
                val targetData = getBestTargetData(
                    unitToAct,
                    ability,
                    !unitToAct.sacrificial,
                    !unitToAct.careless,
                    specificTarget?.floor()
                )
                if (targetData != null) {
                    debugMessage(targetData.primaryTarget, "Best Target")
                    // Single-target abilities are ready to use as soon as a primary target exists.
                    if (!ability.info.needSecondaryTarget) {
                        targetData.attackableUntilNext = true
                        return targetData
                    }
                    val bestTarget = targetData.primaryTarget
                    if (bestTarget != null) {
                        // Scores enemies 1 and everything else 0, so an enemy is preferred, but a
                        // non-enemy target is still chosen when no enemy is in range.
                        val secondaryTarget =
                            TargetComputer.computeSecondaryRange(
                                unitToAct,
                                bestTarget,
                                ability
                            ).filter { it.isTarget }
                                .maxElement { if (unitToAct.thinkAsEnemy(it.model.unit())) 1 else 0 }
                        // With no target node in the secondary range, this ability is dropped and
                        // the next one is tried.
                        if (secondaryTarget != null) {
                            targetData.attackableUntilNext = true
                            targetData.secondaryTarget = secondaryTarget.model
                            return targetData
                        }
                    }
                }
            }
        }
        return null
    }

    suspend fun findTileToBuffOrNerf(
        unitToAct: UnitModel,
        abilities: List<Ability>,
        specificTarget: Model? = null
    ): TargetData? {
        debugMessage(unitToAct, "Find Tile to BUFF or NUFF")
        unitToAct.floor()
        for (ability in abilities) {
            // Only Buff, Nerf, Healing and Summon abilities in Main or Support slots are
            // considered here.
            if (ability.info.abilityType.equalsAmong(
                    EAbilityType.Buff,
                    EAbilityType.Nerf,
                    EAbilityType.Healing,
                    EAbilityType.Summon
                )
                && ability.isAvailable(unitToAct) && ability.info.slotType.equalsAmong(
                    EAbilitySlotType.Main,
                    EAbilitySlotType.Support
                )
            ) {
                val targetData = getBestTargetData(
                    unitToAct,
                    ability,
                    !unitToAct.sacrificial,
                    !unitToAct.careless,
                    specificTarget?.floor()
                )
                if (targetData != null) {
                    debugMessage(targetData.primaryTarget, "Best Target")
                    if (!ability.info.needSecondaryTarget) {
                        targetData.attackableUntilNext = true
                        return targetData
                    }
                    val bestTarget = targetData.primaryTarget
                    if (bestTarget != null) {
                        // Same as the attack case, but allies score 1.
                        val secondaryTarget =
                            TargetComputer.computeSecondaryRange(
                                unitToAct,
                                bestTarget,
                                ability
                            ).filter { it.isTarget }
                                .maxElement { if (unitToAct.thinkAsAlly(it.model.unit())) 1 else 0 }
                        if (secondaryTarget != null) {
                            targetData.attackableUntilNext = true
                            targetData.secondaryTarget = secondaryTarget.model
                            return targetData
                        }
                    }
                }
            }
        }
        return null
    }

    companion object
}
