/*
 * Bundles five Abyssal End skill generators into a no-argument function. Each generator is built
 * from the same shared unit reference and dungeon difficulty, and invoking the function hands all
 * five to doAmong.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class AddAbyssalEndRoomMerchants5(private val unit: Ref.ObjectRef<UnitModel?>, private val dungeonDifficulty: Int) : () -> Unit {
    override fun invoke() {
        doAmong(AbyssalEndElementalMageSkills(unit, dungeonDifficulty),
                AbyssalEndNecromancerSkills(unit, dungeonDifficulty),
                AbyssalEndBishopSkills(unit, dungeonDifficulty),
                AbyssalEndSageSkills(unit, dungeonDifficulty),
                AbyssalEndTinkererSkills(unit, dungeonDifficulty))
    }
}
