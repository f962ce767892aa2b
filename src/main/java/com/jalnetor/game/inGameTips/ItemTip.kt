/*
 * Floor tip matched when the floor's item name equals checkName; it marks that floor with offset
 * 25, uses the object name as title and falls back to the object description when the inherited
 * text is empty.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel

open class ItemTip(itemName: String, floorModel: FloorModel?) : FloorTipEntry(itemName, floorModel) {
	override fun checkFloor(floor: FloorModel?): Boolean {
		return floor?.itemModel?.name == checkName
	}
	override var keyword = itemName

	override fun showInfoForFloor(floor: FloorModel) {
		setMarker(floor, 25f)
	}

	override val firstTitle get() = I18NManager.getObjName(checkName)

	override val firstText : String get() {
		val text = super.firstText
		if (text != "")
			return text
		else
			return I18NManager.getObjDesc(checkName)
	}
}
