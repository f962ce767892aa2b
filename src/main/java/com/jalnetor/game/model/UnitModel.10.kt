package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.EAnim.DEAD
import com.jalnetor.game.model.EAnim.IDLE
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.perks.Rooted
import com.jalnetor.game.perks.TimeLimit
import ktx.collections.set

open class UnitModel : Model() {

    var deadAbility: Ability? = null

    var price = 0
    open var n = -1

	var state = EUnitState.NOTACTIVE
	var vuSnowName : String? = null
    var className: String? = null
    var raceName: String? = null
    var drawRipple: Boolean? = null
    open var waterMaskName: String? = null

    fun setNotActive(){
        state = EUnitState.NOTACTIVE

		if(onRoom) {
            onRoom = false

            floor()?.let{
                if (it.content == this) {
                    it.content = null
                    positionChanged(it, null, Global.mc.currentRoom)
                }
            }
        }
    }


	open val pushInfo: StatChangeInfo?
		get() = null

    class CharInfo : UnitTemplate() {
        var level = 0
        var className: String? = null
        var raceName: String? = null
        var charDescription : String? = null
        var levelVarients : HashMap<Int, UnitTemplate>? = null
    }


    open fun showRange() {

    }


    enum class ERestrictType {
        CannotBePushed, CannotAvoid, CannotBlock, Confused, Charmed, Panicked, CannotAct, Animation;

		fun getName(): String = I18NManager.getBundle("ERestrictType.$name")
    }



	open class ObsTemplate {
        lateinit var name: String
        var type = EUnitType.OBS_INDEST
        var modelHeight = 1f
        var categories : Array<EUnitCategory>? = null
            private set
        var vuName: String? = null
		var deadAbility : String? = null
        var vuNames: HashMap<String, String>? = null
            private set
		var price : Int?= null
        var vuSnowName: String? = null
        open var waterMaskName: String? = null
        var partNames : Array<String>? = null

        var drawRipple = false
        var traits: Array<String>? = null
            private set
        var n: Int? = null
        var hp: Int? = null
		var roll: Boolean? = null
        var upgradeInfo: Array<UpgradeObsInfo>? = null
        var leftR: Float? = null
            private set
        var rightR: Float? = null
            private set
        var frontR: Float? = null
            private set
        var backR: Float? = null
            private set
        var activationSkillName: String? = null
        var fallDamage: Int? = null
		var fallDamagePercent: Int? = null
		var colliedDamage: Int? = null
		var colliedDamagePercent: Int? = null
        var rooted = false
        var castType = ObstacleModel.ECastType.Facing
		var timeLimit: Int? = null
        var trapType: ObstacleModel.ETrapType? = null
        var limitNForRoom =  99999
        var artificial = false

        fun createNearBottomDecoration(parent: UnitModel): Array<UnitModel?>? {

            val partNames = partNames

            if (partNames != null) {
                val result = arrayOfNulls<UnitModel>(8)
                for (i in 0 until 8) {
                    val partName = partNames.getOrNull(i)

                    var unit: UnitModel? = null
                    if(partName != null){
                        if(partName.contains('/')){
                            var modelDir: ModelDir = ModelDir.EAST
                            var modelHeight = this@ObsTemplate.modelHeight
                            var vu: String = "empty"
                            var decoration : Boolean = false

                            partName.split('/').map{
                                it.trim()
                            }.forEach {
                                val enumDir = ModelDir.values().firstOrNull { m -> m.name == it }
                                val float = it.toFloatOrNull()

                                if(it == "DECO")
                                    decoration = true

                                when{
                                    enumDir != null -> {
                                        modelDir = enumDir
                                    }
                                    float != null -> {
                                        modelHeight = float
                                    }
                                    else ->{
                                        vu = it
                                    }
                                }
                            }

                            if(decoration){
                                unit =  DeviceModel()
                                (unit as DeviceModel).unitType = EUnitType.OBS_INDEST
                                unit!!.modelDir = modelDir
                                unit!!.modelHeight = Height(modelHeight)
                                (unit as DeviceModel).bottomVUName = vu
                                (unit as DeviceModel).bottomNames[IDLE] = vu
                                (unit as DeviceModel).bottomNames[DEAD] = vu


                            }
                            else {
                                unit = ObstacleModel().apply {
                                    this.parent = parent

                                    this.waterMaskName = "empty"
                                }




                                unit!!.unitType = EUnitType.OBS_INDEST



                                unit!!.modelDir = modelDir
                                unit!!.modelHeight = Height(modelHeight)
                                unit!!.vuName = vu
                                unit!!.animNames[IDLE] = vu
                                unit!!.animNames[DEAD] = vu
                                unit!!.haveBlobShadow = false
                            }
                        }
                else {
                    unit = ObstacleModel().apply {
                        this.parent = parent

                    }

                    unit.unitType = EUnitType.OBS_INDEST



                    unit.vuName = partName
                    unit.animNames[IDLE] = partName
                    unit.animNames[DEAD] = partName

                    unit.waterMaskName = "empty"
                    unit.haveBlobShadow = false
                    unit.modelHeight = Height(modelHeight)
                }
                    }
                    result[i] = unit
                }

                return result
            } else {
                return null
            }
        }


