/*
 * Returns true unless the unit and its race exist and the race's equipment assignment returns
 * true.
 */
package com.jalnetor.game.model

internal class AssignWeapons4(
  private val unit: UnitModel?,
  private val level: Int
) : () -> Boolean {
  override fun invoke(): Boolean {
        return unit?.unitRace?.assignEquipmentsRecursively(unit, level) != true
  }
}
