/*
 * Sets the item reference to Rare gear one level above the dungeon level; for example, an IntRef
 * holding 4 requests level 5 gear.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BossRewardRareGear(private val item: Ref.ObjectRef<ItemModel?>, private val dungeonLevel: Ref.IntRef) :
    () -> Unit {
    override fun invoke() {
        item.element = Global.assets.getGearForDungeonLevel(dungeonLevel.element + 1, ItemModel.EWeaponGrade.Rare)
    }
}
