/*
 * Refuses hiring of female units: agreeHire shows a big middle-screen message for 3f, built from
 * the not_agree_hire_message bundle with the owner's unit name and the candidate's name, each
 * blank when missing, and returns false; any other unit is accepted.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.UnitModel

class JealousOfFemale : Perk() {
    override var name: String = "JealousOfFemale"
    override var perkType: EPerkType = EPerkType.Quirk
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.None

    override fun agreeHire(unit: UnitModel): Boolean {
        if (unit.sex == ESex.Female) {
            MessageManager.showBigMessage(
                I18NManager.getBundle(
                    "not_agree_hire_message",
                    (this.modelAttached as? UnitModel)?.unitName ?: "",
                    unit.unitName ?: ""
                ), 3f, MessageManager.EMessagePosition.Middle
            )


            return false
        } else return true
    }


}
