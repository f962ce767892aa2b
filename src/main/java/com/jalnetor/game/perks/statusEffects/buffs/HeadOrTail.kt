/*
 * Gives the holder a repeating coin toss after each of its hits that damages a living target.
 * Heads repeats the current ability on the same caster and primary target. Tails heals by all
 * damage gathered so far and removes the perk. Player-controlled holders are asked through a
 * confirm dialog, and others accept at a fixed 35% chance. Declining, a miss or any failed
 * condition detaches the perk, and n and damageInflict carry over between acts until that detach.
 */
package com.jalnetor.game.perks.statusEffects.buffs

import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.ECommands
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CConfirm
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

import ktx.collections.set

class HeadOrTail : Perk() {

	override var name = "HeadOrTail"
	override var perkType = EPerkType.Passive
	override var oneForModel = true

	/**
	 * Counts rounds applied so far; once it reaches 4, the next afterAct detaches the perk.
	 */
	var n = 0
	var damageInflict = 0

	override fun afterAct(targetModel: Model?, info: StatChangeInfo, forInform: Boolean) {
		super.afterAct(targetModel, info, forInform)

		if (forInform)
			return

		val unitModel = modelAttached as? UnitModel
		val target = targetModel?.unit()
		val targetData = Global.cm.currentTargetData
		val ability = targetData?.ability

		// Only non-inform calls on a landed, damaging hit between two living units continue.
		// damageInflict grows before the toss, so hits of 30 then 25 give a tails heal of 55.
		if (n < 4
			&& info.isDamaging(target)
			&& unitModel != null
			&& !unitModel.isDead
			&& target != null
			&& !target.isDead
			&& info.result != null
			&& info.result!!.hit()) {

			damageInflict += info.amount

			val cTitle = bundle("coin_toss_title")
			val cText = bundle("coin_toss_text", Randomizer.static.getHeadOdds(unitModel).toString())
			when (unitModel.controlled) {
				EControlled.PLAYER -> Global.cm.runAfter (
					CConfirm(cTitle, cText, { applyHeadOrTailAction(unitModel, target, ability, targetData) }, { dettach() })
				)
				else ->
					if (Randomizer.static.isInRatio(0.35f)) {
						applyHeadOrTailAction(unitModel, target, ability, targetData)
					} else {
						dettach()
					}
			}
		} else {
			dettach()
		}

	}

	fun applyHeadOrTailAction(unitModel: UnitModel, target: UnitModel, ability: Ability?, targetData: TargetData?) {
		// n grows even when ability is null; in that case nothing else runs and the perk stays
		// attached.
		n++
		ability?.let {
			if (Randomizer.static.flipACoin(unitModel)) {
				// The repeat is marked derived and reuses the caster and primary target from the
				// command manager's current target data.
				TargetData(targetData?.caster, targetData?.primaryTarget, ability).apply { derived = true }.run {
					Global.cm.runTargetData(this)
				}
			} else {
				Global.cm.run { // heal the owner by the accumulated damage after the current command
					runAfter (
						CStatChange(
							target,
							unitModel,
							StatChangeInfo().apply {
								statChangeType = EStatChangeType.Healing
								amount = damageInflict
								amountMax = amount
								derived = true
								effectInfo = SubCommandInfo().apply {
									command = ECommands.ShowEffect
									args = OrderedMap<String, String>().apply {
										this["effectName"] = "healing"
										this["durationRatio"] = "1.25"
										this["lightColor"] = "W"
										this["lightSize"] = "100f"
										this["offsetZ"] = "20f"
										this["soundName"] = "healing.wav"
									}
								}
							}
						)
					)
				}
				dettach()
			}
		}
	}

}
