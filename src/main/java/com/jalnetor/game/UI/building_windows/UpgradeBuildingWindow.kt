/*
 * A small centered window that closes automatically or by hotkey and shows an upgrade table below
 * a centered name header titled from the "upgrade_building" bundle. Assigning upgradeTable swaps
 * what the lower table shows and binds the long-press proceed hotkey to that table's upgrade
 * button.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.UpgradeBuildingTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager

class UpgradeBuildingWindow: BaseWindow(autoClose = true, hotKeyToClose = true
    , EWindowSize.Small, EWindowPosition.Center) {

    var upgradeTable: UpgradeBuildingTable? = null
        set(value) {
            // The old content is cleared first so only one upgrade table is ever shown; assigning
            // null leaves the area empty and enrolls no hotkey.
            lowerTable.clearChildren()
            field = value
            lowerTable.add(value).grow()
            value?.let {
                enrollLongPressHotKey(GameInput.MENU_PROCEED, it.upgradeButton)
            }
        }

    /**
     * The setter above writes into this table, so upgradeTable is only assigned from outside,
     * after construction.
     */
    var lowerTable = Table(Global.assets.uiSkin)
    init {
        hotKeyInfoTableY = 20f
        addNameTableCenter()
        table.add(lowerTable).pad(10f).grow()
        nameLabel.setText(I18NManager.getBundle("upgrade_building"))
    }
}
