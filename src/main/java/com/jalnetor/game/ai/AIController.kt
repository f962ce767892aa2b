package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

open class AIController(owner: Party) {
    val ownerParty = owner
    val units = Array<UnitModel>(true, 16, UnitModel::class.java)
    var destFloor:FloorModel? = null //仅用于 movement, advance, retreat
    var originFloor:FloorModel? = null //防御时的中心点
    var partyOrder: EPartyOrder? = null
    var unitToAct: UnitModel? = null
    var moveAbility = Ability("walk_move")
    var attackerMap = LinkedHashMap<UnitModel, Int>() //攻击者-被攻击次数
    var partyStrategy: EPartyStrategy? = EPartyStrategy.Balanced

    var obsList: com.badlogic.gdx.utils.Array<FloorModel>? = com.badlogic.gdx.utils.Array<FloorModel>()

    suspend fun orderAlly(room: Room?, commander: UnitModel, party: Party?, debug:Boolean = false):Unit{
        // A party of one gets no order at all.
        if(room!=null && party != null && !commander.ignoreState() && commander.isAIOrderable() && party.getMembers().size > 1){
            createAttackerMap()
            val origin = commander.floor()
            // keep the previous defence center unless the commander moved too far from it
            if(originFloor == null || originFloor!!.dist1(origin)>3 || partyOrder!=EPartyOrder.Defend){
                originFloor = origin
            }
            // Once the defence center is within 2 of the destination, the destination counts as
            // reached: it becomes the new center and is cleared.
            if(destFloor != null && destFloor!!.dist1(originFloor)<=2){
                originFloor = destFloor
                destFloor = null
            }
            val enemies = party.getEnemies(room)
            // Members with no AP left are not ordered.
            val members = party.getMembers().filter { !it.ignoreState() && it.isAIOrderable() && it.getAP()>0 }.toMutableList()
            partyOrder = decidePartyOrder(partyStrategy, partyOrder, enemies, room, commander, party, members, debug)
            when(partyOrder){
                EPartyOrder.Advance -> {
                    // With no advance tile, the order drops to Individual and returns early, so
                    // destFloor keeps its old value.
                    val dest = getAdvanceTileAndNewOrigin(room, originFloor, commander, party, debug)?:run{
                        partyOrder = EPartyOrder.Individual
                        individual(partyStrategy, commander, party, members, debug)
                        return@orderAlly
                    }
                    destFloor = dest
                    advance(partyStrategy, room, dest, commander, party, members, enemies, debug)
                }
                EPartyOrder.Individual -> individual(partyStrategy, commander, party, members, debug)
                // A retreat with no destination does nothing this turn.
                EPartyOrder.Retreat -> retreat(partyStrategy, room, destFloor?:return, commander, party, members, debug)
                EPartyOrder.Defend -> defend(partyStrategy, room, commander, party, members, debug)
                EPartyOrder.Assault -> assault(partyStrategy, commander, party, members, debug)
                else -> {}
            }
        }
    }
    /**
     * Rebuilt from scratch each call, so counts reflect only each member's current attacker and
     * never accumulate across turns.
     */
    fun createAttackerMap() {
        attackerMap.clear()
        ownerParty.getMembers().forEach { ally->
            val enemy = ally.getAttacker() ?: return@forEach
            attackerMap[enemy] = (attackerMap[enemy]?:0)+1
        }
    }
    val isDamagedBefore:Boolean get() = attackerMap.isNotEmpty()
    /**
     * Any single attacker that has hit three or more members counts as an area attack.
     */
    val isDamagedAoeBefore:Boolean get() = attackerMap.any { it.value >= 3 }
    private val activateAbility = Ability(Global.assets.abilityInfoMap["activate"])
    companion object{
        var debugPartyAI = false
        var debugUnitAI = false
        // These are shared by every controller instance.
        val set = LinkedHashSet<FloorModel>()
        var queue = LinkedList<FloorModel>()
        var regionMap = HashMap<FloorModel, RegionNode>()
        var regionNodes = ArrayList<RegionNode>()
    }

    enum class EPartyOrder{
        Assault, Individual, Advance, Defend, Retreat;

        fun getName(): String = bundle("EPartyOrder.$this")
    }
    enum class EPartyStrategy{
        Offensive, Balanced, Defensive, None;
        fun getName(): String = bundle("EPartyStrategy.$this")
    }
}
