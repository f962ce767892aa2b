package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

class AIController {
    var partyOrder: EPartyStrategy? = null
    val units: Array<UnitModel> = Array()

    var originFloor: FloorModel? = null
    var destFloor: FloorModel? = null
    var targetFloor: FloorModel? = null
    var moveAbility: Ability? = null
    suspend fun retreat(strategy: EPartyStrategy,
                        room: Room,
                        destTile: FloorModel?,
                        commander: UnitModel,
                        party: Party,
                        alliesToOrder: List<UnitModel>,
                        debug: Boolean = false): Boolean{
        // Stored before the null check, so a null destination also clears the previous one.
        destFloor = destTile
        if(destTile == null)
            return false
        debugMessage(commander, "Retreat", debug)
        debugMessage(destTile, "DestTile", debug)
        for (unit in alliesToOrder) {
            unit.strategy = EStrategy.Defensive
            unit.orderDestFloor = destTile
        }
        return true
    }

    suspend fun defend(strategy: EPartyStrategy,
                       room: Room,
                       commander: UnitModel,
                       party: Party,
                       alliesToOrder: List<UnitModel>,
                       debug: Boolean = false): Boolean{
        for (unit in units){
            unit.strategy = EStrategy.Defensive
        }
        debugMessage(commander, "Defend", debug)
        debugMessage(originFloor, "Defend Origin", debug)
        val tilesAndNewOrigin = getFormationTilesAndNewOrigin(room, originFloor, commander, party, debug)//Return the final tiles to occupy, and the region to retain
        val tiles = tilesAndNewOrigin?.getOrNull(0)
        val region = tilesAndNewOrigin?.getOrNull(1)
        var fitUnits = alliesToOrder.filter{it.ap > 0}
        val immobileUnits = attackEnemyIfPossibleOrRetrait(strategy, commander, party, fitUnits)//If we cannot move, or we can attack
        // Units that attacked or cannot move are dropped; a null result drops none.
        fitUnits = fitUnits.filter{ immobileUnits == null || !immobileUnits.contains(it) }
        val stayUnits = fitUnits.filter{it.aiType == EAIType.MELEE}
        // Strategies and attacks above have already run, so this still reports success.
        if (tiles.isNullOrEmpty())
            return true
        for (unit in fitUnits.filter{!stayUnits.contains(it)}){//First move all the non-melee units towards the region
            val originFloor = unit.floor()
            val moveAbility = unit.moveAbility
            if (!unit.isMovable || moveAbility == null)//Skip the units that cannot move
                continue
            if(region != null && region.contains(originFloor)){
                debugMessage(unit, "In the region", debug)//The unit is already in the region (to be retained)
                val targetArea = TargetComputer.computeRange(unit, moveAbility)//Computes the reachable tiles
                // Iterates a copy, so removing from region inside the loop does not disturb it.
                for(tile in region.toList())
                {
                    val floor = targetArea.firstOrNull{tile.coord == it.model.coord}
                    val f2 = floor?.model?.floor(room)
                    // Moves only if strictly closer to the first formation tile; tiles is
                    // non-empty here because of the early return above.
                    if(f2 != null && f2.dist1(tiles[0]) < unit.dist1(tiles[0]))//If closer to the first tile, move there and remove the unit's floor from the region
                    {
                        unit.orderDestFloor = f2
                        (region as MutableCollection<FloorModel>).remove(originFloor)
                        break
                    }
                }
            }else{//Not inside, computes a path to get
                val floor = TargetComputer.computeRangeIgnore(unit, moveAbility)
                debugMessage(unit, "Not in the region", debug)
                // Takes the first reachable tile, in range order, that lies in the region.
                for (tile in floor){
                    val f = tile.model.floor()
                    if(region != null && region.contains(f)){
                        unit.orderDestFloor = f
                        break
                    }
                }
            }
        }
        //Second, move all the melee units to their new position
        val finalTiles = tiles.filter{
            val unitPresent = it.content
            unitPresent == null || !stayUnits.contains(unitPresent)
        }
        val meleeToMove = stayUnits.filter {!tiles.contains(it.floor())}//Melee units not yet on a formation tile
        var nullMelee = 0
        for (dest in finalTiles){//Move melees to those tiles
            // Pairs the i-th free tile with the i-th melee unit. With 3 free tiles and 2 melee
            // units, the third tile gets no order; surplus melee units are left without a
            // destination.
            meleeToMove.getOrNull(nullMelee)?.orderDestFloor = dest
            nullMelee++
        }
        return true
    }

    companion object{
        suspend fun debugMessage(tile: Model?, message: String, debug: Boolean){
            if(debug && tile != null)
                Juf.log(TAG, message + " : " + tile.coord + tile.debugTag)
        }
    }
    enum class EPartyStrategy(){
        Offensive,
        Balanced,
        Defensive,
        None;

        /**
         * Looks up the display name under the key "EPartyStrategy.<constant name>".
         */
        fun getName() = bundle("EPartyStrategy.$this")
    }
}
