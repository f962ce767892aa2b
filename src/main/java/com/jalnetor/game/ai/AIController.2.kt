package com.jalnetor.game.ai

import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.maxElt
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

open class AIController {

    private var originFloor: FloorModel? = null
    private var moveAbility: Ability? = null
    private var attackerMap = LinkedHashMap<UnitModel, Int>()

    //------------------Party------------
    suspend fun getEnemyDistList(
        commander: UnitModel,
        party: Party,
        enemies:List<UnitModel>?,
        origin: FloorModel?,
        room: Room,
        debug: Boolean
    ) : List<kotlin.Pair<UnitModel, Double>>?{
        // A missing origin gives null rather than an empty list.
        origin ?: return null
        val distList = ArrayList<kotlin.Pair<UnitModel, Double>>()
        debugMessage(commander, "GetEnemyDists", debug)
        enemies?.forEach {enemy ->
            val range = enemy.moveAbility?:moveAbility
            range ?: return@forEach
            val enemyRange = TargetComputer.computeRangeIgnoreEnemy(enemy, range)
            val enemyPath = enemyRange.getPath(origin)
            if (enemyPath == null) debugMessage(enemy, "No Path!!", debug)
            else {
                // The path includes the enemy's own floor, so a path of 4 floors gives a distance
                // of 3.0.
                val pathDist = enemyPath.size - 1.0
                enemyPath.forEach {
                    debugMessageFast(it.model, "EnemyPath", debug)
                }
                debugMessage(enemy, "TargetDist$pathDist(${enemyPath.size - 1})", debug)
                distList.add(kotlin.Pair(enemy, pathDist))
            }
        }
        // Nearest enemy first.
        if (distList.size > 1) distList.sortBy { it.second }
        return distList
    }

    suspend fun attackEnemyIfPossibleOrRetrait( //returns the allies that attacked
        strategy: EPartyStrategy,
        commander: UnitModel,
        party: Party,
        alliesToOrder:List<UnitModel>,
        debug:Boolean = false
    ) : List<UnitModel>?{
        var myResult : ArrayList<UnitModel>? = null
        val floor0 = originFloor
        // Worked out once, before the loop, and shared by every ally.
        val strongestEnemy = maxElt(attackerMap)
        alliesToOrder.forEach {
            if (it.ignoreState() || !it.isAIOrderable()) return@forEach
            debugMessage(it, "AttackEnemyIfPossible", debug)
            if (it.aiType == EAIType.MELEE) {
                if (floor0 == null || it.dist1(floor0) > 3) return@forEach //Melee units only act near the origin floor
            }
            if (it.attacker != null) {
                debugMessage(it, "AttackedBefore -> Change Strategy: Aggressive")
                it.strategy = EStrategy.Aggressive //Attack Last attacker first
            }
            // The loop ends only when AP reaches zero or no target qualifies.
            while(it.AP > 0) {
                // The leader keeps its own target.
                if (it != party.leader) {
                    var ok = false
                    if (it.aiType != EAIType.MELEE && it.attacker != null) { //Range unit -> Attack First attacker
                        if (it.attacker?.ignoreState() != true) {
                            it.orderTarget = it.attacker
                            ok = true
                        }
                    }
                    // Melee units, and ranged units whose attacker is missing or ignored, are sent
                    // at the strongest enemy instead.
                    if (!ok && strongestEnemy != null){
                        if (!strongestEnemy.ignoreState()) it.orderTarget = strongestEnemy
                    }
                }
                val targetData = party.aic.selectTargetData(it)
                // A unit that was attacked acts even when its target is not attackable until next.
                if (targetData != null && (it.attacker != null || targetData.attackableUntilNext)) {
                    // Stays null when no ally attacked.
                    myResult = myResult ?: arrayListOf()
                    myResult?.add(it)
                    AIState.applyTargetData(it, targetData)
                    AIState.waitUntilCycleDone()
                }else break
            }
        }
        return myResult
    }
    enum class EPartyOrder{ Assault, Individual, Advance, Defend, Retreat;
        fun getName():String{
            return bundle("EPartyOrder.$this")
        }
    }
    enum class EPartyStrategy{ Offensive, Balanced, Defensive, None;
        fun getName():String{
            return bundle("EPartyStrategy.$this")
        }
    }

}
