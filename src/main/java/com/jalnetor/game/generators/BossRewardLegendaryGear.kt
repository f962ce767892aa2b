/*
 * Sets the item reference to Legendary gear for the dungeon level, which is read from the IntRef
 * at invoke time rather than at construction.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BossRewardLegendaryGear(private val item: Ref.ObjectRef<ItemModel?>, private val dungeonLevel: Ref.IntRef) :
    () -> Unit {
    override fun invoke() {
        item.element = Global.assets.getGearForDungeonLevel(dungeonLevel.element, ItemModel.EWeaponGrade.Legendary)
    }
}
