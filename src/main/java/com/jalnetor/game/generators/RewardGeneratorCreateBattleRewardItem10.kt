/*
 * Looks up a consumable name from the current dungeon's info and dungeonLevel, then stores a new
 * item built from that template in the shared ref.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

private class RewardGeneratorCreateBattleRewardItem10(
    val dungeonLevel: Int,
    val item: Ref.ObjectRef<ItemModel>
) : () -> Unit? {
    // Leaves the item untouched when no consumable fits the level
    override fun invoke(): Unit? = Global.assets.getConsumableNameForLevel(
            Global.mc.currentDungeon?.info,
            dungeonLevel
        )?.let {
            // A null template sets element to null and clears any earlier item; invoke returns
            // null only when no name was found, and a null currentDungeon passes null info to the
            // lookup.
            item.element = Global.assets.getItemTemplate(
                it
            )?.createItem()
        }
}
