/*
 * Writes one comma-separated line per item template. The columns are the internal name, the name
 * from I18NManager, the types, grade and level, a constant zero, then the equip-stat values under
 * "Dam", "Acc" and "Crit".
 */
package com.jalnetor.game.basics

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.ItemModel

object ItemCsvRow : (ItemModel.ItemTemplate) -> CharSequence {

    override fun invoke(template: ItemModel.ItemTemplate): CharSequence {
        // A null name, a null translated name, or a missing equip map or key becomes an empty
        // field or 0, so each row keeps ten columns.
        val row = listOf(
            template.name ?: "",
            I18NManager.getObjName(template.name) ?: "",
            template.itemType,
            template.weaponType,
            template.grade,
            template.itemLevel,
            0,
            template.equipStat?.get("Dam") ?: 0,
            template.equipStat?.get("Acc") ?: 0,
            template.equipStat?.get("Crit") ?: 0,
        )

        return row.joinToString(",")
    }
}
