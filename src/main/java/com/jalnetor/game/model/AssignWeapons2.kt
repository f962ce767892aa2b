/*
 * Returns true unless the template in the shared ref, read when called, exists and its recursive
 * equipment assignment returns true.
 */
package com.jalnetor.game.model

import kotlin.jvm.internal.Ref

internal class AssignWeapons2(
  private val classRaceVarient: Ref.ObjectRef<UnitModel.UnitTemplate?>,
  private val unit: UnitModel,
  private val level: Int
) : () -> Boolean {
  override fun invoke(): Boolean {
        return classRaceVarient.element?.assignEquipmentsRecursively(unit, level) != true
  }
}
