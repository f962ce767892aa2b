package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.SimulationWindow
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.intersection
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.times
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.stats.EStat

class Party: Model()
{
	var defaultRaceName : String? = null
	var info : PartyInformation? = null
	var partyType : EPartyType = EPartyType.Neutral
	val members : SnapshotArray<UnitModel> = SnapshotArray()

	fun autoLevelUpAssignSkills()
	{
		for(m in this.members)
		{
			m.learnLevelUpAbility()
		}
	}
	fun autoPromote()
	{
		//Iterate a snapshot so members can change during promotion
		val items = this.members.begin()
		for(item in items)
		{
			val m = item ?: continue
			//Get unitClass and its info
			val unitClass = m.unitClass
			val classInfo = unitClass?.changeableClasses
			val partyInfo = SimulationWindow.classChangeInfo[m]
			val index = partyInfo?.indexOf(m.className)

			//Class Change
			if(classInfo != null && classInfo.isNotEmpty())
			{
				val names = classInfo.map { it.className }
				val intersection = intersection(partyInfo, names)
				//Prefer a class listed in the class change info
				val newClass = if(intersection?.isNotEmpty() == true)
				{
					intersection?.first()
				}
				else
				{
					null
				}
				val level = m[EStat.CLASSLVL]
				val c = if(newClass != null)
				{
					classInfo.firstOrNull { it.className == newClass }
				}
				else
				{
					getRandom(classInfo)
				}
				val constraint = c ?: continue
				if(isChangeableClass(m.raceName, constraint.className, m.sex) && constraint.minLevel <= level
				)
				{
					m.changeClass(constraint.className)
				}
			}//Rebirth
			else if(m.isRebirthable() && m[EStat.CLASSLVL] >= 5)
			{
				if(m.classHistory?.keys?.first() != null)
				{
					m.rebirthClass(m.classHistory?.keys?.first()!!)
				}
			}
		}
		this.members.end()
	}
	fun townAct(spendResource: Boolean = false)
	{
		val town = Global.mc.town ?: return

		//Construct buildings
		val portal = town.constructBuildingIfNone("", this, true, spendResource)
		town.upgradeBuilding(portal, Global.mc.playerParty, spendResource)
		val w = town.constructBuildingIfNone("armor_shop", this, true, spendResource)
		town.upgradeBuilding(w, Global.mc.playerParty, spendResource)
		val a = town.constructBuildingIfNone("weapon_shop", this, true, spendResource)
		town.upgradeBuilding(a, Global.mc.playerParty, spendResource)
		val r = town.constructBuildingIfNone("ranged_weapon_shop", this, true, spendResource)
		town.upgradeBuilding(r, Global.mc.playerParty, spendResource)

		//Route each hero to appropriate shop
		members.forEach {
			val currentClass = it.unitClass
			val role = currentClass?.unitRole ?: it.unitRace?.unitRole
			when(role)
			{
				EUnitRole.Melee ->
				{
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Hybrid ->
				{
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Heavy->
				{
					w?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Ranged ->
				{
					r?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
				}
				EUnitRole.Tank ->
				{
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
				}
				EUnitRole.Utility ->
				{
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					w?.autoInteract(it, spendResource)
				}
				else ->
				{
					w?.autoInteract(it, spendResource)
					portal?.autoInteract(it, spendResource)
					a?.autoInteract(it, spendResource)
					r?.autoInteract(it, spendResource)
				}
			}
		}
	}

	enum class EPartyState
	{
		Normal, Defeated, Surrendered, Lose, Win
	}

	enum class EPartyType
	{
		Player, Creep, Neutral, Hostile, InAnimate, Boss, Corruption, SkirmishEnemy
	}

	companion object
	{
		fun createParty(str: String?, dungeon : Dungeon?, playerParty : Party?, threat : PartyInformation.EThreat = PartyInformation.EThreat.Normal, partyType : EPartyType? = null, defaultRaceName : String? = null, autoPromote : Boolean = false, baseParty : Party? = null, defaultWeight : Float? = null, addEnemyTrait : Boolean = false): Party?
		{
			var raceName : String? = defaultRaceName
			var defender = false
			var preferredDir : ModelDir? = null
			var count : Float? = defaultWeight
			var noAura = false
			var s = str ?: return null
			if(str == "#Creep")
			{
				val p = RoomGenerator.createCreepParty(baseParty, dungeon, playerParty)
				if(p != null)
				{
					return p
				}
			}
			if(str == "#Corruption")
			{
				//Corruption party level scales with dungeon difficulty, capped at 8
				val difficulty = dungeon?.dungeonDifficulty
				val level = minOf(7.times(difficulty) / 12 + 1, 8)
				val corruptionInfo = Global.assets.partyInfoMap["CorruptionParty$level"]!!
				val p = corruptionInfo.createParty(dungeon, playerParty, PartyInformation.EThreat.Strong, EPartyType.Corruption)
				p.setHostile(true)
				p.setNoReward(true)
				return p
			}
			if(str.contains('/'))
			{
				val components = str.split('/')
				for(com in components)
				{
					//Check if is asset
					if(Global.assets.partyInfoMap.containsKey(com))
					{
						s = com
					}
					//Check if is race
					else if(Global.assets.unitRaceMap.containsKey(com))
					{
						raceName = com
					}
					//Check if is direction or defender
					else if(com.startsWith(""))
					{
						val dirStr = com.substring(3)
						if(dirStr == "#Defender")
						{
							defender = true
						}
						else
						{
							val dirs = ModelDir.values()
							preferredDir = dirs.firstOrNull { it.name == dirStr }
						}
					}
					//Check if is count
					else if(com.startsWith(""))
					{
						val countStr = com.substring(3)
						//Complement party for player
						if(countStr.startsWith("#Complement"))
						{
							val sections = countStr.split(' ')
							val defaultParty = sections.getOrNull(2)
							val c = defaultParty?.toFloatOrNull() ?: defaultWeight
							val playerSize = playerParty?.getPartySize(Global.gameMode) ?: 3
							count = if(c != null)
							{
								maxOf(1f, c - playerSize)
							}
							else
							{
								null
							}
						}
						else if(countStr.startsWith("#PlayerN"))
						{
							count = null
						}
						else
						{
							count = countStr.toFloat()
						}
					}
					else if(com == "#NoAura")
					{
						noAura = true
					}
				}

			}
			val info = Global.assets.getPartyInfo(s) ?: return null
			val p = info.createParty(dungeon, playerParty, threat, partyType, raceName, autoPromote, count)
			if(p != null)
			{
				if(defender)
				{
					p.setDefender(true)
				}
				if(preferredDir != null)
				{
					p.setPreferredDoorDir(preferredDir)
				}
				if(addEnemyTrait && !noAura)
				{
					dungeon?.dungeonDifficulty ?: 1
					dungeon?.info?.let { p.addEnemyTraitAndAura(dungeon?.dungeonDifficulty ?: 1, it) }
				}
			}
			return p
		}
	}
}
