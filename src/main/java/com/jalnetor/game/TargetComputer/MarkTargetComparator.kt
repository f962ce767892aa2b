/*
 * Orders ModelNodes by their model's ActorView x, left to right; a missing model or a view that is
 * not an ActorView counts as 0f.
 */
package com.jalnetor.game.TargetComputer

import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.view.ActorView
import kotlin.comparisons.compareValues

class MarkTargetComparator : Comparator<ModelNode>{
  override fun compare(lhs: ModelNode, rhs: ModelNode): Int {
    return compareValues((lhs.model?.view as? ActorView)?.x?:0f, (rhs.model?.view as? ActorView)?.x?:0f)
  }
}
