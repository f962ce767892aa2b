/*
 * A stat that drives other stats through the expressions listed for its type in
 * MathEval.statExpressions. addChild links each target stat as a child. setChildrenMod evaluates
 * each expression on this stat's value and pushes the result to the targets as a mod. changed
 * keeps the unit's current HP whenever a target is HP or MAXHP.
 */
package com.jalnetor.game.stats

import com.jalnetor.game.managers.MathEval
import com.jalnetor.game.model.UnitModel

class BaseStat(stat: EStat, owner: UnitModel) : Stat(stat, owner) {
  override fun changed(init: Boolean, log: Boolean) {
    val stats = MathEval.statExpressions[statType]

    if (stats != null) {
      var hp = 0
      stats.forEach {
        it.stat?.forEach {
          // Keep the current HP when a stat that feeds HP is recalculated
          if (it == EStat.HP || it == EStat.MAXHP) {
            // HP is saved before super.changed recomputes it and restored afterwards. The early
            // return keeps super.changed from running a second time.
            hp = owner?.get(EStat.HP) ?: 0

            super.changed(init, log)

            owner?.setHP(hp)

            return
          }
        }
      }
    }

    super.changed(init, log)
  }

  override fun addChild() {
    val stats = MathEval.statExpressions[statType]

    if (stats != null) {
      stats.forEach {
        it.stat?.forEach {
          addChild(owner?.getStat(it))
        }
      }
    }
  }

  override fun setChildrenMod() {
    val stats = MathEval.statExpressions[statType]

    if (stats != null) {
      stats.forEach { expression ->
        var value = expression.eval(value = value(), argMap = null).toInt()

        expression.stat?.forEach {
          var stat = owner?.getStat(it)

          if (stat != null)
            setChildMod(stat, value, value, expression.modType)
        }
      }
    }
  }
}
