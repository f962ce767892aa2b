/*
 * Base tip that highlights every unit accepted by checkUnit, which rejects all units unless a
 * subclass overrides it. onInit builds the units list, either from the constructor unit or by
 * searching according to unitFindType, then filters it, and isValid then reports whether anything
 * remains. run sets the title and first text and calls markUnits. markUnits hands each unit to
 * showInfoForUnit, optionally pausing between units. The tip is skipped when no units are left,
 * otherwise it is marked completed.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

open class UnitTipEntry(var checkName: String, var unit: UnitModel? = null) : InGameTipEntry() {
    /**
     * Seeded with the constructor unit when one is given, otherwise null until onInit runs.
     */
    var units: MutableList<UnitModel?>? = unit?.let { mutableListOf(unit!!) }
    open var unitFindType: EUnitFindType = EUnitFindType.Enemies
    override var keyword: String = checkName
    open var stopBetweenModels = false

    override fun onInit(startFromThis: Boolean) {
        super.onInit(startFromThis)

        // A search runs only when no unit was passed in, so a supplied unit stays the sole
        // candidate.
        if (unit == null)
            units = findUnits()?.toMutableList()

        // The constructor unit is filtered only here, so it is dropped if checkUnit rejects it.
        units = units?.filter { checkUnit(it) }?.toMutableList()
    }

    override fun isValid(): Boolean {
        return units?.isNotEmpty() ?: false
    }

    fun findUnits(): List<UnitModel?>? {

        val foundUnits = when (unitFindType) {
            EUnitFindType.Allies -> playerParty?.members?.toList()
            EUnitFindType.Enemies -> playerParty?.getEnemies()?.toList()
            EUnitFindType.AlliesAndEnemies -> {
                var list = playerParty?.members?.toList()
                val list2 = playerParty?.getEnemies()?.toList()

                // Allies come first, then enemies; if one side is null the other is used alone,
                // and if both are null the result is null.
                if (list != null && list2 != null)
                    list += list2
                else
                    list = list ?: list2

                list
            }
            EUnitFindType.FromRoom -> {
                // Floors without a unit contribute a null entry
                room?.floors?.map { it.value.content as? UnitModel }
            }
        }

        return foundUnits?.filter { checkUnit(it) }
    }

    fun addUnit(unit: UnitModel) {
        if (checkUnit(unit)) {
            units?.add(unit) ?: run {units = mutableListOf(unit)}
        }
    }

    open fun getFirstTitle() : String { return "" }

    open fun getFirstText() : String {
        return I18NManager.getBundle("tip_${keyword}_text0")
    }

    open fun showInfoForUnit(unit: UnitModel?) {
        setMarker(unit)
    }

    open fun clearInfoForUnit(unit: UnitModel?) {}

    suspend fun markUnits() : Boolean {
        val list = units

        // When stepping through units, first mark all of them at once
        if (stopBetweenModels) {
            list?.forEach {
                setMarker(it)
            }
            waitUntilContinue()
            clearMarkers()
        }

        // A null or empty list makes run skip the tip.
        if (list == null || list.size <= 0) return false

        list.forEachIndexed { index, unit ->
            showInfoForUnit(unit)

            // No wait follows the last unit, so its info stays shown; with 3 units, waits happen
            // only after index 0 and 1.
            if (stopBetweenModels && index < list.size - 1) {
                waitUntilContinue()
                clearInfoForUnit(unit)
            }
        }

        return true
    }

    override suspend fun run() {
        setTitle(getFirstTitle())
        setText(getFirstText())

        if (!markUnits()) {
            skip()
            return
        }
        isCompleted = true
    }

    open fun checkUnit(unit: UnitModel?) : Boolean {
        return false
    }

    enum class EUnitFindType {
        Allies,
        Enemies,
        AlliesAndEnemies,
        FromRoom,
    }
}
