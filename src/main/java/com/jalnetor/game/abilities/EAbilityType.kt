/*
 * Lists the ability categories; only melee and ranged kinds count as aggressive, and each display
 * name is read from a bundle key built from the constant name.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.managers.I18NManager

enum class EAbilityType {
    Melee,
    Ranged,
    RangedThrow,
    Move,
    Displace,
    Push,
    Healing,
    Buff,
    Nerf,
    Instantiate,
    EnvChange,
    Pushable,
    Summon,
    Persuade,
    UseItem,
    Etc,
    NONE,
    ;

    /**
     * True only for Melee, Ranged and RangedThrow; every other kind, NONE included, is false.
     */
    val isAgressiveSkill: Boolean
        get() {
            return when (this) {
                Melee -> true
                Ranged -> true
                RangedThrow -> true
                else -> false
            }
        }

    /**
     * For example, Push looks up "EAbilityType_Push".
     */
    fun getName(): String = I18NManager.getBundle("EAbilityType_${name}")
}
