package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.ai.AIController
import com.jalnetor.game.basics.LevelConstraint
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import kotlin.math.min

class Party : Model() {

    enum class EPartyType {
        Player,
        Creep,
        Neutral,
        Hostile,
        InAnimate,
        Boss,
        Corruption,
        SkirmishEnemy
    }

    class ReinforceInformation{
        var partyNames = ArrayList<String>()
        var parties = ArrayList<Party>()

        // Only the party names are carried over to the copy
        fun copy(): ReinforceInformation {
            val result = ReinforceInformation()
            result.partyNames = ArrayList(partyNames)
            return result
        }
    }

    open class PartyStat(partyStat: EStat, val ownerParty: Party) : Stat(partyStat){
        override fun changed(init: Boolean, log: Boolean) {
            val statBefore = getFinalStat()

            super.changed(init, false)

            val statAfter = getFinalStat()
            if (Global.mc.playerParty == ownerParty){
                LogManager.addLog(LogManager.ELogType.LOG_ResourceChange, getStatType(), statBefore, statAfter)
            }
            ownerParty.updateUI()
        }
    }

    class PartyInformation: LevelConstraint(){
        override var weight = 1f
        var name = ""
        var threatLevelMin =1
        var threatLevelMax =1

        var preferedResources : Array<Dungeon.OddsPair>? = null
        var possibleRoot: Array<Dungeon.OddsPair>? = null
        var exchangeableItems: Array<Dungeon.OddsPair>? = null
        var possibleTraits: Array<String>? = null

        var baseResources : HashMap<String,Int>? = null
        var baseItems : Array<String>? = null
        var cards : Array<String>? = null

        var leader : String? = null
        var members : Array<String>? = null
        var benchwarmers : Array<String>? = null

        var leaderStrategy: AIController.EPartyStrategy? = AIController.EPartyStrategy.Balanced

        var params : Array<String>? = null
        var reinforceInfo : ReinforceInformation? = null
        var leaderSkills : Array<String>? = null
        var leaderSchools : Array<String>? = null
        var leaderPerks : Array<String>? = null
        var leaderLearnableSkills: Array<UnitModel.UnitTemplate.AbilityConstraint>? = null

        var defaultRaceName : String? = null
    @VersionFieldSerializer.Since(260604)
    var altRaceNames : Array<String>? = null

        @VersionFieldSerializer.Since(260106)
        var unlocked = false

        var achToUnlock : Achievements.ACHIEVEMENT? = null

        enum class EThreat{Weak, Normal, Strong}

