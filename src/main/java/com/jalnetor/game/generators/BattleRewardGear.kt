/*
 * Rolls a gear battle reward whose grade odds depend on the enemy party type, and writes the
 * result into the shared item reference.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardGear(private val enemyParty: Party, private val item: Ref.ObjectRef<ItemModel?>, private val dungeonLevel: Int) : () -> Unit {
    override fun invoke() {
        // Hostile parties try the Rare check at 0.05 first, and the Magic check at 0.33333334 runs
        // only when that fails; if isInRatio succeeds with the given probability, Magic lands
        // about 0.95 × 1/3 ≈ 31.7% of the time.
        item.element = if (enemyParty.partyType == Party.EPartyType.Hostile) {
            if(Randomizer.static.isInRatio(0.05f))
                Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Rare)
            else if(Randomizer.static.isInRatio(0.33333334f))
                Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Magic)
            else Global.assets.getGearForDungeonLevel(dungeonLevel)
        }
        else
            if(Randomizer.static.isInRatio(0.33333334f))
                Global.assets.getGearForDungeonLevel(dungeonLevel, ItemModel.EWeaponGrade.Magic)
            else Global.assets.getGearForDungeonLevel(dungeonLevel)
    }
}
