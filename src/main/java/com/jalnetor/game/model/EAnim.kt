/*
 * Animation keys; UnitModel.animNames maps keys such as IDLE to animation names.
 */
package com.jalnetor.game.model

enum class EAnim {
    IDLE, WALK, ATTACK, JUMP, ATTACK_MAIN, ATTACK_OFF, ATTACK_BOW, ATTACK_SPEAR, ATTACK_GUN_MAIN, ATTACK_GUN_OFF, CAST, ITEM, HIT, GUARD, DONE, DEAD
}
