/*
 * Creates a Thistle unit at the given dungeonDifficulty and makes it a skill-upgrade station with
 * the SkillUpgrade icon, leaving it in the shared reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.DungeonSkillUpgradeModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndThistleUpgrade(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int) : () -> Unit
{
    override fun invoke()
    {
        // The unit must be stored first, because the device and icon lines reach it only through
        // this reference.
        unit.element = UnitGenerator.createUnit("Thistle", dungeonDifficulty)
        unit.element?.device = DungeonSkillUpgradeModel()
        unit.element?.iconType = PathComputer.EIconType.SkillUpgrade
    }
}
