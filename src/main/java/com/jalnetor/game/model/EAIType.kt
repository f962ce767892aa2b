/*
 * Declares four AI type values; no logic is attached here.
 */
package com.jalnetor.game.model

enum class EAIType {
    MELEE, RANGED, ASSIST, BOSS_HAND
}
