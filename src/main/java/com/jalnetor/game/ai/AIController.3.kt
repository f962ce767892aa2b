package com.jalnetor.game.ai

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

open class AIController {

    /**
     * Written only when Retreat is returned; other orders leave the last value in place.
     */
    private var destFloor: FloorModel? = null

    private var originFloor: FloorModel? = null

    companion object {
        /**
         * Shared by all controllers and keyed by floor.
         */
        private var regionMap = hashMapOf<FloorModel, RegionNode>()
    }

    enum class EPartyOrder {
        Assault,
        Individual,
        Advance,
        Defend,
        Retreat;
        /**
         * Looks up the key built from the constant, e.g. "EPartyOrder.Assault".
         */
        fun getName(): String = bundle("EPartyOrder.$this")
    }

    enum class EPartyStrategy {
        Offensive,
        Balanced,
        Defensive,
        None;
        fun getName(): String = bundle("EPartyStrategy.$this")
    }

    // Picks the party's order from the nearest enemies, the height of their regions
    // and whether the commander can retreat to higher ground; null when no order applies.
    suspend fun decidePartyOrder(
        strategy: EPartyStrategy?,
        orderBefore: EPartyOrder,
        enemies: List<UnitModel>?,
        room: Room,
        commander: UnitModel,
        party: Party,
        alliesToOrder: List<UnitModel>,
        debug: Boolean)
            : EPartyOrder? {
        // A null strategy passes this check and returns null at the end of the when.
        if(strategy == EPartyStrategy.None){
            return null
        }
        val distList = getEnemyDistList(
            commander = commander, party = party, enemies = enemies,
            origin = originFloor, room = room, debug = false)
        if(distList.isNullOrEmpty()){
            return null
        }
        // With no enemies list the distance is 9999, so every range check below fails.
        val enemyDist1 = enemies?.map { it.dist1(originFloor) }?.min() ?: 9999
        val enemy1 = enemies?.firstOrNull{ it.dist1(originFloor) == enemyDist1 }
        val originRegion = regionMap.getOrNull(originFloor)
        val nearEnemy = distList[0].first
        val nearEnemyDist = distList[0].second
        val enemyRegion = regionMap.getOrNull(nearEnemy.floor(room))
        nearEnemy.debugMessage("NearEnemy(D:$nearEnemyDist)",debug)
        enemy1.debugMessage("NearEnemy1D:$enemyDist1",debug)
        // Without a region for both floors no heights can be compared, so no order is given.
        if(originRegion == null || enemyRegion == null) {
            return null
        }
        // An Individual order is kept while any enemy is within 6 of the origin floor. This is
        // checked before the strategy, so no strategy replaces it at that range.
        if(orderBefore == EPartyOrder.Individual){
            if(enemyDist1<=6){
                return EPartyOrder.Individual
            }
        }
        when(strategy){
            EPartyStrategy.Offensive -> {
                return when(enemyDist1<=8){
                    true -> EPartyOrder.Assault
                    false -> EPartyOrder.Individual
                }
            }
            EPartyStrategy.Balanced ->{
                if(isDamagedAoeBefore()){
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        commander.debugMessage("Cannot Retreat",debug)
                        return EPartyOrder.Individual
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
                if(isDamagedBefore()){
                    commander.debugMessage("Damaged Before")
                }
                // Same region counts only when the origin is not above the enemy's floor. A floor
                // with no height is taken as step 0.
                val nearEnemySame = enemyRegion == originRegion &&
                        originRegion.heightStep <= (nearEnemy.floor(room)?.modelHeight?.hStep ?: 0)
                if(nearEnemySame.and(enemyDist1<=6)){
                    commander.debugMessage("NearEnemy is in Same region",debug)
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        commander.debugMessage("Cannot Retreat",debug)
                        return EPartyOrder.Individual
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
                // nearEnemyDist comes from the sorted distance list, not from dist1, so it can
                // disagree with enemyDist1 for the same enemy.
                if(nearEnemyDist <= 6){
                    if(originRegion.heightStep > enemyRegion.heightStep){
                        commander.debugMessage("Ally is on HG",debug)
                        return EPartyOrder.Defend
                    }else{
                        commander.debugMessage("TryRetreat:HG",debug)
                        val hg = getHigherGround(room,commander,party,debug)
                        if(hg == null){
                            commander.debugMessage("No HG Movable",debug)
                            return EPartyOrder.Defend
                        }else{
                            destFloor = hg
                            return EPartyOrder.Retreat
                        }
                    }
                }else{
                    commander.debugMessage("Ally is not near enough",debug)
                    val hg = getHigherGround(room,commander,party,debug)
                    if(hg == null){
                        return EPartyOrder.Defend
                    }else{
                        destFloor = hg
                        return EPartyOrder.Retreat
                    }
                }
            }
            EPartyStrategy.Defensive -> {
                if(isDamagedAoeBefore()){
                    return EPartyOrder.Individual
                }
                // A damaged party that was advancing keeps advancing, or assaults within 4. Any
                // other earlier order falls through to the range checks.
                if(isDamagedBefore()){
                    commander.debugMessage("Damaged Before")
                    if(orderBefore == EPartyOrder.Advance){
                        return when(nearEnemyDist <= 4) {
                            true -> {
                                commander.debugMessage("Too Near", debug)
                                EPartyOrder.Assault
                            }
                            false -> {EPartyOrder.Advance}
                        }
                    }
                }
                if(enemyDist1 <= 8) {
                    commander.debugMessage("Enemy Is Near",debug)
                    val nearEnemySame = enemyRegion == originRegion &&
                            originRegion.heightStep <= (nearEnemy.floor(room)?.modelHeight?.hStep ?: 0)
                    if(nearEnemySame.not()){
                        // Defensive needs at least two height steps of advantage to hold. At
                        // origin step 3 against enemy step 2 it goes on to Advance or Assault,
                        // where Balanced would Defend.
                        if(originRegion.heightStep - enemyRegion.heightStep > 1){
                            commander.debugMessage("Ally is on HG",debug)
                            return EPartyOrder.Defend
                        }else{
                            commander.debugMessage("Ally is not on HG",debug)
                        }
                    }else{
                        commander.debugMessage("Same Region",debug)
                    }
                    return when(nearEnemyDist <= 4) {
                        true -> {
                            commander.debugMessage("Too Near", debug)
                            EPartyOrder.Assault
                        }
                        false -> {EPartyOrder.Advance}
                    }
                }else{
                    commander.debugMessage("Ally is not near enough",debug)
                    return EPartyOrder.Advance
                }
            }
            EPartyStrategy.None, null ->{
                return null
            }
        }
    }

}
