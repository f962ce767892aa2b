/*
 * Grants gear for dungeonDifficulty, with the grade set by one ratio roll: Rare when
 * isInRatio(itemBonus) passes, Magic otherwise.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.ItemModel

internal class AbyssalRewardOption3(
    val itemBonus: Float,
    val dungeonDifficulty: Int
) : () -> Reward {
    /**
     * The roll happens on every invoke, so repeated calls on one instance can give different
     * grades.
     */
    override fun invoke()   = if(Randomizer.static.isInRatio(itemBonus)){
        Reward(Global.assets.getGearForDungeonLevel(dungeonDifficulty, ItemModel.EWeaponGrade.Rare))
    } else{
        Reward(Global.assets.getGearForDungeonLevel(dungeonDifficulty, ItemModel.EWeaponGrade.Magic))
    }
}
