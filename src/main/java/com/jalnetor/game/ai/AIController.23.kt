package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minValue
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel

open class AIController {

    private var moveAbility: Ability? = null

    suspend fun findRandomMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find RND move")
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.getHazardFloor()?.content
            // Tiles inside the region activated by the hazard's content are avoided
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.getHazardFloor()) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            // With no forbidden region (null), only the isTarget flag filters tiles.
            val nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()
            if (nodes.isNotEmpty()) {
                // One random tile is drawn; if it is occupied or feels dangerous there is no
                // second draw and the method returns null.
                val node = nodes[Randomizer.static.nextInt(nodes.size)].model
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    // The unit is marked as moved before the move data is returned, so callers see
                    // it as having acted.
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    // The full range list is stored, not the filtered one.
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    suspend fun findNearSafeMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find Near safe move")
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.getHazardFloor()?.content
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.getHazardFloor()) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            val nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()
            // Takes the first tile in range-list order that is empty and not felt as dangerous;
            // the order comes from the range computation.
            nodes.forEach { moveNode ->
                val node = moveNode.model
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    suspend fun findRangedRandomMovePosition(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Find RND move")
        if (unitToAct.isAIMovable()) {
            val rangeList = TargetComputer.computeBasicMoveRange(unitToAct, unitToAct.moveAbility!!)
            val currentFloor = unitToAct.getHazardFloor()?.content
            val forbiddenNodes = (if (!unitToAct.feelDanger(unitToAct.getHazardFloor()) || currentFloor !is UnitModel) null else currentFloor.getActivatedRegion(null, false, null))
            var nodes = rangeList.filter { it.isTarget && forbiddenNodes?.firstOrNull { fn -> fn.model == it.model } == null }.toList()

            val enemies = unitToAct.enemies
            if (enemies != null) {
                // Keep only tiles farther than 2 from the nearest enemy
                nodes = nodes.filter { moveNode ->
                    val node = moveNode.model
                    if (node is FloorModel)
                    {
                        val minDistWithEnemy = enemies.minValue { node.distance(it.tile) }
                        (minDistWithEnemy ?: 4.0) > 2.0
                    } else false
                }
            }

            if (nodes.isNotEmpty()) {
                // A single draw without retry, so a rejected tile makes the whole search give up
                // this turn.
                val node = nodes[Randomizer.static.nextInt(nodes.size)].model
                if (node is FloorModel && node.content == null && !unitToAct.feelDanger(node)) {
                    unitToAct.moved = true
                    val data = TargetData(unitToAct.moveAbility!!)
                    data.caster = unitToAct
                    data.rangeList = rangeList
                    data.primaryTarget = node
                    return data
                }
            }
        }
        return null
    }

    suspend fun bossHandAI(unitToAct: UnitModel): TargetData? {
        debugMessage(unitToAct, "Hand AI")
        val abilities =
                unitToAct
                .getActiveAbilities(minimalEval = true)
        if(abilities!= null)
        {
            val specAttack = abilities.firstOrNull { it.name == "boss_ice_storm" || it.name == "boss_fire_storm" || it.name == "boss_dark_wave" }
            // Half of the turns try the storm or wave attack, and only when it is available;
            // otherwise control falls through to buffing or nerfing.
            if(Randomizer.static.isInRatio(0.5f) && specAttack != null  && specAttack.isAvailable(unitToAct))
            {
                val list = TargetComputer.computeRange(unitToAct, specAttack)
                val target = list.maxElement { bossHandTarget(unitToAct, specAttack) }
                if(target != null)
                {
                    return TargetData(unitToAct, target.model, specAttack)
                }
            }
            // Reached when no storm attack was picked or no target was found.
            return findTileToBuffOrNerf(unitToAct, abilities)
        }
        // Null is returned when the unit reports no active abilities.
        return null
    }
}
