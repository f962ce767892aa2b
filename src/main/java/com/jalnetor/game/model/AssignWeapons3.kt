/*
 * Returns true unless the unit and its class exist and the class's equipment assignment returns
 * true.
 */
package com.jalnetor.game.model

internal class AssignWeapons3(
  private val unit: UnitModel?,
  private val level: Int
) : () -> Boolean {
  override fun invoke(): Boolean {
        return unit?.unitClass?.assignEquipmentsRecursively(unit, level) != true
  }
}
