/*
 * Sets the "frost" prefix, passes "ice_bolt" and 4 to the template's setEquipAbility, and tints
 * the item light blue.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color

class ItemTemplateAddStaffMagicProperty5(
    private val item: ItemModel,
    private val template: ItemModel.ItemTemplate
) : () -> Unit {
    override fun invoke() {
        item.prefix= "frost"
        template.setEquipAbility(item, "ice_bolt", 4)
        item.color= Color(.5f,.5f,1f,1f)
    }
}
