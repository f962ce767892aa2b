/*
 * Shows a class in PlayerInformationWindow's class info table when its button fires. It then
 * rebuilds the window's focusable actors and moves focus back to the button.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.model.UnitModel

internal class ClassInfoButtonAction(private val classButton: ClassInfoButton, private val window: PlayerInformationWindow): () -> Boolean {

    override fun invoke(): Boolean {
        var canUpgrade = true
        // Upgrading is allowed by default. Only UnitClass templates need an unlock check, and a
        // null mpm counts as locked.
        if (Global.assets.getUnitTemplate(classButton.classUnit?.className) is UnitModel.UnitClass) {
            canUpgrade = Global.mpm?.isClassUnlocked(classButton.classUnit?.className) ?: false
        }
        window.classInfoTable.setInfo(classButton.classUnit, canUpgrade)
        window.addFocusableActors()
        Global.ui_stage.setFocusedActor(classButton)
        return true
    }
}
