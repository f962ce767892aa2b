/*
 * Prints the value a stat map holds under the stat's enum name, or 0 when that lookup yields null.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.stats.EStat

class BaseStatLabel(
    private val stats: Map<String, Int>
) : (EStat) -> CharSequence {

    override fun invoke(stat: EStat): String {
        return (stats.getOrNull(stat.name) ?: 0).toString()
    }
}
