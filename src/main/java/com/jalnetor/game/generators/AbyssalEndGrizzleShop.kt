/*
 * Creates a Grizzle unit and makes it an item shop built from the dungeon's info and difficulty,
 * marked with the Shop icon and left in the shared reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.ItemShopModel
import kotlin.jvm.internal.Ref

internal class AbyssalEndGrizzleShop(val unit : Ref.ObjectRef<UnitModel?>, val dungeonDifficulty: Int, val dungeonInfo : Dungeon.DungeonInfo) : () -> Unit
{
    override fun invoke()
    {
        unit.element = UnitGenerator.createUnit("Grizzle", dungeonDifficulty)
        // The same dungeonDifficulty goes both to the unit and to its ItemShopModel, along with
        // dungeonInfo.
        unit.element?.device = ItemShopModel(dungeonInfo, dungeonDifficulty)
        unit.element?.iconType = PathComputer.EIconType.Shop
    }
}
