/*
 * Picks a scroll for the dungeon level and dungeon info and stores a ScrollModel in the item
 * reference, but only when the scroll has a name with matching ability info.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel
import kotlin.jvm.internal.Ref

class BattleRewardScroll(private val dungeonLevel: Int, private val dungeonInfo: Dungeon.DungeonInfo, private val item: Ref.ObjectRef<ItemModel?>) :
    () -> Unit {
    override fun invoke() {
        val info = Global.assets.getScrollInfoForDifficultyLevel(dungeonLevel, dungeonInfo)
        if (info?.name == null || Global.assets.getAbilityInfo(info.name) == null) return
        item.element = ScrollModel(info.name)
    }
}
