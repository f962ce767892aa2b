/*
 * Tests whether an item model is a melee or ranged weapon; null gives false.
 */
package com.jalnetor.game.quest

import com.jalnetor.game.model.items.ItemModel

object MeleeOrRangedWeaponCheck : (ItemModel?) -> Boolean{
    override fun invoke(model: ItemModel?): Boolean {
        return model?.isMeleeWeapon == true || model?.isRangedWeapon == true
    }
}
