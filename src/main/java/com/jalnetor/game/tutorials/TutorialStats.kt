/*
 * Walks the player onto the status page of the player information window, opening that window for
 * the party leader if it was not the last one shown, then closes all windows after a two-second
 * pause. The window's lockUIShift flag is cleared while the player must switch pages and set once
 * the status page is reached. Controller players get a hint naming the MENU_NEXT key; others get
 * markers on the stat button. The input and window hooks accept only the page-switch keys and this
 * one window.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import kotlinx.coroutines.delay

class TutorialStats : TutorialEntry() {
    override var name = "tut_stats"
    override var headEntry = true

    override fun onBeginFromThis() {
        loadStartData()
    }

    override fun onInit(startFromThis: Boolean) {
        super.onInit(startFromThis)
    }

    override suspend fun run() {
        // Closes all windows before opening, so the information window is the only one open;
        // leader is null if there is no player party.
        if (Global.vc.lastWindow != Windows.playerInformationWindow) {
            val leader = playerParty?.leader

            Windows.playerInformationWindow.lockUIShift = false
            Global.vc.closeAllWindows()
            Global.mc.selectedModel = leader
            Windows.playerInformationWindow.unit = leader
            Windows.playerInformationWindow.open()
        }


        setTitle(I18NManager.getBundle("tut_stats_title"))
        // Cleared again on both paths, because the window may already have been open with the flag
        // set.
        Windows.playerInformationWindow.lockUIShift = false
        if (ViewController.useController) {
            val nextBinding = Global.assets.getKeyName(GameInput.MENU_NEXT)
            // A missing key name is inserted as an empty string.
            addText(I18NManager.getBundle("tut_inven12_c", nextBinding ?: ""))
            waitUntil { (Windows.playerInformationWindow.uiType == PlayerInformationWindow.UIType.EStatus) }
        } else {
            addText(I18NManager.getBundle("tut_inven12"))
            val marker0 = setMarker(Windows.playerInformationWindow.statButton, TutorialManager.EMarkerPosition.Down)
            val marker1 = setMarker(Windows.playerInformationWindow.statButton, TutorialManager.EMarkerPosition.Down, type = TutorialMarker.EMarkerType.Circle)
            waitUntil { (Windows.playerInformationWindow.uiType == PlayerInformationWindow.UIType.EStatus) }
            // Markers are removed through their returned handles rather than clearMarkers.
            removeMarker(marker0)
            removeMarker(marker1)
        }
        Windows.playerInformationWindow.lockUIShift = true
        setTitle(bundle("tut_stats_title"))
        setTextBundle("tut_stats1")
        // Two seconds (2000 ms) keep the final text readable before the windows close.
        delay(2000)

        Global.vc.closeAllWindows()

        isCompleted = true
    }

    /**
     * True only while the status page is not yet shown and the input is MENU_NEXT or MENU_PREV;
     * for example, MENU_NEXT after reaching the status page gives false.
     */
    override fun onInputReceived(input: GameInput): Boolean {
        return Windows.playerInformationWindow.uiType != PlayerInformationWindow.UIType.EStatus &&
                (input == GameInput.MENU_NEXT || input == GameInput.MENU_PREV)
    }

    /**
     * True only for the player information window.
     */
    override fun onWindowOpen(window: BaseWindow): Boolean {
        return window == Windows.playerInformationWindow
    }

    /**
     * Returns false for every window.
     */
    override fun onWindowClosed(window: BaseWindow): Boolean {
        return false
    }
}
