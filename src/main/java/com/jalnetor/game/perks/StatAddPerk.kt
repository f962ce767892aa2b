/*
 * Turns a list of StatPerkInfo entries into stat modifiers for a perk and picks a ground aura for
 * it. The init block enrolls one Add or Multiply modifier per stat, using the perk's level to read
 * per-level tables. onAttached later finds each modifier's stat on a UnitModel by name, activates
 * it there and refills health when MAXHP or CON goes up. getInfo builds one tooltip line per
 * entry.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Difficulty.EDiffiStatTarget
import com.jalnetor.game.Difficulty.EDiffiStatTarget.*
import com.jalnetor.game.Global
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.model.BottomEffectModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.EStat.*
import com.jalnetor.game.stats.StatModifier

class StatAddPerk(name : String, var statInfos : Array<StatPerkInfo>,
				  bottomEffectInfo: BottomEffectModel.BottomEffectInfo? = null,
				  noEffect: Boolean = false, level: Int = 1)
	:Perk() {
	/**
	 * Describes one stat change. statsToChange, when set, replaces statToChange, and the four
	 * amount fields are alternatives of which only the first usable one is applied.
	 */
	class StatPerkInfo {
		var statToChange : EStat = EStat.None
		var statsToChange : kotlin.Array<EStat>? = null
		var amount : Int = 0
		var amountForLevel : IntArray? = null
		var amountPercent : Int = 0
		var amountPercentForLevel : IntArray? = null
		var target : EDiffiStatTarget? = null
		var infoName: String = ""
		/**
		 * A leader counts as covered by its whole side, so AllyLeader matches a target of Allies
		 * or AllyLeader, while Allies matches only Allies.
		 */
		fun isTargetElts(type: EDiffiStatTarget): Boolean {
			return  when (type) {
				Allies -> target == Allies
				Enemies -> target == Enemies
				AllyLeader -> target.equalsAmong(Allies, AllyLeader)
				EnemyLeader -> target.equalsAmong(Enemies, EnemyLeader)
			}
		}
		/**
		 * Joins the stat names with '/' and then appends the amount. A positive percent shows as
		 * '20%' and overrides the flat value. Otherwise amount 0 with amountForLevel [2, 4, 6] at
		 * level 2 reads index 1 and shows '+ 4', while a negative flat value shows bare, as '-3'.
		 */
		fun getInfo(level: Int): String {
			val value = statsToChange?.joinToString("/") { it.getName() } ?: statToChange.getName()

			var oneAmount = 0
			if (amount == 0) {
				amountForLevel?.let { amountForLevel ->
					oneAmount = amountForLevel.getBounded(level - 1)
				}
			} else
				oneAmount = amount
			var percentAmount = 0
			if (amountPercent > 0)
				percentAmount = amountPercent
			else {
				amountPercentForLevel?.let { amountPercentForLevel ->
					percentAmount = amountPercentForLevel.getBounded(level - 1)
				}
			}

			var info: Any = oneAmount
			if (percentAmount > 0)
				info = "$percentAmount%"
			else if (oneAmount > 0)
				info = "+ $info"

			return "$value: $info"
		}
	}
	init {
		this.name = name
		this.level = level
		// For each stat, the first field that applies decides the modifier: a nonzero amount or
		// the level's amountForLevel entry gives Add, and a positive amountPercent or the level's
		// amountPercentForLevel entry gives Multiply. An entry with none of these enrolls nothing.
		for (statPerkInfo in statInfos) {
			if (statPerkInfo.statsToChange != null) {
				statPerkInfo.statsToChange?.forEach { statToChange ->
					if (statPerkInfo.amount != 0)
						enrollMod(statToChange.name, statPerkInfo.amount, StatModifier.EModType.Add)
					else if (statPerkInfo.amountForLevel != null)
						enrollMod(statToChange.name, statPerkInfo.amountForLevel!!.getBounded(level - 1), StatModifier.EModType.Add)
					else if (statPerkInfo.amountPercent > 0)
						enrollMod(statToChange.name, statPerkInfo.amountPercent, StatModifier.EModType.Multiply)
					else if (statPerkInfo.amountPercentForLevel != null)
						enrollMod(statToChange.name, statPerkInfo.amountPercentForLevel!!.getBounded(level - 1), StatModifier.EModType.Multiply)
				}
			}
			else {
				if (statPerkInfo.amount != 0)
					enrollMod(statPerkInfo.statToChange.name, statPerkInfo.amount, StatModifier.EModType.Add)
				else if (statPerkInfo.amountForLevel != null)
					enrollMod(statPerkInfo.statToChange.name, statPerkInfo.amountForLevel!!.getBounded(level - 1), StatModifier.EModType.Add)
				else if (statPerkInfo.amountPercent > 0)
					enrollMod(statPerkInfo.statToChange.name, statPerkInfo.amountPercent, StatModifier.EModType.Multiply)
				else if (statPerkInfo.amountPercentForLevel != null)
					enrollMod(statPerkInfo.statToChange.name, statPerkInfo.amountPercentForLevel!!.getBounded(level - 1), StatModifier.EModType.Multiply)
			}
		}
		if (noEffect)
			this.bottomEffectInfo = null
		else {
			this.bottomEffectInfo = if (bottomEffectInfo == null) {
				BottomEffectModel.BottomEffectInfo().apply {
					// Only the first entry's statToChange picks the aura, so statInfos must not be
					// empty here. An entry that uses statsToChange, or any stat not listed below,
					// gets an info object with no aura fields set.
					when (statInfos[0].statToChange) {
						STR -> {
							vuName = "aura14"
							rotate = true
							color = Color.RED
						}
						DEX -> {
							vuName = "aura4"
							rotate = true
							color = Color.GREEN
						}
						INT -> {
							vuName = "aura1"
							rotate = true
							color = Color(0.2f, 0.2f, 1f, 1f)
						}
						AGI -> {
							vuName = "aura3"
							rotate = true
							color = Color.GREEN
						}
						DEF -> {
							vuName = "aura5"
							rotate = true
							color = Color(0.2f, 0.2f, 1f, 1f)
						}
						DODGE -> {
							vuName = "aura3"
							rotate = true
							color = Color.LIME
						}
						FIRE_PROT -> {
							vuName = "aura9"
							rotate = true
							color = Color.RED
						}
						ICE_PROT -> {
							vuName = "aura11"
							rotate = true
							color = Color.SKY
						}
						LIGHTNING_PROT -> {
							vuName = "aura10"
							rotate = true
							color = Color.YELLOW
						}
						DARK_PROT -> {
							vuName = "aura13"
							rotate = true
							color = Color(0.7f, 0.7f, 0.7f, 1f)
						}
						else -> {}
					}
				}
			}
			else
				bottomEffectInfo
		}
	}

	override fun onAttached(model: Model) {
		super.onAttached(model)

		(model as? UnitModel)?.let { unitModelAttachedTo ->
			this.mods.forEach { statName, mod ->
				EStat.values().firstOrNull { it -> it.name == statName }?.let { eStat ->
					unitModelAttachedTo.getStat(eStat)?.let { stat ->
						this.activateMod(stat, statName)

						// Raising max HP or constitution refills the unit's health
						if (eStat == MAXHP || eStat == CON) {
							// Multiply amounts are percentages, so only values above 100 count as
							// a gain: 110 refills health, 100 does not.
							if (mod.modType == StatModifier.EModType.Add && mod.amount > 0 ||
									mod.modType == StatModifier.EModType.Multiply && mod.amount > 100) {
								if (!Global.inGameDifficultyChanging)
									unitModelAttachedTo.healRatio(1f)
							}
						}
					}
				}
			}
		}
	}

	override fun getInfo() : String {
		var info = ""
		for (statInfo in statInfos)
			info += statInfo.getInfo(level) + "\n"
		return info
	}
}
