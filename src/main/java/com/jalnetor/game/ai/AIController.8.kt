package com.jalnetor.game.ai

import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel

open class AIController {

    companion object {
        /**
         * Shared by every controller and keyed by floor, so all instances read the same region
         * assignment.
         */
        private var regionMap = hashMapOf<FloorModel, RegionNode>()
    }


    var originFloor: FloorModel? = null



    /**
     * Returns melee tiles at index 0 and ranged tiles at index 1, or null when no formation is
     * found. Sets originFloor as a side effect.
     */
    suspend fun getFormationTilesAndNewOrigin(
        room: Room,
        origin: FloorModel?,
        commander: UnitModel?,
        party: Party?,
        debug: Boolean,
    ): Array<List<FloorModel>?>? {
        if (party == null) return null

        val allyRegion = regionMap.getOrNull(origin)?: return null


        var allyOrigin = origin
        val h1 = origin?.modelHeight?.hStep ?: 0
        // An origin below its region's height step moves to the first of the four neighbours that
        // is in the same region and at or above that step.
        if (h1 < allyRegion.heightStep) {
            for (i in 0..3) {
                val near = origin?.nearFloor(ModelDir.get(i))
                if (near != null) {
                    if (regionMap[near] == allyRegion) {
                        if (near.modelHeight.hStep >= allyRegion.heightStep) {
                            allyOrigin = near
                            break
                        }
                    }
                }
            }
        }


        val path = getNearEnemyPath(room, commander, allyOrigin, debug)

        if (path.isNullOrEmpty()) return null

        debugMessage(path.last().model.floor(room), "Dest", debug)

        for (pNode in path) {
            debugMessageFast(pNode.model, "Route", debug)
        }

        // True only when the path enters a different region whose height step is lower than the
        // ally region's.
        val foundLowerRegion = path.any { pNode ->
            val r = regionMap.getOrNull(pNode.model.floor())
            return@any (r != null && r != allyRegion && r.heightStep < allyRegion.heightStep)
        }


        if (foundLowerRegion) {
            var formation: List<FloorModel>? = null
            var formationNode: ModelNode? = null
            for (pNode in path) {
                val pFloor = pNode.model.floor()
                debugMessageFast(pFloor, "Path", debug)

                // Uses the first path floor that drops below the ally height, facing from its
                // parent toward it, and stops at the first non-empty formation.
                if (pFloor != null && pFloor.modelHeight.hStep < allyRegion.heightStep) {
                    debugMessage(pNode.parent?.model, "DefendOrigin", debug)
                    val tDir = pNode.parent?.model?.dirTo(pFloor)
                    formation = getNearPathTilesForHG(room, allyRegion, pFloor, tDir)
                    if (!formation.isNullOrEmpty()){
                        formationNode = pNode
                        break
                    }
                }

            }


            if (formation.isNullOrEmpty() || formationNode == null) return null
            for (f in formation) {
                debugMessageFast(f, "Melee", debug)
            }
            // The new origin is the step before the drop, not the lower tile itself.
            originFloor = formationNode.parent?.model?.floor(room)
            val originReg = regionMap.getOrNull(originFloor)
            val firstTile = formation[0]
            // Ranged tiles come from the origin region's top step, nearest the first melee tile
            // first.
            val list = originReg?.floors?.filter { it.modelHeight.hStep == originReg.heightStep }
                ?.sortedBy { it -> firstTile.distanceFrom(it) }?.toMutableList()

            list ?: return arrayOf(formation, null)
            for (f in list) {
                debugMessageFast(f, "Ranged", debug)
            }

            return arrayOf(formation, list)
        }

        debugMessage(commander, "NoLowerRegion", debug)

        for (pNode in path) {
            // Nodes closer than 5 are skipped.
            if (pNode.distance < 5) continue
            val floor = pNode.model.floor() ?: continue
            debugMessage(floor, "CurrOrigin")
            val tDir = floor.dirTo(path.last().model)
            val formationPair = getNearPathTiles(room, allyRegion, floor, tDir) ?: continue
            val ml = formationPair.getOrNull(0)
            // originFloor is updated here even when the search goes on because the melee list has
            // only one tile.
            if (ml != null && formationPair.size > 1) {
                originFloor = pNode.parent?.model?.floor(room)
                debugMessage(originFloor, "New Origin", debug)

                for (f in ml) {
                    debugMessageFast(f, "Melee", debug)
                }

                formationPair.getOrNull(1)?.let {
                    for (f in it) {
                        debugMessageFast(f, "Ranged", debug)
                    }
                }

                if (ml.size > 1) {
                    return formationPair
                }
            }
        }

        return null
    }

}
