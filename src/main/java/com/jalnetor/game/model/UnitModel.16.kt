package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doWhile
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.getSex
import com.jalnetor.game.generators.MercTraitAdder
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.UnitStat
import java.util.HashMap

open class UnitModel: Model() {
	var raceName:String? = null
	open var className:String? = null

	var sex = ESex.Undefined

	private val stats: UnitStat

	var size:EUnitSize? = null


	class CharInfo : UnitTemplate() {
		var raceName: String? = null
		var className: String? = null
		var level: Int = 0
		var charDescription: String? = null
		var levelVarients: HashMap<Int, UnitTemplate>? = null
	}

	open class UnitTemplate() {
		val name: String? = null
		var sex: ESex? = null
		var size:EUnitSize? = null
		var possibleSex:Array<ESex>? = null

		class ClassConstraint : LevelConstraint() {
			lateinit var className: String
		}

		companion object {
			/**
			 * With a null level, "Human/3" gives race Human and level 3. Without a '/', the whole
			 * trimmed string is one token.
			 */
			fun parseUnitString(str: String?, level: Int?): UnitInfoParsed? {
				if (str == null)
					return null

				val parsed = UnitInfoParsed()

				parsed.level = level

				if (str.contains('/')) {
					str.trim().split('/').forEach {
						parseUnitStringSubMethod(it.trim(), parsed)
					}
				}
				else {
					parseUnitStringSubMethod(str.trim(), parsed)
				}

				if (parsed.charInfo != null) {
					// Missing race and class are taken from the char info
					if (parsed.race == null)
						if (parsed.charInfo?.raceName != null)
							parsed.race = getOrNull(Global.assets.unitRaceMap, parsed.charInfo?.raceName)
					if (parsed.unitClass == null)
						if (parsed.charInfo?.className != null)
							parsed.unitClass = getOrNull(Global.assets.unitClassMap, parsed.charInfo?.className)
				}
				else {
					// A class without a race gets the class race, Human by default
					if (parsed.unitClass != null && parsed.race == null) {
						parsed.race = getOrNull(Global.assets.unitRaceMap,
								parsed.unitClass?.raceName ?: "Human")
					}
				}

				return parsed
			}

			/**
			 * Each token fills the first still-empty slot, in the order char info, race, class,
			 * sex, level; a token that matches none of the open slots is ignored.
			 */
			fun parseUnitStringSubMethod(it: String, parsed: UnitInfoParsed) {
				if (parsed.charInfo == null) {
					(Global.assets.charInfoMap.get(it))?.let {
						parsed.charInfo = it
						return
					}
				}

				if (parsed.race == null) {
					(Global.assets.unitRaceMap.get(it))?.let {
						parsed.race = it
						return
					}
				}

				if (parsed.unitClass == null) {
					(Global.assets.unitClassMap.get(it))?.let {
						parsed.unitClass = it
						return
					}
				}

				if (parsed.sex == null) {
					(ESex.values().find { sex ->
						sex.name == it
					})?.let {
						parsed.sex = it
						return
					}
				}

				// A level passed to parseUnitString is set before tokens are read, so it wins over
				// any numeric token.
				if (parsed.level == null) {
					it.toIntOrNull()?.let {
						parsed.level = it
					}
				}
			}

			fun createUnit(str: String?,
						   level: Int? = null,
						   skillAssign:Boolean = true,
						   autoPromote:Boolean = false) : UnitModel? {

				if (str == null)
					return null

				// Random mercenary fitting the current dungeon and level
				if (str == "#MERC_FOR_LEVEL#") {
					var race = if (Randomizer.static.isInRatio(0.3f))
							getRandom(Global.assets.possibleRaces)
						else
							Global.mc.playerParty?.defaultRaceName ?: "Human"

					getOrNull(Global.assets.unitRaceMap, race)?.let { realRace ->

						val sex = getRandom(realRace.possibleSex)

						val unitClasses = Global.assets.getDungeonMercNamesForLevel(race, sex,
								Global.mc.currentDungeon?.info, level ?: 1, 1)
						// Falls back to "NoviceWarrior" when no dungeon mercenary name fits the
						// race, sex and level.
						val unitClass = unitClasses?.getOrNull(0) ?: "NoviceWarrior"

						return createUnit(race + "/" + sex.name + "/" + unitClass,
								level,
								skillAssign,
								autoPromote)?.apply {
							MercTraitAdder.addMercTraits(this)
						}
					}
				}

				return parseUnitString(str, level)?.let {
					if (it.hasNotEnoughtInfo())
						return null

					createUnit(it.charInfo, it.race, it.unitClass, it.level ?: 1, it.sex,
							skillAssign, autoPromote)
				}
			}

			fun createUnit(charInfo: CharInfo? = null, race: Race? = null, unitClass: UnitClass? = null, level: Int = 1,
						   sex:ESex?,
						   skillAssign:Boolean = true, autoPromote:Boolean = false): UnitModel {
				// Logging stays off while the unit is built and is turned back on just before
				// returning.
				LogManager.stopLogging()
				val model = UnitModel()


				charInfo?.let {
					model.setCharInfoName(it.name)
				}

				// The char info sex comes first, then the argument; getSex is used only when both
				// are null.
				model.sex = charInfo?.sex ?: sex ?: getSex(race, unitClass)

				model.enableUnitStats()
				model.inventory = UnitInventory(model)

				if (charInfo?.name != null && charInfo?.name != "") {
					model.setUnitName(charInfo?.name ?: "")
				}
				else {
					unitClass?.assignGenericName(model)
					race?.assignGenericName(model)
				}


				model.let {
					// With a class history of more than one entry, race and class start from the
					// first class in that history, and levelUpAndPromote then carries the unit up
					// from there.
					assignRaceAndClass(charInfo, race, (unitClass?.classHistory).let {
						if (it != null && it.size > 1) {
							(Global.assets.unitClassMap.get(it[0].className))
						}
						else {
							unitClass
						}
					}, it)
				}
				unitClass?.drops?.let { model.drops = it }

				model.setPrice(unitClass?.basePrice ?: 50)

				// Base stats are set before any level-up, so gains are applied on top of them.
				model.setStats()

				//level up
				val levelToUp = level

				val history = unitClass?.classHistory

				// autoPromote forces the promotion path even for a class without a history.
				if (history != null && history.size > 1 || autoPromote) {
					levelUpAndPromote(model, levelToUp, history, skillAssign, autoPromote)
				}
				else {
					levelUp(model, levelToUp, skillAssign)
				}


				assignWeapons(charInfo, model, level)




				model.inventory?.setBasicWeaponAbility()
				model.inventory?.autoEquipAbilities()

				// Current HP is filled only after levelling and equipping, so the unit starts at
				// its final max HP.
				model.stats.setCurrHP(model.get(EStat.MAXHP))

				LogManager.resumeLogging()

				return model
			}


			/**
			 * This builds a unit for display only, with no stats, level-up or price.
			 */
			fun createUnitForPortrait(charInfo: CharInfo? = null, race: Race? = null, unitClass: UnitClass? = null,
						   sex:ESex?): UnitModel {

				LogManager.stopLogging()
				val model = UnitModel()


				model.sex =
						if (charInfo != null && charInfo.sex != null) {
							charInfo.sex!!
						}
						else {
							sex ?: unitClass?.possibleSex?.let { getRandom(it) } ?: race?.possibleSex?.let { getRandom(it) } ?: ESex.Undefined
						}


				// When a char info is given, its class and race names replace the class and race
				// arguments; a missing race name falls back to "Human".
				val uc = (if (charInfo != null && charInfo.className != null)
						(Global.assets.getUnitTemplate(charInfo.className ?: ""))
				else
						unitClass) as UnitClass?
				val unitRace = if (charInfo != null)
						Global.assets.getUnitTemplate(charInfo.raceName ?: "Human")
					else
						race


				unitRace?.setUnitSize(model)

				model.inventory = UnitInventory(model)

				model.raceName = unitRace?.name
				model.className = uc?.name

				// The level here comes from the class's base level and is used only to pick
				// weapons.
				val level = uc?.baseLevel ?: 1


				charInfo?.assignAppearanceRecursively(model)
				uc?.assignAppearanceRecursively(model)
				unitRace?.assignAppearanceRecursively(model)

				uc?.assignClassSkill(model)



				assignWeapons(charInfo, model, level)

				LogManager.resumeLogging()

				return model
			}

			fun assignWeapons(charInfo: CharInfo?, unit:UnitModel, level:Int) {
				val raceVariant = unit.unitClass?.getRaceVariant(unit.unitRace?.name ?: "")

				// Weapons come from the char info, the race variant of the class, the class or the race
				doWhile({ charInfo?.assignWeapons(unit, level) ?: false },
						{ raceVariant?.assignWeapons(unit, level) ?: false },
						{ unit.unitClass?.assignWeapons(unit, level) ?: false },
						{ unit.unitRace?.assignWeapons(unit, level) ?: false })

			}

		}

	}
}
