/*
 * Adds INT scaled by item level and sets the "mind" suffix.
 */
package com.jalnetor.game.model.items

import com.jalnetor.game.stats.EStat

class ItemModelAddRareProperty21(
    private val itemLevel: Int,
    private val model: ItemModel
) : () -> Unit {
    override fun invoke() {
        // Integer math: level 1 gives 2 and level 2 gives 3.
        val x: Int = (itemLevel - 1) * 3 / 2 + 2
        model.addStat(EStat.INT, x)
        model.suffix = "mind"
    }
}
