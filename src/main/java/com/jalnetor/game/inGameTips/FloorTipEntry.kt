/*
 * Base tip that collects the room's floors accepted by checkFloor, marks them, and then completes
 * or skips depending on whether any were found. Floors come from the constructor or, in onInit,
 * from the room, and are then filtered again, so subclasses decide which floors belong only
 * through checkFloor. markFloors runs the marker sequence that run depends on.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.FloorModel

open class FloorTipEntry(var checkName: String, var floor: FloorModel? = null) : InGameTipEntry() {
    override var keyword = checkName
    open var stopBetweenModels = false
    var floors = floor?.let { mutableListOf(it) }
    override fun isValid() = !floors.isNullOrEmpty()
    override fun onInit(startFromThis: Boolean) {
        super.onInit(startFromThis)
        if (floors == null)
            floors = findFloors()?.toMutableList()
        // Refiltering also drops a constructor-given floor that fails checkFloor; with the base
        // checkFloor, which always returns false, every floor is dropped and isValid becomes
        // false.
        floors = floors?.filter { checkFloor(it) }?.toMutableList()
    }

    open fun checkFloor(floor: FloorModel?): Boolean = false
    fun findFloors() =
            room?.floors?.map { it.value }?.filter { it != null && checkFloor(it) }


    /**
     * Floors that fail checkFloor are ignored, and a null list is created on the first accepted
     * floor.
     */
    fun addFloor(floor: FloorModel) {
        if (checkFloor(floor))
            if (floors != null) floors?.add(floor)
            else floors = mutableListOf(floor)
    }

    open fun showInfoForFloor(floor: FloorModel) {
        setMarker(floor)
    }

    open fun clearInfoForFloor(floor: FloorModel) {}
    open val firstTitle
        get() = ""
    open val firstText
        get() = I18NManager.getBundle("tip_${keyword}_text0")

    suspend fun markFloors(): Boolean {
        floors?.let { l ->
            if (l.size > 0) {
                // When stepping through, first show all floors at once, then one at a time
                if (stopBetweenModels) {
                    l.forEach { setMarker(it) }
                    waitUntilContinue()
                    clearMarkers()
                }
                l.forEachIndexed { index, it ->
                    showInfoForFloor(it)
                    // With three floors, the first two are each followed by a wait and
                    // clearInfoForFloor, while the last stays shown with no wait.
                    if (stopBetweenModels && index < l.size - 1) {
                        waitUntilContinue()
                        clearInfoForFloor(it)
                    }
                }
                return true
            } else return false
        }
        return false
    }

    override suspend fun run() {
        setTitle(firstTitle)
        setText(firstText)
        if (markFloors()) {
            isCompleted = true
        } else
            skip()
    }
}
