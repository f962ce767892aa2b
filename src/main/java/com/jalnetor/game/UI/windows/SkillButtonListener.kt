/*
 * Drives the hover tooltip and the press response of a skill slot button in
 * PlayerInformationWindow. Hovering fills a tooltip on targetButton from applyButton's content,
 * but only when equalsAmong accepts the HUD type as Desktop or Handheld. Pressing a button that
 * holds an ability releases the tooltip, then shows the ability in the window's own info pane or
 * in a separate window. The window's uiType and the HUD type decide which.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

class SkillButtonListener(private val applyButton: SkillInfoButton, private val targetButton: SkillInfoButton, private val window: PlayerInformationWindow): ClickListener() {

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Calling super keeps ClickListener's over state in step before the tooltip is built.
        super.enter(event, x, y, pointer, fromActor)
        if (Settings.setting?.hudType.equalsAmong(EHUDType.Desktop, EHUDType.Handheld)) {
            // The checks run in the order ability, skillInfo, statType, and only the first
            // non-null one shapes the tooltip. With none set, nothing is shown.
            if (applyButton.ability != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    applyButton.ability!!.getNameToShow(),
                    applyButton.ability!!.info.slotType.getName() + " " + applyButton.ability!!.info.getWeaponTypeNeed(),
                    applyButton.ability!!.getDescAndDmgDesc(Global.mc.selectedModel),
                    200f
                )
            } else if (applyButton.skillInfo != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    I18NManager.getAbName(applyButton.skillInfo!!.name),
                    applyButton.skillInfo!!.slotType.getName(),
                    applyButton.skillInfo!!.getDesc(),
                    200f
                )
            } else if (applyButton.statType != null) {
                TooltipManager.setTooltip(
                    targetButton,
                    I18NManager.getBundle("increase_stat", applyButton.statType!!.getName()),
                    "",
                    applyButton.statType!!.getInfo(),
                    200f
                )
            }
        }
    }

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        super.touchDown(event, x, y, pointer, button)
        // In Global.infoMode, the press is consumed without opening anything.
        if (Global.infoMode) {
            return true
        }
        // The tooltip is released first so it does not linger over the pane or window that the
        // press brings up.
        TooltipManager.releaseTooltip()
        if (applyButton.ability != null) {
            if (window.uiType == PlayerInformationWindow.UIType.EAbility) {
                window.abilityWindowInfoTable.setInitialInfo(applyButton.ability, null, null, targetButton.icon, false, window.showUpgradeInfo, false, null, true)
                // Scrolls the info pane back to its top-left corner. updateVisualScroll makes the
                // jump immediate instead of animated.
                window.abilityWindowInfoPane.scrollPercentX = 0f
                window.abilityWindowInfoPane.scrollPercentY = 0f
                window.abilityWindowInfoPane.updateVisualScroll()
            } else {
                if (Settings.setting?.hudType.equalsAmong(EHUDType.Desktop, EHUDType.Handheld)) {
                    Windows.skillInfoWindow.owner = window.unit
                    Windows.skillInfoWindow.setAndOpen(applyButton.ability, null, false, false, false, false, window.unit)
                } else {
                    Windows.tooltipWindow.open(applyButton.ability, window.unit)
                }
            }
            return true
        }
        // Only presses on ability buttons are claimed. For skillInfo or statType buttons, false
        // means this listener receives no touchUp or drag for the press.
        return false
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        super.exit(event, x, y, pointer, toActor)
        TooltipManager.releaseTooltip()
    }
}
