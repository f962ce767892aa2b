/*
 * Builds the range of a line pattern: four straight rays leave the origin, one for each direction
 * ModelDir.get returns for 0 to 3, and every tile each ray reaches is appended after the origin to
 * one shared list. A ray advances one tile at a time through the room's top tiles. It stops at the
 * first missing tile, at maxRange, at a node isPassable rejects, or at a tile whose height falls
 * outside minHeight..maxHeight. Each node reached is checked with isTarget, and afterwards the
 * origin's flag is reset unless originContain is set.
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

object LineRangeComputer : TargetComputer() {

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
        // floor() must return a tile here; the !! throws when the origin has none.
        val floor: FloorModel = origin.floor()!!
        val originHeight: Height = floor.topHeight

        // Start fetching in four different directions,
        // and stop when no more space is available.
        list.add(originNode)

        for (k in 0..3) {
            val dir: ModelDir = ModelDir.get(k)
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
                // Passability is tested on the current node, not the next one, so a blocking unit
                // is itself listed and can be a target while the ray ends right after it. The
                // origin is exempt, so each ray always gets its first step.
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
                    // A unit of type OBS_INDEST adds its modelHeight to the tile's height, which
                    // can push the next tile outside the height band and end the ray there.
                    h = h + (if (nModel.content is UnitModel && (nModel.content as UnitModel).unitType == EUnitType.OBS_INDEST
                    ) (nModel.content as UnitModel).modelHeight else Height.zero())
                    // With heightFromOrigin the height is compared to the origin floor; otherwise
                    // it is compared to the previous node's top height. In that case a slope
                    // rising one per tile passes a maxHeight of 1 at every step, even when it
                    // climbs far above the origin.
                    h = (if (heightFromOrigin) h - originHeight else h - model.topHeight)
                    if (minHeight <= h && h <= maxHeight) {
                        list.add(node)
                        continue
                    }
                }
                // A node that fails the height check is never added, and its isTarget check is
                // never run.
                break
            }
        }

        // The origin is evaluated at the start of all four rays. Clearing the flag here keeps it
        // from being a target unless originContain is set.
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
