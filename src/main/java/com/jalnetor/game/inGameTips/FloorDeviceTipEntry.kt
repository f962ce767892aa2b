/*
 * Tip for one floor device type: it matches floors whose device name equals the given name, marks
 * each one, and builds its title and text from that object's localized name and description.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel

class FloorDeviceTipEntry(deviceName: String, floor: FloorModel? = null) :
        FloorTipEntry(deviceName, floor) {
    override var keyword = deviceName
    /**
     * The safe calls give null for a missing floor or device, so such floors never match.
     */
    override fun checkFloor(floor: FloorModel?) = floor?.deviceOnFloor?.name == keyword
    override fun showInfoForFloor(floor: FloorModel) {
        setMarker(floor)
    }

    override val firstTitle: String
        get() = bundle("new_floor_trap_type") + " :" + I18NManager.getObjName(checkName)
    override val firstText: String
        get() = I18NManager.getBundle("tip_floor_trap_general_text0", I18NManager.getObjName(checkName)) + " :\n\n" +
                I18NManager.getObjDesc(checkName)
}
