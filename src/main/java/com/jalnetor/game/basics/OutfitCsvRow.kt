/*
 * Turns an outfit into a CSV row of name, localized name and type, then one column per
 * constructor-given body part, empty where absent.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel

internal class OutfitCsvRow(private val partEnums: Array<UnitInventory.BODY_PARTS>) : (UnitModel.UnitTemplate.Outfit) -> CharSequence {
    override operator fun invoke(item: UnitModel.UnitTemplate.Outfit): CharSequence =
        item.name + "," + I18NManager.getObjName(item.name) + "," + item.type.name + "," + partEnums.joinToString(separator = ",") { p -> item.parts?.getOrNull(p.name) ?: "" }
}
