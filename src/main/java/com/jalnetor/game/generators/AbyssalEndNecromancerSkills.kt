/*
 * Creates a Necromancer unit at the given dungeonDifficulty and makes it a skill shop for
 * DarkMagic, leaving the unit in the reference the caller reads after invoke.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.SkillMasterModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndNecromancerSkills(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int) : () -> Unit
{
    override fun invoke()
    {
        // This overwrites whatever the reference held, and the two safe calls below skip their
        // setup if createUnit returns null.
        unit.element = UnitGenerator.createUnit("Necromancer", dungeonDifficulty)
        unit.element?.device = SkillMasterModel().apply {  schoolToShow = SchoolOfAbility.DarkMagic }
        unit.element?.iconType = PathComputer.EIconType.SkillShop
    }
}
