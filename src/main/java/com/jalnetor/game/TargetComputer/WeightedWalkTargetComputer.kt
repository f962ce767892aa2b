/*
 * Cheapest-path search from an origin that keeps one node per coordinate and returns them all
 * sorted by accumulated weight. The step cost is the caster's floorWeight for a UnitModel caster
 * and 1 otherwise. The queue is re-sorted after each improvement, so the lowest-weight node is
 * expanded next. New tiles are admitted only within maxRange steps and the height window from the
 * tile that first reaches them, and isPassableForWeightedWalk decides which tiles pass the search
 * on.
 */
package com.jalnetor.game.TargetComputer

import com.jalnetor.game.Global
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

object WeightedWalkTargetComputer : TargetComputer() {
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
    val list = HashMap<Coord, ModelNode>()
    val uncheckedList = LinkedList<ModelNode>()
    uncheckedList.add(ModelNode(origin))
    if(minRange <= uncheckedList[0].distance && originContain) {
      uncheckedList[0].isTarget = true
    }

    list.put(origin.coord, uncheckedList[0])

    while(!uncheckedList.isEmpty()){
      val node = uncheckedList.pollFirst()!!
      val model = node.model

      if(minRange <= node.distance && isTarget(node.model, caster, allyContain,
                          enemyContain, obsContain, casterExclude, emptyContain, wallContain, toContain,
                          pitContain)){
        node.isTarget = true
      }
      // The origin is always expanded. Other tiles are expanded only if isPassableForWeightedWalk allows it.
      if(node.model == origin || isPassableForWeightedWalk(node.model, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass)) {
        for (i in 0..3) {
          val coord = model.coord + ModelDir[i]
          val tile = Global.mc.currentRoom?.get(coord)
          val distance = node.distance + 1
          if (tile != null) {
            // A node is created only when a coordinate is first reached; later reaches only try to
            // lower its weight.
            var nodeToTest = list[coord]
            if(nodeToTest == null) {
              if(distance <= maxRange) {
                nodeToTest = ModelNode(tile)
                // Starts at Float.MAX_VALUE, so the relaxation below always succeeds for a freshly
                // created node and sets its parent.
                nodeToTest.weight = Float.MAX_VALUE
                val heightDiff = tile.topHeight - model.topHeight
                if (minHeight <= heightDiff && heightDiff <= maxHeight) {
                  list[coord] = nodeToTest
                  uncheckedList.add(nodeToTest)
                }
              }
            }
            if(nodeToTest != null) {
              // Example: with a cost of 1 per floor, a tile two steps out gets the origin's weight
              // plus 2, and a cheaper detour replaces parent, weight and distance together.
              val newWeight = node.weight + ((caster as? UnitModel)?.floorWeight(nodeToTest.model) ?: 1f)
              if (newWeight < nodeToTest.weight) {
                nodeToTest.parent = node
                nodeToTest.weight = newWeight
                // distance follows the cheaper path as well
                nodeToTest.distance = distance
                uncheckedList.sortBy { it.weight }
              }
            }
          }
        }
      }
    }
    // Every reached node is returned, targets or not, ordered from cheapest to most expensive.
    val l = mutableListOf<ModelNode>()
    list.forEach{
      l.add(it.value)
    }
    if (l.size>1) {
      l.sortBy { it.weight }
    }
    return l
  }

  /**
   * Passability for the weighted search. Unwalkable floors block, an empty tile uses emptyPass,
   * indestructible units use wallPass, and destructible, explosive and device units use obsPass.
   * Other units pass when the caster is null; for a UnitModel caster, non-enemies use allyPass and
   * enemies use enemyPass, and any other caster blocks.
   */
  fun isPassableForWeightedWalk(tile: Model, caster: Model?, allyPass: Boolean, enemyPass: Boolean, obsPass: Boolean, emptyPass: Boolean, wallPass: Boolean): Boolean {
    if(tile is FloorModel && !tile.isWalkable()) {
      return false
    }
    val unitModel = tile.content as UnitModel?
    if(unitModel == null){
      return emptyPass
    }
    var type = unitModel.unitType
    when(type){
      EUnitType.OBS_INDEST -> return wallPass
      EUnitType.OBS_DEST, EUnitType.OBS_EXPLOSIVE, EUnitType.DEVICE -> return obsPass
      else -> {
        caster ?: return true
        if(caster is UnitModel) {
          return (allyPass && !caster.isEnemy(unitModel) || enemyPass && caster.isEnemy(unitModel))
        }
        return false
      }
    }
  }
}
