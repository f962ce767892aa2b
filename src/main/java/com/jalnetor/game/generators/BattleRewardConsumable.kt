/*
 * Fills the shared item reference with a consumable chosen by name for the current dungeon and
 * level, built from that name's item template.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.model.items.ItemModel
import kotlin.jvm.internal.Ref

class BattleRewardConsumable(private val dungeonLevel: Int, private val item: Ref.ObjectRef<ItemModel?>) : () -> Unit {
    override fun invoke() {
        val name: String? = Global.assets.getConsumableNameForLevel(Global.mc.currentDungeon?.info, dungeonLevel)
        if(name != null) {
            // A missing template writes null over any earlier value.
            item.element = Global.assets.getItemTemplate(name)?.createItem()
        }
    }
}
