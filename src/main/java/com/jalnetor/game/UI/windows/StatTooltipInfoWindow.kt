/*
 * Shows a short info text for one Stat in a small scroll pane, with an info button under it.
 * Assigning stat rebuilds the pane's contents from that stat's getInfo text. The button hands the
 * stat's type to the shared stat info window and opens it, moving from this short text to the full
 * description.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.stats.Stat

class StatTooltipInfoWindow : BaseWindow(true, true, EWindowSize.Small, EWindowPosition.Center) {
    var stat: Stat? = null
        set(value) {
            field = value
            // The old content is always cleared first, so assigning null leaves an empty pane.
            statInfoTable.clearChildren()
            if (value != null) {
                val info = value.getInfo()
                label.setText(info)
                // The 180 width sits inside the 190-wide pane, so the wrapped label breaks lines
                // without scrolling sideways.
                statInfoTable.add(label).width(180f).row()
                // An empty cell that grows vertically takes the leftover height, which keeps the
                // label at the top of the pane.
                statInfoTable.add().growY()
            }
        }
    var typeLabel = Label("", Global.assets.uiSkin)
    var imgTable = Table()
    var statImage = StatTable.StatImage()
    var statInfoTable = Table(Global.assets.uiSkin)
    lateinit var statInfoPane: MyControllerScrollPane
    lateinit var statInfoButton: TextButton
    lateinit var label: Label

    init {
        label = Label("", Global.assets.uiSkin)
        label.wrap = true
        statInfoPane = createScrollPane(statInfoTable, "no-background")
        statInfoButton = TextButton(bundle("info"), Global.assets.uiSkin)
        // Disabling touch on the label makes the hit test land on the button itself.
        statInfoButton.label.touchable = Touchable.disabled
        statInfoButton.onTouchDown {
            // With no stat set, the touch is still consumed but nothing opens.
            stat?.run {
                Windows.statInfoWindow.statType = this.statType
                Windows.statInfoWindow.open()
            }
            true
        }

        setHotKeyInfoTableY(20f)
        val table = TintedTable()
        // An empty 20-high row leaves room above the tinted content table.
        this.table.add().height(20f).row()
        this.table.add(table).pad(5f).grow().row()
        table.add(statInfoPane).size(190f, 200f).pad(5f)
        this.table.add(statInfoButton)
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(statInfoPane)
        setFirstFocuseActor(statInfoPane)
    }
}
