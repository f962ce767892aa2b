package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.exp

/**
 * The path and hazard methods below share regionMap, which is a companion member, so every
 * AIController instance reads and writes the same region lookup.
 */
open class AIController(private val ownerParty: Party) {

    private var obsList: Array<FloorModel>? = null

    /**
     * Tiles come back ordered: the origin, then up to three side tiles, then the tiles one step
     * ahead of them. The list is capped at four before the forward step is added.
     */
    fun getNearPathTilesForHG(room: Room, allyRegion: RegionNode?, origin: FloorModel?, dir: ModelDir?): List<FloorModel>? {
        if (origin == null || dir == null)
            return null
        val originRegionId = regionMap[origin]
        val tiles = LinkedList<FloorModel>()
        val leftDir = dir.rotate90(3)
        val rightDir = dir.rotate90()
        var leftTile: FloorModel? = origin
        var rightTile: FloorModel? = origin
        if (origin.content == null || ownerParty.run { members.contains(origin.content) }) {
            tiles.add(origin)
        }
        for (i in 0..3) {
            leftTile = leftTile?.nearFloor(leftDir, room)
            rightTile=rightTile?.nearFloor(rightDir, room)
            val leftTileRegionId = regionMap.getOrNull(leftTile)
            val rightTileRegionId = regionMap.getOrNull(rightTile)
            // A failed check sets the side to null, so that side stays stopped for the rest of the
            // loop. A tile that only has a non-ally on it does not stop the side; the walk goes on
            // past it. A null allyRegion gives a height limit of 100.
            if (leftTile != null && leftTileRegionId == originRegionId && (allyRegion?.heightStep ?: 100) > leftTile.modelHeight.hStep && leftTile.isWalkable) {
                if (leftTile.content == null || ownerParty.run { members.contains(leftTile.content) }) {
                    tiles.add(leftTile)
                    if (tiles.size >= 4) break
                }
            } else leftTile = null
            if (rightTile != null && rightTileRegionId== originRegionId && (allyRegion?.heightStep ?: 100) > rightTile.modelHeight.hStep && rightTile.isWalkable) {
                if (rightTile.content == null || ownerParty.run { members.contains(rightTile.content) }) {
                    tiles.add(rightTile)
                    if (tiles.size >= 4) break
                }
            } else rightTile = null
        }
        // When only one tile was taken, the code looks up to three tiles ahead along dir instead.
        // It stops at the first missing floor but skips over occupied tiles.
        if (tiles.size == 1) {
            val centerTile = tiles[0]
            var temp: FloorModel? = centerTile
            for (i in 0..2) {
                temp = temp?.nearFloor(dir, room)
                if (temp == null) {
                    break
                } else {
                    if (temp.content == null || ownerParty.run { members.contains(temp.content) })
                        tiles.add(temp)
                }
            }
        } else if (tiles.size > 1) {
            // This loops over a copy of the list because tiles grows inside the loop.
            for (tile in tiles.toList()) {
                tile.nearFloor(dir, room)?.apply {
                    tiles.add(this)
                }
            }
        }
        return tiles
    }
    /**
     * Index 0 holds the side tiles and any tiles ahead of them; index 1 holds the tiles just
     * behind them.
     */
    fun getNearPathTiles(room: Room, allyRegion: RegionNode?, origin: FloorModel?, dir: ModelDir?): kotlin.Array<List<FloorModel>>? {
        if (origin == null || dir == null)
            return null
        val originRegionId = regionMap[origin]
        val tiles = LinkedList<FloorModel>()
        val leftDir = dir.rotate90(3)
        val rightDir = dir.rotate90()
        var leftTile: FloorModel? = origin
        var rightTile: FloorModel? = origin
        if (origin.content == null || ownerParty.run { members.contains(origin.content) }) {
            tiles.add(origin)
        }
        for (i in 0..3) {
            leftTile = leftTile?.nearFloor(leftDir, room)
            rightTile=rightTile?.nearFloor(rightDir, room)
            val leftTileRegionId = regionMap.getOrNull(leftTile)
            val rightTileRegionId = regionMap.getOrNull(rightTile)
            if (leftTile != null && leftTile.isWalkable) {
                if (leftTile.content == null || ownerParty.run { members.contains(leftTile.content) }) {
                    // A side tile is kept only if it is no lower than the origin and at most one
                    // height step above it.
                    if (abs(origin.modelHeight.hStep - leftTile.modelHeight.hStep) <= 1 && leftTile.modelHeight >= origin.modelHeight) {
                        tiles.add(leftTile)
                        if (tiles.size >= 4) break
                    }
                }
            } else leftTile = null
            if (rightTile != null && rightTile.isWalkable) {
                if (rightTile.content == null || ownerParty.run { members.contains(rightTile.content) }) {
                    if (abs(origin.modelHeight.hStep - rightTile.modelHeight.hStep) <= 1 && rightTile.modelHeight >= origin.modelHeight) {
                        tiles.add(rightTile)
                        if (tiles.size >= 4) break
                    }
                }
            } else rightTile = null
        }
        val oppositeDir = dir.opposite()
        // This is read before forward tiles are added, so it uses the side-only count.
        val shouldOppositeCheck = tiles.size <=3
        val oppositeTiles = ArrayList<FloorModel>()
        if (tiles.size > 1) {
            for (tile in tiles.toList()) {
                if (shouldOppositeCheck)
                    tile.nearFloor(dir, room)?.apply {
                        if (this.isWalkable && (this.content==null || ownerParty.isAlly(this.content)))
                            tiles.add(this)
                    }
                tile.nearFloor(oppositeDir, room)?.apply {
                    if (this.isWalkable && (this.content==null || ownerParty.isAlly(this.content)))
                        oppositeTiles.add(this)
                }
            }
        }
        return arrayOf(tiles, oppositeTiles)
    }

