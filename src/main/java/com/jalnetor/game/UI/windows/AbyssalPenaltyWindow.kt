/*
 * Shows the current dungeon's ally penalty and enemy advantage perks under a depth title in a
 * small window that closes on click. The layout is built once in init: an empty header row, then a
 * content table with two underlined headings, each above a tinted table. Every successful open
 * rebuilds those two tinted tables from freshly created perks. It then re-attaches the title actor
 * to the header and centers it there by hand.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ImgLabelActor
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.managers.I18NManager

class AbyssalPenaltyWindow: BaseWindow(true, true, EWindowSize.Small) {

    /**
     * The title actor is never given a table cell; open adds it as a free actor of the header and
     * sets its position directly.
     */
    var defeatTable = ImgLabelActor(I18NManager.getBundle("Penalties"), "defeat_smaller", true)

    var titleEmptyTable = Table(Global.assets.uiSkin)
    var contentTable = Table(Global.assets.uiSkin)
    var allyPenaltyLabel = UnderlinedLabel(I18NManager.getBundle("ally_penalty"), EFontSize.Medium)
    var enemyAdvantageLabel = UnderlinedLabel(I18NManager.getBundle("enemy_advantage"), EFontSize.Medium)

    var allyPenaltyTable = TintedTable()
    var enemyAdvantageTable = TintedTable()

    init {
        tintBackground = true
        clickToClose = true

        // This empty 50-unit row spans two columns and serves only as the anchor the title actor
        // is positioned against in open.
        table.add(titleEmptyTable).height(50f).colspan(2).row()
        table.add(contentTable).size(250f, 180f)
        contentTable.add(allyPenaltyLabel).row()
        contentTable.add(allyPenaltyTable).size(210f, 60f).row()
        contentTable.add().height(10f).row()
        contentTable.add(enemyAdvantageLabel).row()
        contentTable.add(enemyAdvantageTable).size(210f, 60f).row()

        showHotKeyInfo = false
    }

    override fun open(): Boolean {
        if(super.open()) {
            // Both perks are null when there is no current dungeon, and the matching tinted table
            // is then left empty.
            val allyPerk = Global.mc.currentDungeon?.createAllyNodeStatPerk()
            val enemyPerk = Global.mc.currentDungeon?.createEnemyNodeStatPerk()

            // Clearing first keeps repeated opens from stacking a new label under the old one.
            allyPenaltyTable.clearChildren()
            enemyAdvantageTable.clearChildren()

            defeatTable.label.setText(I18NManager.getBundle("depth_title") + " " + Global.mc.world?.worldNodeLevel)
            defeatTable.label.pack()
            defeatTable.updatePosition()

            allyPerk?.let {
                allyPenaltyTable.add(Label(allyPerk.getInfo(), Global.assets.uiSkin)).pad(5f).row()
                // This empty growing cell takes up the spare height, which keeps the perk text at
                // the top of its 60-unit box.
                allyPenaltyTable.add().grow()
            }
            enemyPerk?.let {
                enemyAdvantageTable.add(Label(enemyPerk.getInfo(), Global.assets.uiSkin)).pad(5f).row()
                enemyAdvantageTable.add().grow()
            }

            titleEmptyTable.addActor(defeatTable)

            // The x value centers the title: a header 250 wide and a title 100 wide give 125 - 50
            // = 75. A y of -20 places it below the header's bottom edge.
            defeatTable.setPosition(titleEmptyTable.width / 2f - defeatTable.width / 2f, -20f)

            return true
        } else {
            // When the base class refuses to open, the perk tables and title keep whatever the
            // previous open left in them.
            return false
        }
    }
}
