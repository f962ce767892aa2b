/*
 * Tip for one floor perk: matching floors carry a perk named checkName, and the title and text
 * come from that perk's localized name and description.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel

open class FloorPerkTipEntry(perkName: String, floor: FloorModel? = null)
    : FloorTipEntry(perkName, floor) {
    /**
     * Comparing with true turns a null result into no match.
     */
    override fun checkFloor(floor: FloorModel?) = floor?.hasPerk { it.name == checkName } == true
    override fun showInfoForFloor(floor: FloorModel) {
        super.showInfoForFloor(floor)
    }
    override val firstTitle: String
        get() = I18NManager.getPerkName(checkName)
    override val firstText: String
        get() = I18NManager.getPerkDesc(checkName)
}