        fun createParty(unitLevel: Int, partyWeight: Float = -1f, partyType: EPartyType? = null, defaultRaceName: String? = null, party: Party? = null, autoPromote: Boolean = false): Party {
            val result = party ?: Party()
            result.info = this
            result.partyType = partyType ?: EPartyType.Neutral
            result.name = name
            if (this.defaultRaceName != null){
                result.defaultRaceName = this.defaultRaceName!!
            }

            var weight = 0f

            val leaderModel = leader?.createUnit(unitLevel, defaultRaceName, autoPromote)

            if (leaderModel != null) {
                result.addMember(leaderModel, true)
                weight += leaderModel.weight
            }

            members?.let { members ->

                if (partyWeight > 0){

                    // Keep adding units until the requested weight is exceeded
                    for (i in 0..100){
                        if (weight > partyWeight){
                            break
                        }

                        val modelName: String? = if (i < members.size){
                            members.getOrNull(i)
                        }else if (benchwarmers != null && benchwarmers!!.isNotEmpty()){
                            benchwarmers!!.getRandom()
                        }else{
                            members.getOrNull(members.size - 1)
                        }

                        val model = modelName?.createUnit(unitLevel, defaultRaceName, autoPromote)

                        if (model != null){
                            result.addMember(model)
                            weight += model.weight
                        }

                    }

                }else {
                    members.forEach {
                        val model = it?.createUnit(unitLevel, defaultRaceName, autoPromote)
                        if (model != null) {
                            result.addMember(model)
                        }
                    }
                }
            }

            var manaCharge = false
            var max = false
            baseResources?.let { map->
                map.forEach { (t, u) ->
                    when(t){
                        "Portal" -> {
                            result.get(EStat.Portal)?.setBase(u)
                        }
                        "MaxHire" -> {
                            result.get(EStat.MaxHire)?.setBase(u)
                        }
                        "MaxMana" -> {
                            result.maxMana = u
                            max = true
                        }
                        "MaxRage" -> {
                            result.get(EStat.MaxRage)?.setBase(u)
                        }
                        "MaxManaLimit" -> {
                            result.get(EStat.MaxMana)?.setStatLimitMax(u)
                        }
                        "MaxHireLimit" -> {
                            result.get(EStat.MaxHire)?.setStatLimitMax(u)
                        }
                        "ManaCharge" -> {
                            result.manaCharge = u
                            manaCharge = true
                        }
                        "Food" -> {
                            result.food = u
                        }
                        "Gold" -> {
                            result.initialGold = u
                        }
                        "Soul" -> {
                            result.initialSoul = u
                        }
                    }
                }
            }

            // Entries are either "item" or "item/count"
            baseItems?.forEach {
                var itemName: String? = it
                var count = 1
                if (it.contains('/')){
                    val splits = it.split('/')
                    itemName = splits.getOrNull(0)
                    count = splits.getOrNull(1)?.toInt() ?: 1
                }
                itemName?.let { itemName ->
                    for (i in 0 until count){
                        val template = Global.assets.getItemTemplate(itemName)
                        template?.let { template ->
                            template.createItem()?.let {
                                result.inventory.set(it)
                            }
                        }
                    }
                }
            }

            if (cards != null){
                for (i in cards!!.indices){
                    result.addCard(cards!![i])
                }
            }

            if (!max){
               result.maxMana = min(12,unitLevel) / 3 + 3
            }

            if (!manaCharge){
               result.manaCharge = 1 + (unitLevel) / 8
            }

            result.applyParams()

            return result
        }

        // A "name#n" entry raises the unit level by n - 1; a bare unit class name gets the default race prefixed
        fun String.createUnit(baseLevel: Int, defaultRaceName: String? = null, autoPromote: Boolean = false): UnitModel?{
            var unitName = this
            var level = 0
            if (this@createUnit.contains('#')){
                val split = this@createUnit.split('#')
                level = split[1].toInt() - 1
                unitName = split[0]
            }

            if (defaultRaceName != null){
                val split = unitName.split('/')
                val first = split.getOrNull(0)
                if (first != null && Global.assets.unitClassMap.containsKey(first)){
                    unitName = defaultRaceName + "/" + unitName
                }
            }
            return UnitModel.UnitTemplate.createUnit(unitName, baseLevel + level, autoPromote = autoPromote)
        }


        fun createParty(dungeon: Dungeon?, playerParty: Party?, threat: EThreat = EThreat.Normal, partyType: EPartyType? = null, defaultRaceName: String? = null, autoPromote: Boolean = false, weight: Float? = null): Party{
            val party = Party()
            party.info = this
            party.reinforceInfo = reinforceInfo?.copy()
            partyType?.let { party.partyType = it }
            leaderStrategy?.let { party.aic.setPartyStrategy(it) }
            this.defaultRaceName?.let { party.defaultRaceName = it }
            party.partyThreat = threat
            val baseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, party)
            return createParty(baseLevel, weight ?: EconomyManager.getEnemyPartyWeight(dungeon, playerParty, party), partyType, defaultRaceName, party, autoPromote)
        }

    }

    var cards = ArrayList<CardGenerator.ActionCard>()
        private set
    private var leader: UnitModel? = null
    var leaderLearnableSkills: List<UnitModel.UnitTemplate.AbilityConstraint> = ArrayList()
        private set
    var leaderPerks: List<String> = ArrayList()
        private set
    var leaderSchools: List<String> = ArrayList()
        private set
    var leaderSkills: List<String> = ArrayList()
        private set

    val members = SnapshotArray<UnitModel>()
    var params = ArrayList<String>()

    var reinforceInfo: ReinforceInformation? = null

    var partyType = EPartyType.Neutral

    var defaultRaceName: String? = null


}
