/*
 * Builds a final boss Reward that holds Legendary gear for the given dungeon difficulty, looked up
 * with a fresh assets call on every invoke.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Reward
import com.jalnetor.game.model.items.ItemModel

class FinalBossRewardOption1(private val dungeonDifficulty: Int
) :
    () -> Reward {
    override fun invoke(): Reward {
        return Reward(
            Global.assets.getGearForDungeonLevel(
                dungeonDifficulty,
                ItemModel.EWeaponGrade.Legendary
            )
        )
    }

}
