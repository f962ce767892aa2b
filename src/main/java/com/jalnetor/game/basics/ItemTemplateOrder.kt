package com.jalnetor.game.basics

import com.jalnetor.game.model.items.ItemModel

class ItemTemplateOrder : Comparator<ItemModel.ItemTemplate> {

    // Orders by level, then weapon grade, weapon type and item type.
    override fun compare(o1: ItemModel.ItemTemplate, o2: ItemModel.ItemTemplate): Int {
        // Packs the fields in base 32, so ordinals must stay below 32. Level 2, grade 1, weapon 0
        // and type 3 give 66563.
        val k1 = ((o1.itemLevel * 32 + o1.grade.ordinal) * 32 + o1.weaponType.ordinal) * 32 + o1.itemType.ordinal
        val k2 = ((o2.itemLevel * 32 + o2.grade.ordinal) * 32 + o2.weaponType.ordinal) * 32 + o2.itemType.ordinal
        return k1.compareTo(k2)
    }
}
