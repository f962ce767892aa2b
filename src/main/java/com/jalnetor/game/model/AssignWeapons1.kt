/*
 * Returns true unless charInfo exists and its recursive equipment assignment returns true; a null
 * charInfo yields true.
 */
package com.jalnetor.game.model

internal class AssignWeapons1(
  private val charInfo: UnitModel.CharInfo?,
  private val unit: UnitModel,
  private val level: Int
) : () -> Boolean {
  override fun invoke(): Boolean {
        return charInfo?.assignEquipmentsRecursively(unit, level) != true
  }
}
