package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TeleportTrapModel

class AIController {

    suspend fun findTileToRangedAttack(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {

        debugMessage(unitToAct, "Find Tile to Ranged attack")
        debugMessage(specificTarget, "Target")

        abilities.forEach { ability ->
            //no logic if not ranged (or throw)
            if ((ability.info.abilityType == EAbilityType.Ranged ||
                            ability.info.abilityType == EAbilityType.RangedThrow ||
                            (ability.info.abilityType == EAbilityType.Displace && ability.maxRange() > 1)) &&
                    ability.isAvailable(unitToAct)) {

                //ranged throw? check if casterUnit can throw
                if (ability.info.abilityType == EAbilityType.RangedThrow &&
                        !unitToAct.hasPerk { perk -> perk.allowThrowWithoutItem } &&
                        unitToAct.inventory?.altMain?.itemModel == null) {
                    //do nothing
                }
                else{
                    //no logic if not main or support slot ability
                    if (ability.info.slotType.equalsAmong(
                                    EAbilitySlotType.Main,
                                    EAbilitySlotType.Support
                            )) {

                        //specific target ?
                        val targetData = getBestTargetData(unitToAct, ability, true, true, specificTarget?.floor())
                        if (targetData != null) {
                            debugMessage(targetData.primaryTarget, "Best Target")

                            // Abilities are tried in list order, so the first usable one that
                            // finds a target wins.
                            if (!ability.info.needSecondaryTarget) {
                                targetData.attackableUntilNext = true
                                return targetData
                            }

                            targetData.primaryTarget?.let { primaryTarget ->

                                //try getting good secondary target
                                TargetComputer.computeSecondaryRange(unitToAct, primaryTarget, ability).filter {
                                    // Only targetable nodes count, and enemy units rank above any
                                    // other target. If none remain, the next ability is tried.
                                    it.isTarget
                                }.maxElement { node ->
                                    (node.model as? UnitModel)?.let { if (unitToAct.thinkAsEnemy(it)) 1 else 0 } ?: 0
                                }?.let { secondaryTarget ->

                                    targetData.attackableUntilNext = true
                                    targetData.secondaryTarget = secondaryTarget.model
                                    return targetData
                                }
                            }

                        }
                    }
                }
            }
        }

        // Null when no usable ranged ability in a Main or Support slot found a target.
        return null
    }

    suspend fun findSkillMoveToNearEnemy(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {
        debugMessage(unitToAct, "Find skill To Skill Move")
        debugMessage(specificTarget, "Target")

        // Only units with at least Predict perception look through a teleport trap to where it
        // leads.
        val predictAI = unitToAct.perception asSmartAs EPerception.Predict

        val starget = specificTarget?.floor()

        abilities.filter { ability -> ability.name == "teleport" || ability.name == "leap" }.forEach { ability ->
            if (ability.isAvailable(unitToAct)) {
                //Slot Logic
                if (ability.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)) {

                    //get tiles in range
                    TargetComputer.computeRange(unitToAct, ability).forEach { node ->


                        var floor = node.model as? FloorModel
                        if (floor != null && floor.content == null) { //available tile

                            // if predictAI, correct floor if needed (teleport on device case)
                            if(predictAI) {
                                val floorDeviceModel = floor.deviceOnFloor
                                if (floorDeviceModel is TeleportTrapModel) {
                                    if(floorDeviceModel.targetFloor?.content == null) {
                                        // A trap's destination replaces the tile only when nothing
                                        // stands on it; otherwise the checks stay on the trap tile
                                        // itself.
                                        floor = floorDeviceModel.targetFloor
                                    }
                                }
                            }

                            //don't stand on danger (case of teleport trap)
                            if(floor != null && !floor.thinkDanger(unitToAct)) {


                                //look at the 4 neighbouring floors for the specific target or, without one, an enemy
                                for (dir in 0..3) {
                                    val reachedFloor = floor.nearFloor(ModelDir[dir])
                                    val foundModel = reachedFloor?.content
                                    // With a specific target, the match is by coordinate against
                                    // that target's floor; without one, any unit thought of as an
                                    // enemy counts.
                                    if (reachedFloor != null &&
                                            (if (starget != null) starget.coord == foundModel?.coord
                                            else foundModel is UnitModel && unitToAct.thinkAsEnemy(foundModel))
                                    ) {

                                        // Positive when this floor stands higher. Accepted values
                                        // are -1 to 2: step 3 beside an enemy at step 1 gives 2
                                        // and passes, while step 0 beside step 2 gives -2 and is
                                        // rejected.
                                        val heightDifferenceBetweenThinkedMonsterAndFloor : Int = (floor.modelHeight.hStep - reachedFloor.modelHeight.hStep)

                                        //check height
                                        if(-1 <= heightDifferenceBetweenThinkedMonsterAndFloor && heightDifferenceBetweenThinkedMonsterAndFloor < 3) {
                                            debugMessage(node.model, "Found Skill move pos")
                                            // The returned target is the tile in range, even when
                                            // the danger and neighbour checks ran on a teleport
                                            // trap's destination instead.
                                            return TargetData(unitToAct, node.model, ability)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Null when no free, safe tile in range lies beside a match at an acceptable height.
        return null
    }
}
