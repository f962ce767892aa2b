/*
 * Models a trap or interactive prop that fires its activation Ability when activated or hit by
 * damage; without an activation skill it previews a splash of its deadAbility. When parent is set,
 * activation, hits, region previews and stat queries are all forwarded to that unit. Uses are
 * limited by n and used: a negative n allows unlimited casts, and otherwise casting needs n >
 * used. Targeting depends on castType: Facing uses directionTarget, while Turret asks
 * TargetComputer.getTargetColliedTurret for a target along modelDir.
 */
package com.jalnetor.game.model

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import kotlin.math.max

// obstacle model for traps or interactive props

class ObstacleModel : UnitModel() {
	
	var activationSkill: Ability? = null
	/**
	 * Not serialized; it is recorded from the latest activation, region query or hit.
	 */
	@Transient
	var activator: UnitModel? = null
	var colliedDamage: Int? = null
	var colliedDamagePercent: Int? = null
	var fallDamage: Int? = null
	var fallDamagePercent: Int? = null
	var parent: UnitModel? = null
	var roll: Boolean = false
	var castType: ECastType = ECastType.Facing
	var hp = 1
	@VersionFieldSerializer.Since(260120)
	var maxHP = 1
	init {
		defaultPerception = EPerception.None
		perception = EPerception.None
	}

	fun hpMoreThan(n: Int): Boolean = hp > n
	
	override fun getHP(): Int = hp

	/**
	 * Any positive amount removes exactly one hit point, floored at 0, so hp 3 damaged by 50
	 * becomes 2.
	 */
	override fun damage(amount: Int) {
		if (amount > 0) hp = max(0, hp - 1)
	}
	
	/**
	 * Among in-range cells flagged isTarget, takes the closest one that shares this obstacle's
	 * coord or lies in its facing direction according to dirTo, and returns its floor. It returns
	 * null when there is no activation skill or no match.
	 */
	val directionTarget: FloorModel?
		get() {
			activationSkill?.let { skill ->
				return TargetComputer.computeRange(this, skill)
						.filter {
							it.isTarget
						}.sortedBy {
							it.distance
						}.firstOrNull {
							it.model.coord == coord || dirTo(it.model) == modelDir
						}
						?.model?.floor()
			}
			return null
		}
	
	override fun canBeActivated(): Boolean {
		return quest != null || party?.quest != null || device != null || (activationSkill != null && (n < 0 || n > used))
	}
	
	override fun getActivatedRegion(info: StatChangeInfo?, showTrajectory: Boolean, activator: UnitModel?): List<ModelNode>? {
		parent?.let { parent ->
			return parent.getActivatedRegion(info, showTrajectory, activator)
		}
		if (activated) {
			return null
		}
		this.activator = activator
		// With no activation skill, the preview is the deadAbility splash centred on the
		// obstacle's own floor and position.
		if (activationSkill == null && deadAbility != null) {
			return TargetComputer.computeSplash(this, floor() ?: return null, this.pos, deadAbility!!)
		} else if (activationSkill != null && (n < 0 || n > used)) {
			val skill = activationSkill!!
			// The Turret preview follows the same targeting as castSkill, but passes true to
			// getTargetColliedTurret and forwards showTrajectory to getTargetCollied.
			if (castType == ECastType.Turret) {
				TargetComputer.computeRange(this, skill)
				val data = TargetData(skill)
				val colliedTarget = TargetComputer.getTargetColliedTurret(this, skill, modelDir, true, data)?.floor() ?: return null
				TargetComputer.getTargetCollied(this, skill, colliedTarget, showTrajectory, null)
				return TargetComputer.computeSplash(this, colliedTarget, null, skill)
			} else {
				directionTarget?.let { target ->
					return TargetComputer.computeSplash(this, target, null, skill)
				}
			}
		}
		return null
	}
	
	override fun getActivatedStatChangeInfo(info: StatChangeInfo?): StatChangeInfo? {
		parent?.let { parent ->
			return parent.getActivatedStatChangeInfo(info)
		}
		// Prefers activationSkill and falls back to deadAbility; both are subject to the same
		// n/used limit.
		val skill = activationSkill ?: deadAbility
		if (skill != null && (n < 0 || n > used)) {
			return skill.info.getPrimaryStatChangeInfo(skill.level)
		}
		return null
	}
	
	fun castSkill() {
		val skill = activationSkill ?: return
		// use() and queuing the TargetData on Global.cm happen only when a target is found, so a
		// cast that finds no target consumes no use.
		if (!activated && (n < 0 || n > used)) {
			activateAndAddToCM()
			val range = TargetComputer.computeRange(this, skill)
			val data = TargetData(skill)
			val target = if (castType == ECastType.Turret) {
				TargetComputer.getTargetColliedTurret(this, skill, modelDir, false, data)?.floor()
			} else {
				directionTarget
			}
			data.primaryTarget = target
			target?.let {
				data.apply {
					caster = this@ObstacleModel
					rangeList = range
					primaryTarget = target
					targetList = TargetComputer.computeSplash(caster as UnitModel, it, null, skill)
				}
				use()
				Global.cm.addTargetData(data)
			}
		}
	}

	override fun onActivated(activator: UnitModel?) {
		super.onActivated(activator)
		// Forwards to parent when one is set; only a standalone obstacle records the activator and
		// casts.
		parent?.onActivated(activator) ?: run {
			this.activator = activator
			castSkill()
		}
	}
	
	override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
		super.onHit(caster, target, floor, info, forInform, targetData)
		parent?.onHit(caster, target, floor, info, forInform, targetData) ?: run {
			activator = caster as? UnitModel
			// Hits that are only informational, or that do no damage, leave the trap unfired.
			if (!forInform && info.isDamaging(this)) {
				castSkill()
			}
		}
	}
	
	override fun matchView() {
		super.matchView()
		matchViewString()
	}
	
	override fun heal() {
		hp = maxHP
	}
	
	override val pushInfo: StatChangeInfo?
		get() = activationSkill?.getPushInfo()
	
	enum class ETrapType {
		Explosive,
		Shooter,
		Push,
		Pull,
		Pushable,
	}
	
	enum class ECastType {
		Facing,
		Turret
	}
	
}
