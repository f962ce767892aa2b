/*
 * Flips the checkbox and copies its new state to the window unit's hideArmor, then calls matchView
 * on the unit. With no unit, only the box changes. Focus returns to the box.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

internal class HideArmorCheckBoxAction(private val checkBox: ControllerCheckBox, private val window: PlayerInformationWindow): () -> Boolean {

    override fun invoke(): Boolean {
        checkBox.boxChecked = !checkBox.boxChecked
        window.unit?.hideArmor = checkBox.boxChecked
        window.unit?.matchView()
        Global.ui_stage.setFocusedActor(checkBox)
        return true
    }
}