        fun createObstacle(level: Int = 1): UnitModel? {
            return ObstacleModel().apply {
                LogManager.stopLogging()

                this@ObsTemplate.leftR?.let { leftR = it }

                 this@ObsTemplate.activationSkillName?.let{skillName ->
                     activationSkill = Ability(skillName)
                }

                this@ObsTemplate.rightR?.let { rightR = it }
                this@ObsTemplate.frontR?.let { frontR = it }
                this@ObsTemplate.backR?.let { backR = it }

                name = this@ObsTemplate.name
                val vuName = this@ObsTemplate.vuName
                if (vuName != null) {
                    animNames[IDLE] = vuName
                    animNames[DEAD] = "empty"
                } else {
                    this@ObsTemplate.vuNames?.let {
                        for(i in it){
                            val animType = EAnim.valueOf(i.key)
                            if(animNames[animType] == null)
                                animNames[animType] = i.value
                        }
                    }
                }
                this@ObsTemplate.price?.let{
                    price = it
                }
                this@ObsTemplate.vuSnowName?.let{vuSnowName = it}
                waterMaskName = this@ObsTemplate.waterMaskName ?: "obstacle_water_mask"
                unitType = this@ObsTemplate.type
                modelHeight = Height(this@ObsTemplate.modelHeight)
                drawRipple = this@ObsTemplate.drawRipple

                this@ObsTemplate.deadAbility?.let{
                    deadAbility = Ability(it, 1).apply{
						skipCastMotion = true
						manaFree = true
					}
                }

                parts = createNearBottomDecoration(this)


                if(this@ObsTemplate.rooted)
                    addPerk(Rooted(), false)

                this@ObsTemplate.timeLimit?.let {
                    addPerk(TimeLimit(it), false)
                }

                this@ObsTemplate.categories?.let{ it.forEach { addCategory(it) } }

                this@ObsTemplate.traits?.let {
                    for (traitStr in it) {
                        var trait = traitStr
                        var perkLevel: Int = 1
                        if (traitStr.contains('/')) {
                            val strs = traitStr.split('/')
                            trait = strs[0]
                            perkLevel = strs[1].toIntOrNull() ?: 1
                        } else {
                            perkLevel = level
                        }

                        PerkGenerator.createPerk(trait, perkLevel)?.let {
                            this.addPerk(it, false)
                        }
                    }
                }

                this.castType = this@ObsTemplate.castType

                this@ObsTemplate.n?.let { n = it }
                this@ObsTemplate.hp?.let{
                    this.hp = it
                    maxHP = this@ObsTemplate.hp!!
                }
                this@ObsTemplate.roll?.let{roll = it}
                this@ObsTemplate.fallDamage?.let{fallDamage = it}
                this@ObsTemplate.fallDamage?.let{fallDamage = it}
	            this@ObsTemplate.fallDamagePercent?.let{fallDamagePercent = it}
	            this@ObsTemplate.colliedDamage?.let{colliedDamage = it}
	            this@ObsTemplate.colliedDamagePercent?.let{colliedDamagePercent = it}

                LogManager.resumeLogging()
            }
        }

        class UpgradeObsInfo{
            var name = ""
            var soulCost = 0
            var goldCost = 0
        }
    }
}
