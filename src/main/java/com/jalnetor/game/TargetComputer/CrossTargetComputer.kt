/*
 * Computes a plus-shaped skill range by walking outward from the origin's floor tile along each of
 * the four ModelDir directions, chaining each ModelNode to its parent with a distance one greater.
 * Every tile reached is added to the list, and isTarget from the TargetComputer base decides which
 * nodes get the isTarget flag. A ray stops at the room edge, past maxRange, or at the first tile
 * whose height relative to the origin falls outside the height band. Passability is checked only
 * for the origin.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel

object CrossTargetComputer : TargetComputer() {

    /**
     * Search crossly in four axis,
     * Using isTarget as a condition.
     * Generate a node list and sort it.
     */
    override fun computeRange(caster: Model?, origin: Model, originPos: ModelPosition?,
                              allyPass: Boolean, enemyPass: Boolean, obsPass: Boolean, emptyPass: Boolean, wallPass: Boolean,
                              allyContain: Boolean, enemyContain: Boolean, obsContain: Boolean,
                              casterExclude: Boolean, emptyContain: Boolean, wallContain: Boolean,
                              originContain: Boolean,
                              minRange: Int, maxRange: Int,
                              minHeight: Height, maxHeight: Height,
                              heightFromOrigin: Boolean, hittingTimes: Int, rectangular: Boolean, toContain: String?, pitContain: Boolean): MutableList<ModelNode> {
        val rangeList: MutableList<ModelNode> = mutableListOf()
        val originNode = ModelNode(origin.floor()!!)
        val originHeight = origin.floor()!!.topHeight
        if (debug) Gdx.app.debug("DEBUG", "Origin $origin")
        // An impassable origin yields an empty list.
        if (isPassable(origin, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass)) {
            rangeList.add(originNode)
            for (i in 0 until 4) { //Search in four directions
                val d = ModelDir[i]
                var prevNode = originNode
                do {
                    val curModel = prevNode.model!!
                    // The origin node is visited once per direction. Nodes closer than minRange
                    // stay in the list but are not flagged.
                    if ((prevNode != originNode || originContain) && minRange <= prevNode.distance && isTarget(
                            curModel,
                            caster,
                            allyContain,
                            enemyContain,
                            obsContain,
                            casterExclude,
                            emptyContain,
                            wallContain,
                            toContain,
                            pitContain
                        )) prevNode.isTarget = true
                    val pos = curModel.pos + d
                    val nextModel = Global.mc.currentRoom?.getTopTile(pos) ?: break
                    val nextNode = ModelNode(nextModel, prevNode, prevNode.distance + 1)
                    // Distance grows by one per step. For example, with maxRange 2 and an origin
                    // at distance 0, a ray keeps at most two further tiles.
                    if (maxRange < nextNode.distance) break
                    val unit = nextModel.content as? UnitModel
                    // An indestructible obstacle adds its own modelHeight to the tile's height. A
                    // floor top of 3 plus an obstacle of 1, against an origin of 2, gives h = 2,
                    // which stops the ray when maxHeight is 1.
                    val targetHeight = nextModel.topHeight +
                            if (unit != null && unit.unitType == EUnitType.OBS_INDEST) unit.modelHeight else Height.zero()
                    val h = targetHeight - originHeight
                    if (minHeight <= h && h <= maxHeight) rangeList.add(nextNode) else break
                    prevNode = nextNode
                } while (true)
                if (debug) Gdx.app.debug("DEBUG", ("Range List is as follows(Total ${rangeList.size} elements)\n" +
                        "            |${rangeList.fold("") { acc, node -> "$acc$node\n" }}\n        ").trimMargin())
            }
            // sortBy is stable, so nodes of equal distance keep the direction order 0 to 3.
            if (rangeList.size > 1) rangeList.sortBy { it.distance }
        }
        return rangeList
    }
}
