/*
 * Creates an ElementalMage unit at the given dungeonDifficulty and makes it a skill shop for
 * ElementalMagic, leaving the unit in the reference the caller reads after invoke.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.SkillMasterModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndElementalMageSkills(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int) : () -> Unit
{
    override fun invoke()
    {
        // The unit must be stored first, because the device and icon lines reach it only through
        // this reference.
        unit.element = UnitGenerator.createUnit("ElementalMage", dungeonDifficulty)
        unit.element?.device = SkillMasterModel().apply {  schoolToShow = SchoolOfAbility.ElementalMagic }
        unit.element?.iconType = PathComputer.EIconType.SkillShop
    }
}
