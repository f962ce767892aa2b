/*
 * Runs as a no-argument callback. It flips the check box, has the window redo its stats view, puts
 * focus back on the box and always returns true.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox

class SimpleStatCheckBoxAction:(()->Boolean) {

    var box:ControllerCheckBox
    var window:PlayerInformationWindow
    constructor(box:ControllerCheckBox,window:PlayerInformationWindow) : super() {
        this.box = box
        this.window = window
    }

    override fun invoke(): Boolean {
        box.boxChecked = !box.boxChecked
        window.updateStatsWindow()
        Global.ui_stage.setFocusedActor(box)
        return true
    }
}
