/*
 * Grants the item a skill bonus for the spell that assets return for its level, and adds nothing
 * when none is returned.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.Global

class ItemModelAddMagicProperty38(
    private val itemLevel: Int,
    private val model: ItemModel
) : () -> Unit {
    override fun invoke() {
        val skill = Global.assets.getSpellNameForDifficultyLevel(itemLevel)
        if (skill != null) {
            model.addSkillUp(skill, itemLevel)
        }
    }
}
