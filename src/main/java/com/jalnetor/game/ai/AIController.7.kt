package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.getPath
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import kotlin.math.abs

open class AIController {

    companion object {
        /**
         * Shared by every controller instance through the companion.
         */
        private var regionMap = HashMap<FloorModel, RegionNode>()
    }

    suspend fun getNearEnemyPath(room: Room, enemy: UnitModel?, origin: FloorModel?, debug: Boolean): List<ModelNode>? {
        if (enemy == null) return null

        val enemySpot = enemy.floor(room)

        val enemyRegion = regionMap.getOrNull(enemySpot)
        val ability = moveAbility
        // Without a region for the enemy's floor or a move ability, no path is searched.
        if (enemyRegion == null || ability == null) return null

        debugMessage(enemy, "Getting a Path To Enemy", debug)
        debugMessage(origin, "Origin", debug)

        val traversable = TargetComputer.computeRangeIgnoreEnemy(enemy, origin, ability)

        traversable?.forEach {
            it.model.floor()?.let { floor ->
                for (i in 0..3) {
                    val dir = ModelDir.get(i)
                    val checkFloor = floor.nearFloor(dir, room)?: continue
                    // Neighbours more than one height step up or down are not treated as adjacent.
                    if (abs(checkFloor.modelHeight.hStep - floor.modelHeight.hStep) > 1) continue
                    // The first enemy-held neighbour in traversal order decides the path, which is
                    // returned reversed.
                    enemy.party?.let { party ->
                        if (party.isEnemy(checkFloor.content as? UnitModel)) return getPath(traversable, checkFloor)?.reversed()
                    }
                }
            }
        }

        return null
    }

    private var moveAbility: Ability? = null

    suspend fun getAdvanceTileAndNewOrigin(room: Room, origin: FloorModel?, commander: UnitModel?, party: Party?, debug: Boolean = false): FloorModel? {
        val path = getNearEnemyPath(room, commander, origin, debug)
        if (path.isNullOrEmpty()) return null

        val dest = path.last()
        debugMessage(dest.model.floor(room), "Dest", debug)

        path.forEach {
            debugMessageFast(it.model, "Route", debug)
        }

        var newOrigin: FloorModel? = null
        // Example: with dest at distance 10, a node at distance 3 is skipped (10 - 3 = 7 > 4), but
        // one at distance 6 is taken. With dest at 7, the node at 3 is taken (7 - 3 = 4).
        for (node in path) {
            // skip nodes near the start while the destination is still far away
            if (node.distance < 5 && dest.distance - node.distance > 4) continue
            newOrigin = node.model.floor() ?: continue
            debugMessage(newOrigin, "New Party Dest")
            break
        }

        if (newOrigin != null) {
            for (node in path) {
                val unit = node.model.floor(room)?.content as? UnitModel
                if (unit?.unitType == EUnitType.OBS_DEST) setHazard(null, node.model.floor(room))
            }
        }

        return null
    }

}
