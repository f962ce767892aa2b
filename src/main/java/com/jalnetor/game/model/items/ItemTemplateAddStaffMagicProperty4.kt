/*
 * Sets the "molten" prefix, passes "burn" and 4 to the template's setEquipAbility, and tints the
 * item light red.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color

class ItemTemplateAddStaffMagicProperty4(
    private val item: ItemModel,
    private val template: ItemModel.ItemTemplate
) : () -> Unit {
    override fun invoke() {
        item.prefix= "molten"
        template.setEquipAbility(item, "burn", 4)
        item.color= Color(1f,.5f,.5f,1f)
    }
}
