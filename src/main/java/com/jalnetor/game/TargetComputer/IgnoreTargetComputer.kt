/*
 * Collects every tile of the current room that lies within a distance band around an origin and
 * whose top height, measured relative to the origin's top height, lies within a height band.
 * computeRange adds the origin node first, then walks the square of offsets from -maxRange to
 * maxRange and passes each room tile to computeRangeCheckTarget. That helper applies both bands
 * and flags the nodes that isTarget accepts. Tiles are tested one by one with no path between
 * them, so the pass flags play no part and walls or units in between never block a tile.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition

object IgnoreTargetComputer : TargetComputer() {
    /**
     * Adds the tile to list when both bands hold, then flags it as a target if isTarget accepts
     * it. Null tiles, which come from coordinates outside the room, add nothing.
     */
    private fun computeRangeCheckTarget(
        origin: Model,
        minHeight: Height,
        maxHeight: Height,
        minRange: Int,
        maxRange: Int,
        list: MutableList<ModelNode>,
        caster: Model?,
        allyContain: Boolean,
        enemyContain: Boolean,
        obsContain: Boolean,
        casterExclude: Boolean,
        emptyContain: Boolean,
        wallContain: Boolean,
        toContain: String?,
        pitContain: Boolean,
        tile: FloorModel?,
        rectangular: Boolean
    ) {
        if (tile != null) {
            // Height is the difference from the origin. An origin with top height 3 and a tile
            // with top height 5 give 2, so with minHeight -1 and maxHeight 1 that tile is dropped
            // even when it is in range.
            val h: Height = (tile.topHeight - origin.topHeight)
            // rectangular chooses distInf over dist1; because the scan covers the full square,
            // this check alone decides which of its tiles stay.
            val dis = if (rectangular) tile.distInf(origin) else tile.dist1(origin)
            if (minHeight <= h
                && h <= maxHeight
                && minRange <= dis && dis <= maxRange && tile.coord != origin.coord
            ) {
                val node = ModelNode(tile, null, dis)
                list.add(node)
                if (isTarget(
                        tile, caster, allyContain, enemyContain,
                        obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain
                    )
                ) {
                    node.isTarget = true
                }
            }
        }
    }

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
        val list: MutableList<ModelNode> = ArrayList()
        val originNode = ModelNode(origin)
        val originHeight: Height = origin.topHeight
        // When there is no current room every lookup is null, and the result holds only the origin
        // node.
        val room = Global.mc.currentRoom

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "Origin $origin")
            }
        }

        // Handle the node of origin of this event.
        if (minRange <= originNode.distance && originContain &&
            isTarget(
                originNode.model, caster, allyContain, enemyContain,
                obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain
            )
        ) {
            originNode.isTarget = true
        }
        // The origin is always the first entry, flagged or not.
        list.add(originNode)

        // Scan the square centred on the origin; each tile within
        //  range and height bounds is added to the list.
        var xMod: Int
        var yMod: Int
        // maxRange 2 gives 5 by 5 = 25 lookups; a negative maxRange skips the scan.
        xMod = -(maxRange)
        while (xMod <= maxRange) {
            yMod = -(maxRange)
            while (yMod <= maxRange) {
                val toX = origin.xx + xMod
                val toY = origin.yy + yMod

                computeRangeCheckTarget(
                    origin,
                    minHeight,
                    maxHeight,
                    minRange,
                    maxRange,
                    list,
                    caster,
                    allyContain,
                    enemyContain,
                    obsContain,
                    casterExclude,
                    emptyContain,
                    wallContain,
                    toContain,
                    pitContain,
                    room?.get(toX, toY),
                    rectangular
                )
                yMod++
            }
            xMod++
        }

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                // Builds one line per node, and trimMargin removes the "|" margin marker before
                // logging.
                var rst = ""
                for (target1 in list) {
                    rst += target1.toString() + "\n"
                }
                Gdx.app.debug(
                    "DEBUG", """Range List is as follows(Total ${list.size} elements)
            |$rst
        """.trimMargin()
                )
            }
        }
        return list
    }
}
