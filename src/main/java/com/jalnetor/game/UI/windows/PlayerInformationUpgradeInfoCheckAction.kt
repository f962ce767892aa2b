/*
 * Runs as a no-argument callback. It flips the check box, copies the new state to both the window
 * and its ability info table, redraws the skill info and puts focus back on the box.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

class PlayerInformationUpgradeInfoCheckAction : (()->Boolean) {

    var box:ControllerCheckBox
    var window:PlayerInformationWindow

    constructor(box:ControllerCheckBox, window:PlayerInformationWindow) : super() {
        this.box = box
        this.window = window
    }

    override fun invoke(): Boolean {
        box.boxChecked = !box.boxChecked
        window.showUpgradeInfo = box.boxChecked
        window.abilityWindowInfoTable.showUpgradeInfo = box.boxChecked
        window.abilityWindowInfoTable.setSkillInfo()
        Global.ui_stage.setFocusedActor(box)
        return true
    }
}
