/*
 * Two-page device tip: after the base run it shows the first text, waits for the player to
 * continue, then shows the second text and completes.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager

class FloorTrapTipEntry : InGameTipEntry() {
    override var keyword = "FloorTrap"

    override suspend fun run() {
        super.run()
        setTitle(I18NManager.getBundle("tip_device_title"))
        setTextBundle("tip_device_text0")
        waitUntilContinue()
        setTextBundle("tip_device_text1")
        isCompleted = true
    }
}
