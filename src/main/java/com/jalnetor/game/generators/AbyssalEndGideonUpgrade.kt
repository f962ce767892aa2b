/*
 * Creates a Gideon unit at the given dungeonDifficulty and makes it an item-upgrade station with
 * the WeaponUpgrade icon, leaving it in the shared reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.DungeonItemUpgradeModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndGideonUpgrade(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int) : () -> Unit
{
    override fun invoke()
    {
        // The unit must be stored first, because the device and icon lines reach it only through
        // this reference.
        unit.element = UnitGenerator.createUnit("Gideon", dungeonDifficulty)
        unit.element?.device = DungeonItemUpgradeModel()
        unit.element?.iconType = PathComputer.EIconType.WeaponUpgrade
    }
}
