/*
 * Holds one parsed entry: an optional skill, perk or stat, plus a required level and a nullable
 * price.
 */
package com.jalnetor.game.basics

import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.stats.EStat

data class ParseResult(
        var skillInfo: SkillInfo? = null,
        var perkInfo: CustomPerk.PerkInfo? = null,
        var stat:EStat? = null,
        var level: Int,
        var price: Int?
)
