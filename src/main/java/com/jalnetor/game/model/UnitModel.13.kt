package com.jalnetor.game.model

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.stats.EStat

open class UnitModel : Model() {
	open class UnitTemplate(private val name:String) {

		class ClassConstraint : LevelConstraint() {
			lateinit var className:String
		}
		fun getAConstraintToPromote():ClassConstraint? {
			val changeableClassesLocal = changeableClasses
			val defaultPromoteLocal = defaultPromote
			// With no changeable classes this returns null. A defaultPromote naming no listed
			// class also gives null instead of a random pick.
			return if(changeableClassesLocal == null){ null }
			else if(defaultPromoteLocal != null){
				changeableClassesLocal.firstOrNull{ it.className == defaultPromoteLocal }
			} else {
				getRandom(changeableClassesLocal)
			}
		}
		/**
		 * Checks this template and then each parent, matching the name exactly.
		 */
		fun isA(name:String):Boolean{
			var template:UnitTemplate? = this
			while(template != null){
				if(template.name == name){
					return true
				}
				template = template.parent
			}
			return false
		}

		fun getRestrictedClasses(): Array<String>? {
			return restrictedClasses
		}

		fun setRestrictedClasses(restrictedClasses: Array<String>?) {
			this.restrictedClasses = restrictedClasses
		}

		fun getRestrictedUnitRoles(): Array<String>? {
			return restrictedUnitRoles
		}

		fun setRestrictedUnitRoles(restrictedUnitRoles: Array<String>?) {
			this.restrictedUnitRoles = restrictedUnitRoles
		}

		/**
		 * A null class is never restricted. Matching is by exact class name or unit role name.
		 */
		fun isRestricted(unitClass:UnitClass?):Boolean{
			unitClass?.let{cls ->
				restrictedClasses?.let{
					if(it.contains(cls.name)){
						return true
					}
				}
				restrictedUnitRoles?.let{list ->
					if(list.contains(cls.unitRole?.name)){
						return true
					}
				}
			}
			return false
		}
		/**
		 * The nearest template with a weight wins. If none in the chain has one, the weight is 1.
		 */
		fun getWeightResursively():Float{
			var template:UnitTemplate? = this
			while(template != null){
				val t = template
				t.weight?.let{return it }
				template = Global.assets.getUnitTemplate(t.parentName)
			}
			return 1f
		}
		fun setParty(party:Party, level:Int = 1){
			companions?.let{
				for(c in it){
					// A companion that yields no unit is skipped.
					Companion.createUnit(c,level)?.let{
						party.addMember(it)
					}
				}
			}
			var manacharge = false
			baseResources?.let{
				for(e in it){
					// Unknown keys are skipped, and stat keys do nothing when the party lacks that
					// stat.
					when(e.key){
						"Gold" -> { party.initialGold = e.value }
						"Soul" -> { party.initialSoul = e.value }
						"Food" -> { party.setFood(e.value) }
						"ManaCharge" -> {party.manaCharge = e.value; manacharge = true}
						"MaxManaLimit" -> {party.get(EStat.MaxMana)?.setStatLimitMax(e.value)}
						"MaxHireLimit" -> {party.get(EStat.MaxHire)?.setStatLimitMax(e.value)}
						"MaxMana" -> { party.maxMana = e.value }
						"MaxRage" -> {party.get(EStat.MaxRage)?.setBase(e.value)}
						"MaxHire" -> {party.get(EStat.MaxHire)?.setBase(e.value)}
						"Portal" -> {party.get(EStat.Portal)?.setBase(e.value)}
					}
				}
			}
			party.maxMana = 3
			// The charge defaults to 1 only when baseResources had no ManaCharge entry.
			if(!manacharge){
				party.manaCharge = 1
			}
			baseItems?.let{items ->
				for(str in items){
					// An entry of the form "name/count" adds the item count times
					var name:String? = str
					var multiplier = 1
					var tempModel:String? = null
					if(str.contains('/')){
						// Only the first two parts are read, so anything after a second '/' is
						// ignored.
						val separated = str.split('/')
						name = separated.getOrNull( 0)
						tempModel = separated.getOrNull( 1)
						tempModel?.let{
							// A count that is not an integer throws here. A count of 0 or less
							// adds nothing, so "Potion/3" adds three potions.
							multiplier = it.toInt()
						}
					}
					name?.let{name ->
						for(i in 0 until multiplier){
							Global.assets.getItemTemplate(name)?.let{ it.createItem()?.let { item -> party.inventory.set(item) } }
						}
					}
				}
			}
			cards?.let{
				for(str in it){
					party.addCard(str)
				}
			}
		}

