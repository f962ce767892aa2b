/*
 * Sets the item reference to Rare gear at the level held by the IntRef, which is read when invoked
 * so later changes to it apply.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class DungeonRewardRareGear(private val item: Ref.ObjectRef<ItemModel?>, private val dungeonLevel: Ref.IntRef) :
    () -> Unit {
    override fun invoke() {
        item.element = Global.assets.getGearForDungeonLevel(dungeonLevel.element, ItemModel.EWeaponGrade.Rare)
    }
}
