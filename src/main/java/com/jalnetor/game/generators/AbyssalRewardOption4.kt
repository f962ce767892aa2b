/*
 * Grants gear for dungeonDifficulty, with the grade set by one ratio roll: Magic when
 * isInRatio(itemBonus) passes, Normal otherwise.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.ItemModel

internal class AbyssalRewardOption4(
    val itemBonus: Float,
    val dungeonDifficulty: Int
) : () -> Reward {
    /**
     * The roll happens on every invoke, so one instance can give Magic on one call and Normal on
     * the next.
     */
    override fun invoke()   = if(Randomizer.static.isInRatio(itemBonus)){
        Reward(Global.assets.getGearForDungeonLevel(dungeonDifficulty, ItemModel.EWeaponGrade.Magic))
    } else{
        Reward(Global.assets.getGearForDungeonLevel(dungeonDifficulty, ItemModel.EWeaponGrade.Normal))
    }
}
