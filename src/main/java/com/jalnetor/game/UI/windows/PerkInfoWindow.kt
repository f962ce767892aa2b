/*
 * Shows one perk's details in a PerkInfoTable2 inside a scroll pane. Callers set either perkInfo,
 * shown at the current level, or perk, shown at its own level. Each setter clears the other
 * property and refills the table.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PerkInfoTable2
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.Perk

class PerkInfoWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Center) {

    var perkInfoTable = PerkInfoTable2()
    var perkInfoPane = createScrollPane(perkInfoTable, "no-background")

    /**
     * Read only when perkInfo is assigned, so it must be set first; a later change does not
     * refresh the table.
     */
    var level = 1
    var perkInfo : CustomPerk.PerkInfo? = null
        set(value) {
            field = value
            value?.let { per ->
                perk = null
                perkInfoTable.setInfo(per, this.level, Global.assets.getPerkIcon(per.iconName ?: per.defaultIconName))
            }
        }
    var perk : Perk? = null
        set(value) {
            field = value
            value?.let { per ->
                perkInfo = null
                perkInfoTable.setInfo(per, field?.level ?: 1, Global.assets.getPerkIcon(per.iconName ?: per.defaultIconName))
            }
        }

    init {
        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("perk_info"))
        addNameTableCenter()

        val table = TintedTable()
        table.add(perkInfoPane).grow()

        this.table.add(table).pad(5f).grow()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // The scroll pane is added after the base class's focusables and receives first focus.
        addFocusableActor(perkInfoPane)
        setFirstFocuseActor(perkInfoPane)
    }

}
