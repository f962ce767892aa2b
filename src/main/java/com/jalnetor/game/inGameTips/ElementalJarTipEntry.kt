/*
 * Runs a room tip about elemental jar units. Jars found in the room are marked on the first page.
 * Four text pages each wait for continue, and the fifth page stays shown once the tip is flagged
 * complete.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.UnitModel

class ElementalJarTipEntry: UnitTipEntry("elemental_jar") {

    override var unitFindType = EUnitFindType.FromRoom

    override var stopBetweenModels = false

    /**
     * A null unit or name gives false, because the safe-call chain yields null and null == true is
     * false.
     */
    override fun checkUnit(unit: UnitModel?): Boolean {
        return unit?.name?.equalsAmong("fire_jar", "ice_jar",
            "lightning_jar", "holy_jar", "dark_jar", "poison_jar") == true
    }

    override suspend fun run() {

        setTitleBundle("tip_elemental_jar_title")

        setTextBundle("tip_elemental_jar_text0")
        markUnits()
        waitUntilContinue()

        setTextBundle("tip_elemental_jar_text1")
        waitUntilContinue()

        setTextBundle("tip_elemental_jar_text2")
        waitUntilContinue()

        setTextBundle("tip_elemental_jar_text3")
        waitUntilContinue()

        setTextBundle("tip_elemental_jar_text4")

        isCompleted = true

    }

}
