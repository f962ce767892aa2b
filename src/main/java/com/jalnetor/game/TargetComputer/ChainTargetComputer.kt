/*
 * Traces a single chain of targets from origin. Each step moves to the first of the four
 * neighbours, in ModelDir index order, that is unvisited, within maxRange, inside the height
 * window measured from the current tile, and accepted by isTarget. The walk ends at a tile that
 * isPassable rejects or that has no such neighbour. Every node on the way, origin first, is
 * returned in walk order, each linked to its predecessor as parent.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import java.util.LinkedList
import java.util.TreeSet

object ChainTargetComputer : TargetComputer() {

    override fun computeRange(
        caster: Model?,
        origin: Model,
        originPos: ModelPosition?,
        allyPass: Boolean,
        enemyPass: Boolean,
        obsPass: Boolean,
        emptyPass: Boolean,
        wallPass: Boolean,
        allyContain: Boolean,
        enemyContain: Boolean,
        obsContain: Boolean,
        casterExclude: Boolean,
        emptyContain: Boolean,
        wallContain: Boolean,
        originContain: Boolean,
        minRange: Int,
        maxRange: Int,
        minHeight: Height,
        maxHeight: Height,
        heightFromOrigin: Boolean,
        hittingTimes: Int,
        rectangular: Boolean,
        toContain: String?,
        pitContain: Boolean,
    ): MutableList<ModelNode> {
        var result = mutableListOf<ModelNode>()
        val isVisited = TreeSet<Int>()
        val quene = LinkedList<ModelNode>()
        val rootNode = ModelNode(origin)
        val order = mutableListOf(0, 1, 2, 3)

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "Origin $origin")
            }
        }

        // minRange gates only the origin, and chain steps never check it. The origin node enters
        // result even when it is left unmarked.
        if (minRange <= rootNode.distance && originContain) {
            rootNode.isTarget = true
        }
            // Coordinates are packed as xx*1000+yy, so (3,7) becomes 3007.
            isVisited.add(rootNode.model.pos.xx * 1000 + rootNode.model.pos.yy)

            // Follow the first unvisited target neighbour until none is left
            var node = rootNode
            var hasNext = true
            while (hasNext) {
                hasNext = false
                if (debug) {
                    if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                        Gdx.app.debug("DEBUG", "Check ${node.model}")
                    }
                }

                val model = node.model
                result.add(node)
                // A tile that isPassable rejects still joins result, but the chain stops there.
                if (isPassable(model, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass)) {
                    for (i in 0..3) {
                        val nextTile = Global.mc.currentRoom?.getTopTile((model.pos + ModelDir.get(order[i])))
                        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                            Gdx.app.debug("DEBUG", "nextTile: ${nextTile ?: "Nono"}")
                        }
                        // In rectangular mode distance is measured from origin, so the chain may
                        // wind about while staying within maxRange of it. Otherwise each step adds
                        // one to the parent's distance: from 2 the next is 3, which maxRange 2
                        // rejects.
                        val nextDist =
                            if (rectangular) {
                                if (nextTile != null) {
                                    origin.pos.lenInf(nextTile.pos)
                                } else
                                    0
                            } else {
                                (node.distance+1)
                            }

                        if (nextDist <= maxRange && nextTile != null) {
                            // Heights are compared with the current tile, not with origin.
                            val nextHeight = nextTile.topHeight - model.topHeight
                            if (minHeight <= nextHeight && nextHeight <= maxHeight && !isVisited.contains(nextTile.pos.xx * 1000 + nextTile.pos.yy)) {
                                // Marked visited before isTarget is asked, so a neighbour rejected
                                // as a target is never offered again from a later tile.
                                isVisited.add(nextTile.pos.xx * 1000 + nextTile.pos.yy)
                                if (isTarget(nextTile, caster, allyContain, enemyContain, obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain)) {
                                    node = ModelNode(nextTile, node, nextDist)
                                    node.isTarget = true
                                    hasNext = true
                                    // Only the first match is taken, so direction order decides
                                    // which branch the chain follows.
                                    break
                                }
                            }
                        }

                    }
                }
            }

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG","""Range List is as follows(Total ${result.size} elements)
            |${result.fold("", {acm, i -> "$acm$i\n"})}
        """.trimMargin())
            }
        }
        return result
    }


}
