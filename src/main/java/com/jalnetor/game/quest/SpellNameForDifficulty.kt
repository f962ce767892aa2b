/*
 * Looks up a spell name by difficulty, reading the shared IntRef afresh on every call.
 */
package com.jalnetor.game.quest

import com.jalnetor.game.Global

import kotlin.jvm.internal.Ref

class SpellNameForDifficulty(private val dungeonDifficulty: Ref.IntRef) : () -> String{
    override fun invoke(): String {
        return Global.assets.getSpellNameForDifficultyLevel(dungeonDifficulty.element)
    }
}
