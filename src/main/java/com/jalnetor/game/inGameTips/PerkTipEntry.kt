/*
 * Tip about one perk: a unit qualifies when it has a perk named checkName, and the title is that
 * perk's localized name.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel

open class PerkTipEntry(perkName: String, unit: UnitModel? = null) : UnitTipEntry(perkName,unit) {
    override fun checkUnit(unit: UnitModel?): Boolean {
        // A null unit gives null here, which the elvis turns into false.
        return unit?.hasPerk { it.name == checkName } ?: false
    }
    override fun showInfoForUnit(unit: UnitModel?) {
        super.showInfoForUnit(unit)
    }
    override fun getFirstTitle(): String {
        return I18NManager.getPerkName(checkName)
    }
    override fun getFirstText(): String {
        var txt = super.getFirstText()
        // A non-empty text from the base class wins; only an empty string falls back to the
        // localized perk description.
        if (txt != "") return txt
        return I18NManager.getPerkDesc(checkName)
    }
    override suspend fun run() {
        super.run()
    }
}
