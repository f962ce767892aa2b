/*
 * Shows the full description of one stat type in a scroll pane inside a half-size centered window.
 * Assigning statType fills the StatInfoTable, and the MENU_INFO hotkey presses that table's school
 * map button.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.UI.StatInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.stats.EStat

class StatInfoWindow : BaseWindow(true, true, EWindowSize.Half, EWindowPosition.Center) {
    var statType: EStat? = null
        set(value){
            field = value
            // Only a non-null value refills the table, so setting null leaves the previous stat's
            // text showing.
            value?.run { statInfoTable.setInfo(this) }
        }
    var statInfoTable = StatInfoTable()
    var statInfoPane = createScrollPane(statInfoTable, "no-background")

    init {
        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("stat_info_window"))
        addNameTableCenter()
        val table = TintedTable()
        this.table.add(table).pad(5f).grow()
        table.add(statInfoPane).grow()

        enrollHotKey(GameInput.MENU_INFO, statInfoTable.schoolMapButton)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(statInfoPane)
        statInfoTable.schoolMapButton.addFocusableActor()
        // Focus order is the scroll pane and then the school map button, and the pane starts with
        // focus.
        setFirstFocuseActor(statInfoPane)
    }
}
