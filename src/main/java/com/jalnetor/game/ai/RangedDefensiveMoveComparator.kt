/*
 * Orders nodes by descending top height so higher tiles sort first; every element must be a
 * ModelNode or the cast throws.
 */
package com.jalnetor.game.ai

import com.jalnetor.game.model.ModelNode
import java.util.Comparator

class RangedDefensiveMoveComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = (o2 as ModelNode).model.topHeight.h compareTo (o1 as ModelNode).model.topHeight.h
}
