/*
 * A contract for objects bound to a unit that are told when that unit changes.
 */
package com.jalnetor.game.model

interface unitObserver {
    var unit: UnitModel
    fun onUnitChanged()
}