    /**
     * This is the logistic curve: 0 gives 0.5 and 2 gives 7.389 / 8.389 ≈ 0.881. For values above
     * about 88, the Float exp overflows to Infinity and the result is NaN.
     */
    fun expNormalize(value: Float): Float {
        val exp = exp(value)
        return exp / (1f + exp)
    }


    /**
     * The same floor can be listed more than once, and each entry counts.
     */
    fun countObs(floor: FloorModel): Int {
        return obsList?.count { it == floor } ?: 0
    }

    fun setHazard(unit: UnitModel?, floor: FloorModel?) {
        if (floor == null)
            return
        // A null unit still gets the floor recorded in obsList.
        if (unit != null)
            unit.setHazardFloor(floor)
        if (obsList == null)
            obsList = Array()
        obsList?.add(floor)
    }

    fun removeHazard(floor: FloorModel?) {
        if (floor == null)
            return
        ownerParty.members.forEach {
            if (it.getHazardFloor() == floor)
                it.setHazardFloor(null)
        }
        if (obsList == null)
            obsList = Array()
        // The count is taken before removing, because each removeValue call drops only one entry,
        // matched by identity.
        val size = countObs(floor)
        for (i in 0 until size) {
            obsList?.removeValue(floor, true)
        }
    }

    fun clearHazards() {
        ownerParty.members.forEach {
            it.setHazardFloor(null)
        }
        if (obsList == null)
            obsList = Array()
        obsList?.clear()
    }

    fun reset() {
        clearHazards()
    }

    /**
     * This walks parents from dest toward the start. It returns the first empty target node within
     * maxRange. Whether or not such a node is found, the destructible or explosive obstacle
     * nearest the start that was passed becomes the unit's hazard floor. unitToAct must not be
     * null.
     */
    suspend fun backTrackUntilInRange(dest: ModelNode?, maxRange: Int, unitToAct: UnitModel?): ModelNode? {
        if (dest == null)
            return null
        var curNode: ModelNode? = dest
        var potentialObs: FloorModel? = null
        unitToAct!!.apply {
            debugMessage(this, "Backtrack until in range")
            debugMessage(dest.model, "Initial Dest")
            while (curNode != null) {
                val tile = curNode.model as FloorModel
                val obs = tile.content
                if (obs is UnitModel && equalsAmong(obs.unitType, EUnitType.OBS_DEST, EUnitType.OBS_EXPLOSIVE)) {
                    potentialObs = tile
                }
                if (curNode.isTarget && obs == null && curNode.distance <= maxRange) {
                    potentialObs?.let {
                        setHazardFloor(it)
                    }
                    return curNode
                }
                debugMessageFast(curNode.model, "Move to parent")
                curNode = curNode.parent
            }
            potentialObs?.let {
                setHazardFloor(it)
            }
            return null
        }
    }

    /**
     * Non-walking units get startNode back unchanged. Otherwise obs ends as the non-ally unit
     * nearest the start, and the result is the node before it. It is null if that node is the
     * unit's own tile.
     */
    suspend fun backTrackUntilFirstObstacle(unitToAct: UnitModel?, startNode: ModelNode?): ModelNode? {
        if (startNode == null)
            return null
        var shortNode: ModelNode? = startNode
        var obs: ModelNode? = null
        unitToAct!!.apply {
            debugMessage(this, "Backtrack until obs")
            if (moveType != EMoveType.Walk)
                return shortNode
            var curNode: ModelNode? = shortNode
                do {
                    val tile = curNode?.model
                    if (tile?.content is UnitModel && !isAlly(tile.content))  {
                        debugMessageFast(curNode?.model, "Obs")
                        obs = curNode
                    }
                    curNode = curNode?.parent
                } while (curNode != null)
                if (obs == null)
                    return shortNode
                debugMessage(obs!!.parent?.model, "Before obs")
                this.setHazardFloor(obs!!.model as? FloorModel)
                shortNode = obs!!.parent
                if (shortNode?.model?.coord != coord) {
                    return shortNode
                }
            return null
        }
    }

   companion object {
       private var regionMap = hashMapOf<FloorModel, RegionNode>()
   }
}
