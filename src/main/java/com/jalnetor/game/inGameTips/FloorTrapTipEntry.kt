package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager

class FloorTrapTipEntry : InGameTipEntry() {
    override var keyword = "FloorTrap"

    override suspend fun run() {
        super.run()
        title = I18NManager.getBundle("tip_device_title")
        textBundle = "tip_device_text0"
        waitUntilContinue()
        textBundle = "tip_device_text1"
        completed = true
    }
}
