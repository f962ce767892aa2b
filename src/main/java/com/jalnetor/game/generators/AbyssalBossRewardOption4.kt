/*
 * Grants Legendary-grade gear from Global.assets for the dungeonDifficulty given at construction,
 * which every invoke reuses.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.ItemModel

internal class AbyssalBossRewardOption4(val dungeonDifficulty: Int) : () -> Reward {
    override fun invoke()   = Reward(Global.assets.getGearForDungeonLevel(dungeonDifficulty, ItemModel.EWeaponGrade.Legendary))
}
