/*
 * Declares four summon kinds, starting with NotSummon; no logic is attached.
 */
package com.jalnetor.game.model

enum class ESummonType {
    NotSummon, Summon, Familiar, Revived
}
