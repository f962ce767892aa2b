/*
 * Picks random hit targets. It takes the area IgnoreTargetComputer covers with the same settings,
 * keeps only nodes marked as targets, and draws hittingTimes of them into a fresh list, which is
 * logged at debug level and returned. The result has one entry per hit rather than one per tile.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Logger
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.ModelPosition
import java.util.LinkedList

object RndTargetComputer : TargetComputer() {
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
    val details = true

    val ignoreTargetList = IgnoreTargetComputer.computeRange(caster, origin, originPos, allyPass, enemyPass, obsPass, emptyPass, wallPass, allyContain, enemyContain, obsContain, casterExclude, emptyContain, wallContain, originContain, minRange, maxRange, minHeight, maxHeight, heightFromOrigin, hittingTimes, rectangular, toContain, pitContain).filter { it.isTarget }
    val uncheckedList: MutableList<ModelNode> = LinkedList()
    if (ignoreTargetList.isNotEmpty()) {
      // Each draw reads the same unchanged list, so a node can appear more than once: with 2
      // targets and hittingTimes 3 the result has 3 entries. If no node is a target the result is
      // empty, whatever hittingTimes is.
      repeat(hittingTimes) {
        uncheckedList.add(ignoreTargetList.getRandom())
      }
    }

    if (debug && details && Gdx.app.logLevel>= Logger.DEBUG) {
      Gdx.app.debug("DEBUG", """Range List is as follows(Total ${uncheckedList.size} elements)
            |${uncheckedList.fold("", {s, it -> "$s$it\n"})}
        """.trimMargin())
    }
    return uncheckedList
  }
}
