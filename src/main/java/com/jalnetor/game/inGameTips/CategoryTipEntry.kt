/*
 * Unit tip keyed by a unit category. It accepts only units in that category and titles itself with
 * the category's localized name.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.UnitModel

open class CategoryTipEntry(var category: EUnitCategory, unit: UnitModel? = null) : UnitTipEntry(category.name, unit) {
    override fun checkUnit(unit: UnitModel?): Boolean {
        return unit?.isInCategory(category) == true
    }

    override fun getFirstTitle(): String {
        return bundle("new_category_type") + ": " + category.getName()
    }

    override fun getFirstText(): String {
        val text = super.getFirstText()
        // An empty parent text is replaced by the category's own description.
        return if (text == "") category.getDesc() else text
    }
}
