/*
 * Groups the Berserker, Defender, Assassin, BowMaster and Ranger skill-shop generators and passes
 * them to doAmong, all of them bound to a single unit reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndFighterSkillShops(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int) : () -> Unit
{
    override fun invoke()
    {
        // Each candidate gets the same reference and difficulty, so whichever of them runs writes
        // its unit into the same slot.
        doAmong(
            AbyssalEndBerserkerSkills(unit, dungeonDifficulty),
            AbyssalEndDefenderSkills(unit, dungeonDifficulty),
            AbyssalEndAssassinSkills(unit, dungeonDifficulty),
            AbyssalEndBowMasterSkills(unit, dungeonDifficulty),
            AbyssalEndRangerSkills(unit, dungeonDifficulty),
        )
    }
}
