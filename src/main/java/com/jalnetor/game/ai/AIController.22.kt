package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

open class AIController {
    private var moveAbility : Ability? = null

    var obsList : Array<FloorModel>? = null

    suspend fun findTargetRangedAttack(unitToAct : UnitModel, model: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType?, ignoreDamage : Boolean): TargetData? {
        debugMessage(unitToAct, "Find Ranged skill to attack obs")
        unitToAct.floor()

        // Attacking this floor would also hit an ally inside the activated region
        if (model.thinkDanger(unitToAct) && !unitToAct.careless) {
            (model.content as? UnitModel)?.getActivatedRegion(null, viewer = unitToAct)?.forEach {
                if (unitToAct.thinkAsAlly(it.model.content as? UnitModel)) {
                    debugMessage(unitToAct, "Ally Attack! Faild to destroy")
                    return null
                }
            }
        }

        // Sorted by slot type, so skills in earlier slots are tried first and the first one that
        // qualifies is returned.
        val skills = abilities.filter { it.info.abilityType == EAbilityType.Ranged && !it.info.needSecondaryTarget && it.isAvailable(unitToAct) }.sortedBy { it.info.slotType }
        for(i in skills) {
            // A null phyMagType accepts either physical or magical skills.
            if (equalsAmong(i.info.slotType, EAbilitySlotType.Main, EAbilitySlotType.Support) && (phyMagType == null || i.info.phyMagType == phyMagType)) {

                val rangeList = TargetComputer.computeRange(unitToAct, i)

                // The floor must be a marked target inside this skill's computed range, not just
                // somewhere near it.
                if (rangeList.any { it.isTarget && it.model.coord == model.coord }) {

                    val info = TargetData(unitToAct, model, i)

                    // Something between caster and floor may stop the shot, so the skill only
                    // counts if the collision target is this floor.
                    val target = TargetComputer.getTargetCollied(unitToAct, i, model, false, info)

                    if (target?.coord == model.coord) {

                        val targetList = TargetComputer.computeSplash(unitToAct, model, null, i)

                        // Skip skills whose splash would hit the caster itself, unless damage is
                        // ignored or the unit is sacrificial.
                        if(!ignoreDamage && !unitToAct.sacrificial && targetList.firstOrNull { it.isTarget && it.model.coord == unitToAct.coord } != null) continue

                        // Skip skills whose splash would hit an ally, unless damage is ignored or
                        // the unit is careless.
                        if(!ignoreDamage && !unitToAct.careless && targetList.any { it.isTarget && unitToAct.isAlly(it.model.content as? UnitModel) }) continue

                        info.rangeList = rangeList
                        info.targetList = targetList

                        return info
                    }
                }
            }
        }
        return null
    }

    fun findObsToAttack(unitToAct: UnitModel): TargetData? {
        unitToAct.floor()
        val basicAbility = unitToAct.basicAttackSkill
        if(basicAbility == null || !basicAbility.isAvailable(unitToAct) || basicAbility.info.abilityType == EAbilityType.Move || basicAbility.info.abilityType == EAbilityType.Etc) return null

        val possibleRange = TargetComputer.computeRange(unitToAct, basicAbility) ?: return null
        for (it in possibleRange) {
            val unit = it.model.content
            if(unit is UnitModel && unit.unitType == EUnitType.OBS_DEST) {
                // Only obstacles listed in obsList are attacked; a null list means none are.
                if(obsList?.contains(it.model) == true) {
                    val model = it.model.floor() ?: continue

                    val info = TargetData(basicAbility)
                    val tg = TargetComputer.getTargetCollied(unitToAct, basicAbility, model, false, info)
                    if (model.coord == tg?.coord) {
                        info.caster = unitToAct
                        info.rangeList = possibleRange
                        info.primaryTarget = model
                        info.targetList = TargetComputer.computeSplash(unitToAct, model,null, info.ability)

                        removeHazard(it.model.floor())
                        return info
                    }
                }
            }
        }
        return null
    }

    suspend fun findNearstMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find nearst move")
        val moveAbility = unitToAct.moveAbility
        if (moveAbility == null || !moveAbility.isAvailable(unitToAct)) return null
        val range = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)

        val hazardFloor = unitToAct.hazardFloor
        val hazardUnit = hazardFloor?.content as? UnitModel
        var region : List<ModelNode>? = null
        // The hazard's region is only avoided when this unit feels danger from it.
        if(unitToAct.feelDanger(hazardUnit) && hazardUnit != null) {
            region = hazardUnit.getActivatedRegion(null, viewer = null)
        }

        // Reachable floors outside the hazard's activated region
        val avaliRange = ArrayList<ModelNode>()
        range.forEach {
            if(it.isTarget) {
                // With no region, every targetable floor in range stays available.
                if(region?.firstOrNull { r -> it.model == r.model } == null) avaliRange += it
            }
        }

        val nearstEnemyFloor = unitToAct.membersToAttack
                ?.filter { !it.ignoreState() }
                ?.minElement { ModelUtils.countDistance(unitToAct.floor(), it.floor()) }

        if (nearstEnemyFloor == null || avaliRange.isEmpty()) return null
        debugMessage(nearstEnemyFloor.unit(), "Near Enemy")

        val nearstRange = avaliRange.minElement { ModelUtils.countDistance(it.model, nearstEnemyFloor.floor()) }

        // Only the single nearest floor is tried; if it feels dangerous, no other floor is chosen.
        if(nearstRange == null || unitToAct.feelDanger(nearstRange.model.floor())) return null

        val targetFloor = nearstRange.model.floor()
        if(targetFloor == null || targetFloor.content != null) return null

        // The unit is flagged as moved as soon as a destination is picked.
        unitToAct.moved = true

        val info = TargetData(unitToAct.moveAbility!!)
        info.caster = unitToAct
        // rangeList keeps the full move range, including floors inside the hazard region.
        info.rangeList = range
        info.primaryTarget = targetFloor

        return info
    }

}
