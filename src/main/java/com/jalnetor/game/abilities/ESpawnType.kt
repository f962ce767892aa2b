/*
 * Spawn categories whose name and description come from bundle keys such as "ESpawnType.Normal"
 * and "ESpawnType.Normal_desc".
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.basics.bundle

enum class ESpawnType {
    Normal,
    ClassOnly,
    CreepOnly,
    System,
    ;

    fun getName(): String = bundle("ESpawnType.${this.name}")
    val desc: String get() = bundle("ESpawnType.${this.name}_desc")
}
