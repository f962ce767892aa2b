/*
 * Collects every tile of the current room that lies within a distance band and an absolute height
 * band around an origin, as a flat list of ModelNode entries with target flags. computeRange puts
 * the origin node first, then walks a square of offsets from -maxRange to maxRange on both axes
 * and hands each room tile to computeRangeCheckTarget. That helper filters each tile by distance
 * and by the tile's own top height, and flags the nodes that isTarget accepts. Nothing is traced
 * along a path, so the pass flags do not affect the result and a tile in the band is reached
 * whatever stands between it and the origin.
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

object IgnoreAbsHeightTargetComputer : TargetComputer() {
    /**
     * Appends the tile to list when its distance to origin lies in minRange..maxRange and its top
     * height lies in minHeight..maxHeight, then flags it as a target if isTarget accepts it. A
     * null tile, which is what the scan passes for coordinates the room lacks, adds nothing.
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
            // The absolute height of the tile is compared, not the difference to the origin.
            val h: Height = tile.topHeight
            // rectangular picks distInf, otherwise dist1; the scan covers the whole square, so
            // this distance check alone decides which of its tiles stay.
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
        // A null room makes every lookup below yield null, so the list then holds only the origin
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
        // The origin node is always the first entry, whether or not it was flagged as a target.
        list.add(originNode)

        // Scan the square centred on the origin; each tile within
        //  range and height bounds is added to the list.
        var xMod: Int
        var yMod: Int
        xMod = -(maxRange)
        // For maxRange 2, xMod and yMod each run from -2 to 2, giving 25 lookups; a negative
        // maxRange skips the scan entirely.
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
                // Each node's toString goes on its own line, and trimMargin strips the leading "|"
                // so the list follows the header.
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
