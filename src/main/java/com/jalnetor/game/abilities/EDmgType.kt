/*
 * Lists the damage types with localized full and short names; fixed groups decide whether a type
 * is physical or magical, so Abs and None are neither.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager

enum class EDmgType(v: Int) {
    Abs(0),
    PhysicalMelee(1),
    PhysicalRanged(2),
    Fire(3),
    Ice(4),
    Lightning(5),
    Blight(6),
    Holy(7),
    Dark(8),
    None(9),
    Force(10),
    ;
    val isPhysical get() = this == PhysicalMelee || this == PhysicalRanged
    fun getName(): String = I18NManager.getBundle("EDmgType_${name}")
    /**
     * Adds a "_short" suffix to the same key, e.g. "EDmgType_Fire_short".
     */
    val shortName: String get() = I18NManager.getBundle("EDmgType_${name}_short")
    /**
     * True for the seven listed types, Force included.
     */
    val isMagical get() = this.equalsAmong(Fire, Ice, Lightning, Blight, Holy, Dark, Force)
}
