/*
 * Places gear for dungeonLevel in the shared ObjectRef instead of returning it, so the caller must
 * read item.element after invoke.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

private class RewardGeneratorCreateBattleRewardItem1(
    val item: Ref.ObjectRef<ItemModel>,
    val dungeonLevel: Int
) : () -> Unit {
    override fun invoke(){
        // Passes 1f / 3 to isInRatio, giving Legendary on success and Rare otherwise; any earlier
        // element is always overwritten.
        item.element = if(Randomizer.static.isInRatio(1f / 3)){
            Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Legendary)
        } else{
            Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Rare)
        }
    }
}
