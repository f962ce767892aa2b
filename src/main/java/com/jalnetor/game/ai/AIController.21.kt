package com.jalnetor.game.ai

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.UnitModel

class AIController {

	// Builds an "activate" action aimed at the first obstacle found next to the unit.
	fun findDeviceToActivate(unitToAct: UnitModel): TargetData? {
		// Directions are checked in index order, so the lowest-index obstacle wins.
		for(i in 0 until 4) {
			val content = unitToAct.nearFloor(ModelDir.get(i))?.content
			if(content is ObstacleModel) {
				val info: SkillInfo = Global.assets.abilityInfoMap["activate"]
				val data = TargetData(Ability(info))
				data.caster = unitToAct
				data.primaryTarget = content
				return data
			}
		}
		return null
	}

	suspend fun findObsAttack(unitToAct: UnitModel, hazardFloor: FloorModel?, abilities: List<Ability>, ignoreDamaging: Boolean = false): TargetData? {
		debugMessage(unitToAct, "Find Obs Attack")
		hazardFloor?.let {
			val holder = hazardFloor.content as? UnitModel

			debugMessage(it, "HazardFloor")

			// With no unit on the hazard floor, or an ignored one, the hazard is cleared only once
			// the floor is no longer dangerous. The result is null either way.
			if(holder == null || holder.ignoreState()) {
				if(!hazardFloor.isDanger()) removeHazard(it)
				return null
			}

			debugMessage(it, "Hazard obs")

			var target: TargetData?

			target = findTargetRangedAttack(unitToAct, it, abilities, null, ignoreDamaging)
			// Ranged is tried before melee.
			if(target == null) target = findTargetMeleeAttack(unitToAct, it, abilities, null, ignoreDamaging)
			if(target != null) {
				// The hazard is dropped only when an attack on it was actually found.
				removeHazard(it)
				return target
			}
		}
		return null
	}

	suspend fun findObsAttackAct(unitToAct: UnitModel, floor: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType? = null, ignoreDamage: Boolean = false): TargetData? {
		return findTargetRangedAttack(unitToAct, floor, abilities, phyMagType, ignoreDamage)
			?: findTargetMeleeAttack(unitToAct, floor, abilities, phyMagType, ignoreDamage)
	}

	suspend fun findTargetMeleeAttack(unitToAct: UnitModel, model: FloorModel, abilities: List<Ability>, phyMagType: EPhyMagType? = null, ignoreDamaging: Boolean = false): TargetData? {
		debugMessage(unitToAct, "Find Melee skill to attack obs")

		unitToAct.floor()

		// 現在ハザードfloorで活性化している味方ユニットの範囲に入っている場合は、壊しに行かない。
		if(model.thinkDanger(unitToAct) && !unitToAct.careless && !ignoreDamaging) {
			(model.content as? UnitModel)?.getActivatedRegion(null, thinker = unitToAct)?.forEach {
				val target = it.model.content
				if(unitToAct.thinkAsAlly(target as? UnitModel)) {
					debugMessage(unitToAct, "Ally Attack! Failed to destroy")
					return null
				}
			}
		}

		// Highest priority first. The first ability that passes every check is returned.
		abilities.filter { it.info.abilityType == EAbilityType.Melee && !it.info.needSecondaryTarget && it.isAvailable(unitToAct) }.sortedBy {
			-it.info.priority
		}.forEach { ability ->
			if(ability.info.slotType.equalsAmong(EAbilitySlotType.Main, EAbilitySlotType.Support)
				&& (phyMagType == null || ability.info.phyMagType == phyMagType)) {
				val rangeList = TargetComputer.computeRange(unitToAct, ability)
				// Skip this ability when the target floor is not a target node within its range.
				val node = rangeList.firstOrNull { it.isTarget() && it.model.coord == model.coord } ?: return@forEach

				val targetData = TargetData(unitToAct, model, ability)
				val target = TargetComputer.getTargetCollied(unitToAct, ability, model, false, targetData)

				// Go ahead only if the collision check stops on the target floor itself. Anything
				// in the way makes this ability skip.
				if(target?.coord == model.coord) {
					val targetList = TargetComputer.computeSplash(unitToAct, model, null, ability)
					// ignoreDamaging でなく、味方の効果範囲内である場合
					// ただし、自滅スキルはこの制約から除外する。
					if(!ignoreDamaging && !unitToAct.sacrificial && targetList.any { it.isTarget() && it.model.coord == unitToAct.coord }) {

					} else if(!ignoreDamaging && !unitToAct.careless && targetList.any { it.isTarget() && unitToAct.isAlly(it.model.content as? UnitModel) }) {

					} else {
						// Reached only when ignoreDamaging is set, or the splash hits neither the
						// caster (unless sacrificial) nor an ally (unless careless).
						targetData.rangeList = rangeList
						targetData.targetList = targetList
						return targetData
					}
				}
			}
		}

		return null
	}

}