		private var parentName:String? = null

		fun getSize(): EUnitSize? {
			return size
		}

		fun setSize(size: EUnitSize?) {
			this.size = size
		}

		private var size: EUnitSize? = null

		fun getTraits(): Array<String>? {
			return traits
		}

		fun setTraits(traits: Array<String>?) {
			this.traits = traits
		}

		private var traits: Array<String>? = null

		private var careless: Boolean? = null
		private var sacrificial: Boolean? = null
		private var perception: EPerception? = null
		private var strategy: EStrategy? = null
		private var unitRole: EUnitRole? = null
		private var hatred: EHatred? = null
		private var ai:EAIType? = null
		private var defaultPromote:String? = null
		private var changeableClasses: ArrayList<ClassConstraint>? = null
		private var cards:Array<String>? = null
		private var equipType:EEquipType? = null
		private var hideArmor:Boolean? = null
		private var genericNames:Array<String>? = null
		private var weight:Float? = null
		private var moveType: EMoveType? = null
		private var height:Float? = null
		private var leftR:Float? = null
		private var rightR:Float? = null
		private var frontR:Float? = null
		private var backR:Float? = null
		private var restrictedClasses:Array<String>? = null
		private var restrictedUnitRoles:Array<String>? = null
		private var companions:Array<String>? = null
		private var statGrowth:HashMap<String, Int>? = null
		private var baseItems:Array<String>? = null
		private var baseResources:HashMap<String, Int>? = null
		private var statMods:HashMap<String, Int>? = null
		private var baseStats:HashMap<String, Int>? = null

		/**
		 * Parents are looked up in unitRaceMap here. If no template in the chain has an equip
		 * type, unit.equipType is left as it was.
		 */
		fun assignEquipType(unit:UnitModel){
			var template:UnitTemplate? = this
			var found = false
			do{
				val type = template?.equipType
				if(type != null){
					unit.equipType = type
					found = true
				}
				template = if(template?.parentName != null){
					Global.assets.unitRaceMap.get(template.parentName)
				} else {
					null
				}
			} while(!found && template != null)
		}

		/**
		 * Read from this template only, not from its parents.
		 */
		fun assignHideArmor(unit:UnitModel){
			hideArmor?.let {
				unit.hideArmor = it
			}
		}

		/**
		 * Only fills a missing or empty name, using the nearest template that has genericNames.
		 */
		fun assignGenericName(unit:UnitModel){
			var tempTemplate:UnitTemplate? = this
			do{
				if(unit.unitName == null || unit.unitName == ""){
					val names = tempTemplate?.genericNames
					tempTemplate = if(tempTemplate?.parentName != null){
						Global.assets.getUnitTemplate(tempTemplate.parentName)
					} else {
						null
					}
					// In a do-while, continue jumps to the condition, so a template with no names
					// moves on to its parent.
					names?:continue
					unit.unitName = getRandom(names)
				}
				// Ends the walk once a name is set or the unit already had one.
				tempTemplate = null
			} while (tempTemplate != null)

		}

