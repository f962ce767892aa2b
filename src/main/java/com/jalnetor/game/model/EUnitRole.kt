/*
 * Unit roles. isIntUser() is true only for Blaster and Supporter.
 */
package com.jalnetor.game.model

enum class EUnitRole {
    Leader,
    Striker,
    Protector,
    Assassin,
    Sniper,
    Blaster,
    Supporter,
    NoRole,
    Generalist;

    fun isIntUser(): Boolean {
        return this == Blaster || this == Supporter
    }
}
