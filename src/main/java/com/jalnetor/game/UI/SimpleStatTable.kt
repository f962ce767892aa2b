/*
 * Lists a unit's non-zero stats as small presenters, four per row. FEAR comes first, then every
 * stat in EStat.defStats. Each row is its own left-aligned inner table, and passing null leaves
 * the table empty.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class SimpleStatTable : Table() {
    fun setUnit(unit: UnitModel?) {
        // Clears previous presenters so that repeated calls do not stack.
        clearChildren()
        var table = Table()
        add(table).expandX().left()

        if (unit != null) {
            // The count is shared by both loops, so row breaks continue across them.
            var p = 0

            for (e in arrayOf(EStat.FEAR)) {
                val stat = unit.getStat(e)
                // Missing stats and stats worth zero are skipped and do not count toward a row.
                if (stat != null && stat.value() != 0) {
                    val s = SmallStatPresenter().apply { this.stat = stat }
                    table.add(s).width(35f).space(2f)
                    // After every fourth stat a new row and inner table begin; e.g. six stats give
                    // rows of four and two.
                    if (++p % 4 == 0) {
                        row()
                        table = Table()
                        add(table).expandX().left()
                    }
                }
            }

            for (e in EStat.defStats) {
                val stat = unit.getStat(e)
                if (stat != null && stat.value() != 0) {
                    val s = SmallStatPresenter().apply { this.stat = stat }
                    table.add(s).width(35f).space(2f)
                    if (++p % 4 == 0) {
                        row()
                        table = Table()
                        add(table).expandX().left()
                    }
                }
            }
        }
    }
}
