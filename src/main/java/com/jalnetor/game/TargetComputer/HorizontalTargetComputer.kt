/*
 * Computes a sideways sweep centered on the origin. The direction from caster to origin is turned
 * 90 degrees, and tiles are collected at offsets 1 to maxRange on both sides of the origin's
 * floor. Each collected tile becomes a parentless ModelNode whose distance is its offset. It is
 * flagged as a target only when isTarget, minRange and the height band all agree. Unlike the cross
 * search, a missing or out-of-band tile does not end the sweep, and the list holds every tile
 * found.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.times

object HorizontalTargetComputer : TargetComputer(){
    /**
     * Widely horizontal search.
     * Searches sideways from the origin, perpendicular to the direction from caster to origin.
     */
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
        pitContain: Boolean
    ): MutableList<ModelNode> {
        val rangeList: MutableList<ModelNode> = mutableListOf()
        // Without a caster there is no facing direction, so the result is empty.
        if(caster!=null) {
            val originNode = ModelNode(origin.floor()!!)
            if (debug) Gdx.app.debug("DEBUG", "Origin $origin")
            // An impassable origin also yields an empty list.
            if (isPassable(origin, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass)) {
                rangeList.add(originNode)
                // With the caster directly behind the origin, this gives a row across the line of
                // attack of up to 2 * maxRange + 1 tiles, including the origin.
                val clockDir = caster.pos.directionTo(origin.pos).rotate90(1)
                val antiClockDir = clockDir.opposite()
                val originModel = originNode.model!!

                // Unlike the side tiles, the origin is not held to the height band. With
                // originContain false it stays in the list but is not flagged.
                if (originContain && minRange <= originNode.distance && isTarget(
                        originModel,
                        caster,
                        allyContain,
                        enemyContain,
                        obsContain,
                        casterExclude,
                        emptyContain,
                        wallContain,
                        toContain,
                        pitContain
                    )) originNode.isTarget = true

                // For each offset the antiClockDir side comes before the clockDir side, so entries
                // come out ordered by offset without a sort.
                for (i in 1..maxRange) {
                    Global.mc.currentRoom?.get(originModel.coord + (i * antiClockDir.toCoord()))?.let {
                        val rNode = ModelNode(it, null, i)
                        // Height is measured from the origin floor's top with no obstacle
                        // adjustment. A side tile 2 above the origin is a target only if maxHeight
                        // is at least 2.
                        val h = it.topHeight - originModel.topHeight
                        if (minRange <= i && isTarget(
                                it,
                                caster,
                                allyContain,
                                enemyContain,
                                obsContain,
                                casterExclude,
                                emptyContain,
                                wallContain,
                                toContain,
                                pitContain
                            ) && minHeight <= h && h <= maxHeight) rNode.isTarget = true
                            rangeList.add(rNode)

                    }
                    Global.mc.currentRoom?.get(originModel.coord + (i * clockDir.toCoord()))?.let {
                        val rNode = ModelNode(it, null, i)
                        val h = it.topHeight - originModel.topHeight
                        if (minRange <= i && isTarget(
                                it,
                                caster,
                                allyContain,
                                enemyContain,
                                obsContain,
                                casterExclude,
                                emptyContain,
                                wallContain,
                                toContain,
                                pitContain
                            ) && minHeight <= h && h <= maxHeight) rNode.isTarget = true
                        rangeList.add(rNode)
                    }
                }
            }
        }
        return rangeList
    }
}
