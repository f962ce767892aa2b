/*
 * Builds the range of a single straight ray from the origin in the direction the caster faces, one
 * tile per step through the room's top tiles. The ray advances while the current node passes
 * isPassable, the next distance stays within maxRange, the next tile exists and its height lies in
 * minHeight..maxHeight. Each node reached is checked with isTarget. The origin node stays first in
 * the list and keeps its flag only when originContain is set.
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

object OneWayLineRangeComputer : TargetComputer() {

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
        // floor() must return a tile; the !! throws otherwise, and this happens before the caster
        // null check.
        val floor: FloorModel = origin.floor()!!
        val originHeight: Height = floor.topHeight

        // Start fetching in the direction the caster faces,
        // and stop when no more space is available.
        list.add(originNode)

        // Without a caster there is no facing, so the list holds only the origin node, and no
        // isTarget check has run on it.
        if (caster == null) {
            return list
        }
        val dir: ModelDir = ModelDir.get(caster.modelDir.v)
        var node: ModelNode = originNode
        while (true) {
            val model: Model = node.model!!
            if (minRange <= node.distance && isTarget(
                    model, caster, allyContain, enemyContain,
                    obsContain, casterExclude, emptyContain, wallContain, toContain, pitContain
                )
            ) {
                node.isTarget = true
            }

            val nModel: Model? = Global.mc.currentRoom?.getTopTile(model.pos + dir)

            val dis = node.distance + 1
            // The origin is exempt from passability, so the ray always takes its first step. A
            // later node that blocks is still listed and checked, and the ray ends after it.
            if ((node == originNode || isPassable(
                    node.model,
                    caster,
                    allyPass,
                    enemyPass,
                    obsPass,
                    emptyPass,
                    wallPass
                )) && dis <= maxRange && nModel != null
            ) {
                node = ModelNode(nModel, node, dis)
                var h: Height = nModel.topHeight
                // An OBS_INDEST unit on the next tile adds its modelHeight, which can push that
                // tile outside the band.
                h = h + (if (nModel.content is UnitModel && (nModel.content as UnitModel).unitType == EUnitType.OBS_INDEST
                ) (nModel.content as UnitModel).modelHeight else Height.zero())
                // heightFromOrigin compares to the origin's floor; otherwise each step is compared
                // to the previous node, so a gradual slope can carry the ray far above the origin.
                h = (if (heightFromOrigin) h - originHeight else h - model.topHeight)
                if (minHeight <= h && h <= maxHeight) {
                    list.add(node)
                    continue
                }
            }
            // A tile that fails the height test is never added, and the ray ends without checking
            // it as a target.
            break
        }

        // Clearing the flag keeps the origin from being a target unless originContain is set.
        if (!originContain) originNode.isTarget = false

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
