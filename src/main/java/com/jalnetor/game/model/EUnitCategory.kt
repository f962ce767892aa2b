package com.jalnetor.game.model

import com.jalnetor.game.managers.I18NManager

// Humanoid, Human Beast Plant Machinary Wood StoneWork Magical Spectral Unholy Fiend Celestial Dragon
enum class EUnitCategory {
    Humanoid, Human,
    Beast, Plant,
    Machinary, Wood, StoneWork,
    Magical,
    Spectral, Unholy, Fiend, Celestial,
    Dragon
    ;

    /**
     * Uses an underscore after the type name, unlike the dot-separated keys of the other enums.
     */
    fun getName(): String = I18NManager.getBundle("EUnitCategory_$this")

    fun getDesc(): String = I18NManager.getBundle("EUnitCategory_${this}_desc")
}