		/**
		 * Height and each of the four R values is resolved on its own, each from the nearest
		 * template that sets it.
		 */
		fun setUnitSize(unit:UnitModel){
			var template:UnitTemplate? = this
			while(template != null){
				val temp2 = template.height
				if(temp2 != null){
					unit.modelHeight = Height(temp2)
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val temp2 = template.leftR
				if(temp2 != null){
					unit.leftR = temp2
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val temp2 = template.rightR
				if(temp2 != null){
					unit.rightR = temp2
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val temp2 = template.frontR
				if(temp2 != null){
					unit.frontR = temp2
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			template = this
			while(template != null){
				val temp2 = template.backR
				if(temp2 != null){
					unit.backR = temp2
					break
				} else {
					if(template?.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
		}
		/**
		 * moveType and baseMoveType start equal, taken from the nearest template that sets one.
		 */
		fun setMoveType(unit:UnitModel){
			var template:UnitTemplate? = this
			while(template != null){
				val mt = template.moveType
				if(mt != null) {
					unit.moveType = mt
					unit.baseMoveType = mt
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
		}
		/**
		 * Each AI field is resolved on its own from the nearest template that sets it. Fields no
		 * template sets keep their current value on the unit.
		 */
		fun setAIVariables(unit:UnitModel){
			var p:EPerception?
			var template:UnitTemplate? = this
			while(template != null){
				p = template.perception
				// A template without perception hands off to its parent, and continue skips the
				// difficulty step for it.
				p?:if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
					continue
				} else {
					template = null
					continue
				}
				// The difficulty setting limits or raises how enemies perceive traps
				p = when(Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)){
					0 -> p.atMost(EPerception.NoPerception)
					1 -> p
					2 -> EPerception.Utilize
					else -> p
				}
				unit.defaultPerception = p
				unit.perception = p
				break
			}

			var st:EStrategy?
			template = this
			while(template != null){
				st = template.strategy
				if(st != null){
					unit.defaultStrategy = st
					unit.strategy = st
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var aiT:EAIType?
			template = this
			while(template != null){
				aiT = template.ai
				if(aiT != null){
					unit.aiType = aiT
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var careless:Boolean?
			template = this
			while(template != null){
				careless = template.careless
				if(careless != null){
					unit.careless = careless
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var sarcA:Boolean?
			template = this
			while(template != null){
				sarcA = template.sacrificial
				if(sarcA != null){
					unit.sacrificial = sarcA
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var role:EUnitRole?
			template = this
			while(template != null){
				role = template.unitRole
				if(role != null){
					unit.unitRole = role
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
			var hatred:EHatred?
			template = this
			while(template != null){
				hatred = template.hatred
				if(hatred != null){
					unit.hatred = hatred
					break
				}
				if(template.parentName != null){
					template = Global.assets.getUnitTemplate(template.parentName)
				} else {
					template = null
				}
			}
		}
		/**
		 * Base stats take the value from the nearest template that defines it. Stat mods add up
		 * over the whole chain, so a child mod of 2 and a parent mod of 3 add 5.
		 */
		fun assignStats(unit:UnitModel){
			setUnitSize(unit)
			for(stat in unit.stats.stats){
				var template:UnitTemplate? = this
				while(template != null){
					val base = template.baseStats?.get(stat.value.statType.name)
					if(base != null){
						stat.value.setBase(base, true)
						break
					} else {
						if(template.parentName != null){
							template = Global.assets.getUnitTemplate(template.parentName)
						} else {
							template = null
						}
					}
				}
			}
			// Runs after every base is set, so each mod lands on the final base.
			for(stat in unit.stats.stats){
				var template:UnitTemplate? = this
				while(template != null){
					val mod = template.statMods?.get(stat.value.statType.name)
					if(mod != null){
						stat.value.addBaseStat(mod, true)
					}
					if(template.parentName != null){
						template = Global.assets.getUnitTemplate(template.parentName)
					} else {
						template = null
					}
				}
			}
			setAIVariables(unit)
			setMoveType(unit)
		}
		/**
		 * The nearest statGrowth map is used whole, with no merging with parents. Keys that match
		 * no EStat name are ignored.
		 */
		fun addStatGrowths(unit:UnitModel){
			var current:UnitTemplate? = this
			var statGrowthTemp = statGrowth
			while(statGrowthTemp == null && current != null){
				statGrowthTemp = current.statGrowth
				current = current.parent
			}
			statGrowthTemp?.let{
				for(e in it){
					val key = e.key
					val amount = e.value
					val stat = EStat.values().firstOrNull{it.name == key}
					if(stat != null){
						unit.getStat(stat)?.addBaseStat(amount)
					}
				}
			}
		}
	}

}
