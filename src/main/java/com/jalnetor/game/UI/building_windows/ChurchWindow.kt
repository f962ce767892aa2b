/*
 * Fills a centred, wrapping label with the church's heal ratio, above the shared upgrade table.
 * Each update refreshes the label and the upgrade info from the current building. Focus starts on
 * the upgrade button, which is also enrolled for a long press of MENU_PROCEED.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.buildings.Church

/**
 * The church heals the party at the start of each town turn. The window tells how much it heals
 * at its level and offers its upgrade.
 */
class ChurchWindow : BuildingWindow(
    true,
    true,
    BaseWindow.EWindowSize.Half,
    BaseWindow.EWindowPosition.Left
) {

    val healLabel = Label("", Global.assets.uiSkin, "little_large", Global.assets.uiSkin.getColor("base_font_color")).apply {
        wrap = true
        setAlignment(Align.center)
    }

    init {
        hotKeyInfoTableY = 20f
        addNameTableCenter()
        // The fixed width gives the wrapping label its line length, and expandY lets it take the
        // height left above the upgrade table.
        table.add(healLabel).width(280f).pad(20f).expandY().row()
        table.add(upgradeTable).height(110f).pad(10f).growX()
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeTable.upgradeButton)
    }

    override fun update() {
        super.update()
        // Without a church building, the label keeps its last text.
        val church = building as? Church ?: return
        // When getHealRatio gives null, the last entry of healRatios is shown instead.
        val healRatio = (church.getHealRatio() ?: church.healRatios.last()).toString()
        healLabel.setText(bundle("church_heal_text", healRatio))
        setUpgradeInfo(church.name, church.buildingLevel.toString(), healRatio)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(upgradeTable.upgradeButton)
        firstFocuseActor = upgradeTable.upgradeButton
    }
}
