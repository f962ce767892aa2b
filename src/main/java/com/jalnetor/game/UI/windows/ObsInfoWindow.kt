/*
 * Shows details of one obstacle unit in a half-size, centered window with a scrollable info table.
 * Assigning obs pushes the unit into obstacleInfoTable right away. update() pushes the current obs
 * again and re-registers the focusable actors.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.ObstacleInfoTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class ObsInfoWindow: BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Center)  {

    var leftTable = Table()
    var rightTable = Table()
    var obstacleInfoTable = ObstacleInfoTable()
    var statTable = StatTable(EStat.Gold, 0)
    /**
     * Horizontal scrolling is off, so long info scrolls only vertically.
     */
    var obstaclePane1: MyControllerScrollPane = createScrollPane(obstacleInfoTable, "no-background").apply {
        setScrollingDisabled(true, false)
    }

    init {
        setHotKeyInfoTableY(20f)

        addNameTableCenter()

        val mainTable = Table()
        table.add(mainTable).growY()
        nameLabel.setText(I18NManager.getBundle("trap_info_window"))
        mainTable.add(leftTable).growY()
        mainTable.add(Table()).colspan(3).expandX().right().height(30f)

        val table1 = TintedTable()
        val table2 = TintedTable()
        leftTable.add(table1).grow().pad(5f).row()
        rightTable.add(table2).pad(5f).grow().row()
        table1.add(obstaclePane1).grow()
    }

    var obs: UnitModel? = null
        set(value) {
            field = value
            // Runs on every assignment, including null.
            obstacleInfoTable.setInfo(value)
        }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The scroll pane is added after the base actors so controller focus can reach it.
        addFocusableActor(obstaclePane1)
    }

    override fun update() {
        obstacleInfoTable.setInfo(obs)
        addFocusableActors()
    }

}
