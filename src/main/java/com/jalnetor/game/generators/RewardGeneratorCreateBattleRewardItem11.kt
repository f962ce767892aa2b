/*
 * Stores gear for dungeonLevel in the shared ObjectRef: Magic grade when a 1f / 3 ratio roll
 * passes, and otherwise the result of getGearForDungeonLevel without a grade.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

private class RewardGeneratorCreateBattleRewardItem11(
    val item: Ref.ObjectRef<ItemModel>,
    val dungeonLevel: Int
) : () -> Unit {
    override fun invoke(){
        item.element = if(Randomizer.static.isInRatio(1f / 3)){
            Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Magic)
        } else{
            // This call has no grade argument, so the grade comes from whatever overload or
            // default value the assets object defines.
            Global.assets.getGearForDungeonLevel(dungeonLevel)
        }
    }
}
