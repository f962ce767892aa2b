/*
 * Sets the "firey" prefix, passes "fairy_fire" and 4 to the template's setEquipAbility, and tints
 * the item light red.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color

class ItemTemplateAddStaffMagicProperty1(
    private val item: ItemModel,
    private val template: ItemModel.ItemTemplate
) : () -> Unit {
    override fun invoke() {
        item.prefix= "firey"
        template.setEquipAbility(item,  "fairy_fire", 4)
        item.color= Color(1f,.5f,.5f,1f)
    }
}
