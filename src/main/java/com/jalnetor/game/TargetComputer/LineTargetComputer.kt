/*
 * Builds a straight line of tiles from the caster's floor in the direction of the origin,
 * optionally widened into a band of hittingTimes tiles across. computeRange returns an empty list
 * when there is no caster or when isPassable rejects the origin. Otherwise it walks tile by tile
 * from the caster's floor until maxRange, a missing tile, or a height outside the band relative to
 * the caster's floor ends the line. Every line node that isTarget accepts also gets up to
 * hittingTimes - 1 neighbours flagged on each side, and the starting node is never left flagged.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel

object LineTargetComputer : TargetComputer() {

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
        if (caster == null) {
            return list
        }

        // The line starts at the caster's floor tile.
        val originNode = ModelNode(caster.floor()!!)
        val floor: FloorModel = caster.floor()!!
        val originHeight: Height = floor.topHeight

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "Origin $origin")
            }
        }

        // Only the origin is tested for passability; tiles along the line are never checked, so
        // only the height band, maxRange or the edge of the room can stop the line.
        if (!isPassable(
                origin, caster, allyPass, enemyPass,
                obsPass, emptyPass, wallPass
            )
        ) {
            return list
        }

        list.add(originNode)

        // The direction is derived once, from the caster to the origin, and used for the whole
        // line and for both side rotations.
        val dir: ModelDir = caster.pos.directionTo(origin.pos)

        // noraml is the width on each side. hittingTimes 3 gives 2, so a target on the line flags
        // up to two tiles to the left and two to the right, five in all; hittingTimes 1 or less
        // adds no side tiles.
        val noraml = hittingTimes - 1

        var node = originNode
        while (true) {
            val tModel: Model = node.model!!
            if (minRange <= node.distance && isTarget(
                    tModel, caster, allyContain, enemyContain,
                    obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain
                )
            ) {
                node.isTarget = true
                if (noraml > 0) {
                    // rotate90(1) and rotate90(3) give the two side directions, and each side walk
                    // stops at the first missing tile.
                    val dir1: ModelDir = dir.rotate90(1)
                    var baseModel: Model? = tModel
                    var i = 0
                    while (i < noraml) {
                        if (baseModel == null) {
                            break
                        }
                        baseModel = Global.mc.currentRoom?.getTopTile(baseModel.pos + dir1)
                        if (baseModel != null) {
                            // Side nodes copy the line node's distance and parent and are flagged
                            // without any isTarget or height check.
                            val nNode = ModelNode(baseModel, node, node.distance)
                            nNode.isTarget = true
                            list.add(nNode)
                        }

                        i++
                    }
                    val dir2: ModelDir = dir.rotate90(3)
                    var baseModel2: Model? = tModel
                    var j = 0
                    while (j < noraml) {
                        if (baseModel2 == null) {
                            break
                        }
                        baseModel2 = Global.mc.currentRoom?.getTopTile(baseModel2.pos + dir2)
                        if (baseModel2 != null) {
                            val nNode = ModelNode(baseModel2, node, node.distance)
                            nNode.isTarget = true
                            list.add(nNode)
                        }
                        j++
                    }
                }
            }

            val nModel: Model? = Global.mc.currentRoom?.getTopTile(tModel.pos + dir)

            val dis = node.distance + 1
            if (dis <= maxRange && nModel != null) {
                node = ModelNode(nModel, node, dis)
                var h: Height = nModel.topHeight
                h = h + (if (nModel.content is UnitModel && (nModel.content as UnitModel).unitType == EUnitType.OBS_INDEST
                ) (nModel.content as UnitModel).modelHeight else Height.zero())
                // Height is always measured against the caster's floor, and heightFromOrigin is
                // not consulted.
                h = h - originHeight
                if (minHeight <= h && h <= maxHeight) {
                    list.add(node)
                    continue
                }
            }
            break
        }

        // Clearing runs regardless of originContain, and side tiles flagged from the starting node
        // keep their flags.
        originNode.isTarget = false

        if (debug) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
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
