/*
 * Breadth-first flood from an origin tile across the room's top tiles in the four grid directions,
 * returning every reached node in visiting order. A node is flagged as a target when it is far
 * enough out and isTarget accepts it, while isPassable decides whether the flood continues through
 * it; the origin always spreads. maxRange and the height window between neighbouring tiles bound
 * which tiles are reached at all.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Logger
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import java.util.LinkedList
import java.util.TreeSet

object WalkTargetComputer : TargetComputer() {
  override fun computeRange(caster: Model?, origin: Model, originPos: ModelPosition?, allyPass: Boolean,
                     enemyPass: Boolean, obsPass: Boolean, emptyPass: Boolean, wallPass: Boolean, allyContain: Boolean,
                     enemyContain: Boolean, obsContain: Boolean, casterExclude: Boolean, emptyContain: Boolean,
                     wallContain: Boolean, originContain: Boolean, minRange: Int, maxRange: Int,
                     minHeight: Height, maxHeight: Height,
                     heightFromOrigin: Boolean, hittingTimes : Int, rectangular: Boolean, toContain: String?,
                     pitContain: Boolean): MutableList<ModelNode> {
    val list = mutableListOf<ModelNode>()
    // Visited set keyed by x*1000+y; tile (12,5), for example, gives 12005. A tile is queued at
    // most once, at its first and therefore smallest step count.
    val hashes = TreeSet<Int>()
    val uncheckedList = LinkedList<ModelNode>()
    uncheckedList.add(ModelNode(origin))
    if (debug && Gdx.app.logLevel>= Logger.DEBUG) {
      Gdx.app.debug("DEBUG", "Origin $origin")
    }
    if (minRange <= uncheckedList[0].distance && originContain) {
      uncheckedList[0].isTarget = true
    }
    hashes.add(uncheckedList[0].model.pos.xx*1000+uncheckedList[0].model.pos.yy)

    while(!uncheckedList.isEmpty()){
      val node = uncheckedList.pollFirst()!!
      if (debug && Gdx.app.logLevel>= Logger.DEBUG) {
        Gdx.app.debug("DEBUG", "Check ${node.model}")
      }
      val model = node.model
      list.add(node)
      if(minRange <= node.distance && isTarget(node.model, caster, allyContain,
                          enemyContain, obsContain, casterExclude, emptyContain, wallContain, toContain,
                           pitContain)){
        node.isTarget = true
      }
      // Impassable tiles are still listed and may be targets, but nothing beyond them is reached
      // through them.
      if(node.model != origin && !isPassable(node.model, caster, allyPass, enemyPass, obsPass, emptyPass, wallPass))
        continue
      for(i in 0..3) {
        val tile = Global.mc.currentRoom?.getTopTile(model.pos + ModelDir[i])
        // With rectangular set, distance is measured by lenInf from the origin instead of by
        // counting steps.
        val distance = if(rectangular){
          tile?.pos?.let { origin.pos.lenInf(it) } ?: 0
        }
        else{
          node.distance+1
        }
        // Example without rectangular: with maxRange 2 the origin has distance 0, its neighbours 1
        // and theirs 2, and nothing at 3 is queued.
        if(distance <= maxRange && tile != null){
          // Height is compared between neighbours, not against the origin: climbing from a top of
          // 1 to a top of 3 gives 2, which needs a maxHeight of at least 2.
          val heightDiff = tile.topHeight-model.topHeight
          val o2hash = tile.pos.xx*1000+tile.pos.yy
          if (minHeight <= heightDiff &&
              heightDiff <= maxHeight && !hashes.contains(o2hash)) {
            hashes.add(tile.pos.xx*1000+tile.pos.yy)
            uncheckedList.add(ModelNode(tile, node, distance))
          }
        }
      }
    }
    if (debug && Gdx.app.logLevel>= Logger.DEBUG) {
      Gdx.app.debug("DEBUG", """Range List is as follows(Total ${list.size} elements)
            |${list.fold("", {s, it -> "$s$it\n"})}
        """.trimMargin())
    }
    return list
  }
}
