/*
 * Scripted battle tutorial that walks the player through the HUD in steps. Each step sets a text,
 * places a marker, waits for the player to continue, then clears the markers. The steps cover the
 * meta-state presenter, the first party panel with the active unit, and the end-turn button,
 * before a closing text that depends on the input mode.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.inGameTips.InGameTipMarker.EMarkerType
import com.jalnetor.game.managers.ViewController

class BattleStateTipEntry : InGameTipEntry() {
    override var keyword = "Battle"
    override suspend fun run() {
        setTitleBundle("tip_Battle_title")
        setTextBundle("tip_Battle_text0")
        setMarker(Global.hud?.metaStatePresenter, markerType = EMarkerType.Circle)
        waitUntilContinue()
        clearMarkers()
        // The party panel step runs only when a first panel exists; getOrNull yields null on an
        // empty list, so the step is skipped.
        val panel = PartyPanel.panels?.getOrNull(0)
        if (panel != null) {
            setTextBundle("tip_Battle_text00")
            setMarker(panel, markerType = EMarkerType.Circle)
            val unit = playerParty?.activeUnit
            if (unit != null) setMarker(unit, 12f)
            waitUntilContinue()
            clearMarkers()
        }
        setTextBundle("tip_Battle_text1")
        setMarker(Global.hud?.endTurnButton, markerType = EMarkerType.Circle)
        waitUntilContinue()

        clearMarkers()
        // Controller mode is checked before touch-only HUD; the controller text gets the SELECT
        // key name, with empty as the fallback.
        if (ViewController.useController) setTextBundle("tip_Battle_text2", Global.assets.getKeyName(GameInput.SELECT) ?: "")
        else if (Global.isTouchOnlyHUD()) setTextBundle("tip_Battle_text2_t")
        else setTextBundle("tip_Battle_text2'")

        // Completion is set without a final wait, while the closing text is still shown.
        isCompleted = true
    }
}
