package com.jalnetor.game.abilities

import com.jalnetor.game.stats.EStat

/**
 * Lists the ability schools and maps each one to its level stat in EStat; a school's display name
 * is taken from that stat.
 */
enum class SchoolOfAbility {
    ElementalMagic,
    NatureMagic,
    HolyMagic,
    DarkMagic,
    MeleeCombat,
    RangedCombat,
    Warding,
    ShadowArts,
    Survival,
    Engineering,
    Etc, ;

    val stat: EStat
        get() {
            // Etc has no level stat of its own and falls through to EStat.None.
            return when (this) {
                ElementalMagic -> EStat.ELT_MAG_LVL
                NatureMagic -> EStat.NATURE_MAG_LVL
                HolyMagic -> EStat.HOLY_MAG_LVL
                DarkMagic -> EStat.DARK_MAG_LVL
                MeleeCombat -> EStat.MELEE_COMBAT_LVL
                RangedCombat -> EStat.RANGED_COMBAT_LVL
                ShadowArts -> EStat.SHADOW_ARTS_LVL
                Survival -> EStat.SURVIVAL_LVL
                Engineering -> EStat.ENGINEERING_LVL
                Warding -> EStat.WARDING_LVL
                else -> EStat.None
            }
        }

    /**
     * For Etc, the name is the one EStat.None gives.
     */
    fun getName() :String = stat.getName()
}
