/*
 * Walks the player through spending skill points. Units qualify when skillPoint is positive. After
 * them, the first unit's panel skill-up image is circled, and the new skill window's labels are
 * circled in turn only if that window has become the last window.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel

open class LevelUpTipEntry(unit: UnitModel? = null) : UnitTipEntry("LevelUp",unit) {
    override var stopBetweenModels: Boolean = false
    override fun checkUnit(unit: UnitModel?): Boolean {
        // A null unit counts as zero points, so it never qualifies.
        return (unit?.skillPoint ?: 0) > 0
    }
    override suspend fun run() {
        setTitleBundle("tip_LevelUp_title")
        setTextBundle("tip_LevelUp_text0")
        markUnits()
        waitUntilContinue()
        // Only the first unit gets the panel marker and the text1 variant; with no units or no
        // matching panel, text0 stays shown.
        units?.getOrNull(0)?.let {
            PartyPanel.panels.find { d-> d.unit == it }?.let { panel->
                panel.skillUpImage?.let { img->
                    setMarker(img, markerType = InGameTipMarker.EMarkerType.Circle)
                }
                // Controller text takes precedence over touch-only HUD text, with the plain
                // variant as fallback.
                if (ViewController.useController) setTextBundle("tip_LevelUp_text1_c") else
                if (Global.isTouchOnlyHUD()) setTextBundle("tip_LevelUp_text1_t") else
                setTextBundle("tip_LevelUp_text1")
            }
        }
        waitUntilContinue()
        // If the new skill window is not the last window by now, the tip is marked completed and
        // the label steps are skipped.
        if (Global.vc.lastWindow != Windows.newSkillWindow) {
            isCompleted = true
            return
        }
        clearMarkers()
        setMarker(Windows.newSkillWindow.levelPointLabel, markerType = InGameTipMarker.EMarkerType.Circle)
        setTextBundle("tip_LevelUp_text2")
        waitUntilContinue()
        clearMarkers()
        setTextBundle("tip_LevelUp_text3")
        // The numbers 1 to 3 label the circles across two steps; classLabel gets "3" after 1 and 2
        // are cleared.
        setMarker(Windows.newSkillWindow.statLabel, markerType = InGameTipMarker.EMarkerType.Circle, text = "1")
        setMarker(Windows.newSkillWindow.baseLabel, markerType = InGameTipMarker.EMarkerType.Circle, text = "2")
        waitUntilContinue()
        clearMarkers()
        setMarker(Windows.newSkillWindow.classLabel, markerType = InGameTipMarker.EMarkerType.Circle, text = "3")
        setTextBundle("tip_LevelUp_text4")
        isCompleted = true
    }
}
