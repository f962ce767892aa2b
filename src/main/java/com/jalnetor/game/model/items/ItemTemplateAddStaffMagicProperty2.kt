/*
 * Sets the "chilling" prefix, passes "frost_claw" and 2 to the template's setEquipAbility, and
 * tints the item light blue.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color

class ItemTemplateAddStaffMagicProperty2(
    private val item: ItemModel,
    private val template: ItemModel.ItemTemplate
) : () -> Unit {
    override fun invoke() {
        item.prefix= "chilling"
        template.setEquipAbility(item, "frost_claw", 2)
        item.color= Color(.5f,.5f,1f,1f)
    }
}
