/*
 * Sets the "zap" prefix, passes "Shock" and 4 to the template's setEquipAbility, and tints the
 * item light yellow.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.graphics.Color

class ItemTemplateAddStaffMagicProperty3(
    private val item: ItemModel,
    private val template: ItemModel.ItemTemplate
) : () -> Unit {
    override fun invoke() {
        item.prefix= "zap"
        template.setEquipAbility(item, "Shock", 4)
        item.color= Color(1f,1f,.5f,1f)
    }
}
