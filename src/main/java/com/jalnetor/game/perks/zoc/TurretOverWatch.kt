/*
 * An active perk with unlimited duration (-1). If its unit's basic attack is ranged, it marks
 * every target-flagged node in that attack's range with a TilePerk. The markers are rebuilt when
 * the owner is attached in a room or moves, and removed on detach. When a unit arrives on a marked
 * tile outside an undo, the tile perk has the owner fire its basic attack along its facing.
 */
package com.jalnetor.game.perks.zoc

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.command.CInvalidateMove
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class TurretOverWatch : Perk() {
	override var name: String = "Turret OverWatch"
	override var perkType = EPerkType.Active

	init {
		duration = -1
	}

	/**
	 * Every TilePerk this perk has placed. removeTilePerks detaches exactly these, so the list
	 * must match what sits on the floor models.
	 */
	val tilePerks = ArrayList<TilePerk>()
	override fun onAttached(model: Model) {
		super.onAttached(model)
		if (model.onRoom) {
			setTilePerks()
		}
	}

	fun setTilePerks() {
		// Old markers are cleared first, so a move never leaves tiles from the previous position
		// behind.
		removeTilePerks()
		if (modelAttached is UnitModel) {
			val own = modelAttached as UnitModel?
			var primarySkill: Ability? = own!!.basicAttackSkill
			// A missing or non-ranged basic attack places no markers.
			if (primarySkill != null && primarySkill.info.abilityType === EAbilityType.Ranged) {
				val rangeList: List<ModelNode> = TargetComputer.computeRange(own, primarySkill)
				for (modelNode in rangeList) {
					if (modelNode.isTarget) {
						val perk = TilePerk()
						modelNode.model.addPerk(perk)
						// The back-link lets shootBolt find the turret unit through ownerPerk.
						perk.ownerPerk = this
						tilePerks.add(perk)
					}
				}
			}
		}
	}

	fun removeTilePerks() {
		for (perk in tilePerks) {
			// Markers already detached from their model are skipped.
			if (perk.modelAttached != null) {
				perk.modelAttached!!.removePerk(perk)
			}
		}
		tilePerks.clear()
	}

	override fun onDettached(attached: Model?) {
		super.onDettached(attached)
		removeTilePerks()
	}

	override fun onPositionChanged(
		beforeFloor: FloorModel?,
		afterFloor: FloorModel?,
		room: Room?
	) {
		super.onPositionChanged(beforeFloor, afterFloor, room)
		// Range depends on position, so the markers are recomputed after each move.
		setTilePerks()
	}

	class TilePerk : Perk() {
		override var name: String = "TurretZOC"
		override var iconName: String = "zoc"
		override var targetType = ETargetType.EFloorTarget

		override fun onAttached(model: Model) {
			super.onAttached(model)
		}

		override fun onDettached(attached: Model?) {
			super.onDettached(attached)
		}

		override fun onUnitArrived(
			unit: Model,
			floor: FloorModel,
			floorFrom: FloorModel?,
			undo: Boolean
		) {
			super.onUnitArrived(unit, floor, floorFrom, undo)
			// Arrivals replayed by an undo never fire.
			if (!undo) {
				shootBolt(unit)
			}
		}

		fun shootBolt(target: Model) {
			val own = ownerPerk?.modelAttached as? UnitModel
			val basicAttackSkill: Ability? = own?.basicAttackSkill
			if (basicAttackSkill != null) {
				val rangeList: List<ModelNode> = TargetComputer.computeRange(own!!, basicAttackSkill)
				val td = TargetData(basicAttackSkill)
				// The hit is found along the owner's facing direction, not aimed at the arriving
				// unit. The arriving unit is only stopped when the collided model's floor has its
				// coordinate.
				val collided: Model? =
					TargetComputer.getTargetColliedTurret(
						own,
						basicAttackSkill,
						own.modelDir,
						false,
						td
					)
				val primaryTarget: Model? = collided?.floor()
				td.primaryTarget = primaryTarget
				if (primaryTarget?.coord == target.coord) {
					// Queued at the front so the move invalidation runs before other derived
					// commands.
					Global.cm.derivedCommandQueue.addFirst(CInvalidateMove(primaryTarget))
				}
				if (primaryTarget != null) {
					td.caster = own
					td.rangeList = rangeList
					td.primaryTarget = primaryTarget
					// Splash targets are computed around the floor that was hit.
					td.targetList = TargetComputer.computeSplash(
						td.caster as UnitModel, primaryTarget,
						null, basicAttackSkill
					)
					Global.cm.runTargetData(td)
					own.currAnim = EAnim.WALK
					own.idleAnim = EAnim.WALK
					own.matchView()
				}
			}
		}
	}
}
