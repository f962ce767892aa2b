/*
 * Opens the text box window with the quest mode introduction and two texts. In demo builds only, a
 * yellow demo-limit note is appended to the second text.
 */
package com.jalnetor.game.managers

import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle

import kotlinx.coroutines.delay

suspend fun showQuestModeIntro() {
    // Suspends for 100 ms without blocking the thread.
    delay(100)
    Windows.textBoxWindow.setAndOpenWindow(
        bundle("quest_mode_introduction"),
        arrayOf(
            bundle("quest_mode_intro1"),
            bundle("quest_mode_intro2") +
                    if (Global.productType == PROD_TYPE.DEMO) "\n\n[YELLOW]*${bundle("quest_mode_demo_limit")}[]" else "",
        )
    )
}
