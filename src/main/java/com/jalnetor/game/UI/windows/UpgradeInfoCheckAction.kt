/*
 * Toggles the checkbox and copies its new state to both the window and the skill info table before
 * redrawing the skill info, so the redraw uses the new setting. Controller focus then stays on the
 * checkbox.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

internal class UpgradeInfoCheckAction(private val checkBox: ControllerCheckBox, private val window: CrawlPediaWindow) : () -> Boolean {
    override operator fun invoke(): Boolean {
        checkBox.boxChecked = !checkBox.boxChecked
        window.showUpgradeInfo = checkBox.boxChecked
        window.skillInfoTable.showUpgradeInfo = checkBox.boxChecked
        window.skillInfoTable.setSkillInfo()
        Global.ui_stage.setFocusedActor(checkBox)
        return true
    }
}
