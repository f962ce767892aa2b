package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.UnitModel

open class LevelUpTipEntry(unit: UnitModel? = null) : UnitTipEntry("LevelUp",unit) {
    override var stopBetweenModels: Boolean = false
    override fun checkUnit(unit: UnitModel?): Boolean {
        return (unit?.skillPoint ?: 0) > 0
    }
    override suspend fun run() {
        titleBundle = "tip_LevelUp_title"
        textBundle = "tip_LevelUp_text0"
        markUnits()
        waitUntilContinue()
        units?.getOrNull(0)?.let {
            PartyPanel.panels.find { d-> d.unit == it }?.let { panel->
                panel.skillUpImage?.let { img->
                    setMarker(img, type = InGameTipMarker.EMarkerType.Circle)
                }
                if (ViewController.useController) textBundle = "tip_LevelUp_text1_c" else
                if (Global.isTouchOnlyHUD) textBundle = "tip_LevelUp_text1_t" else
                textBundle = "tip_LevelUp_text1"
            }
        }
        waitUntilContinue()
        if (Global.vc.lastWindow != Windows.newSkillWindow) {
            completed = true
            return
        }
        clearMarkers()
        setMarker(Windows.newSkillWindow.levelPointLabel, type = InGameTipMarker.EMarkerType.Circle)
        textBundle = "tip_LevelUp_text2"
        waitUntilContinue()
        clearMarkers()
        textBundle = "tip_LevelUp_text3"
        setMarker(Windows.newSkillWindow.statLabel, type = InGameTipMarker.EMarkerType.Circle, text = "1")
        setMarker(Windows.newSkillWindow.baseLabel, type = InGameTipMarker.EMarkerType.Circle, text = "2")
        waitUntilContinue()
        clearMarkers()
        setMarker(Windows.newSkillWindow.classLabel, type = InGameTipMarker.EMarkerType.Circle, text = "3")
        textBundle = "tip_LevelUp_text4"
        completed = true
    }
}
