/*
 * Lists the slots an ability can occupy; each slot maps to a fixed key in I18NManager's bundle,
 * which supplies its display name and description.
 */
package com.jalnetor.game.abilities

import com.jalnetor.game.managers.I18NManager

enum class EAbilitySlotType {
    Main,
    Support,
    Reaction,
    Passive,
    ClassSkill,
    ;

    fun getName(): String = I18NManager.getBundle(when (this) {
            Main -> "main"
            Support -> "support"
            Reaction -> "reaction"
            Passive -> "passive"
            // ClassSkill uses the key "class_trait", not its constant name.
            ClassSkill -> "class_trait"
            else -> ""
        })

    val desc: String
        get() = I18NManager.getBundle(when (this) {
            Main -> "main_desc"
            Support -> "support_desc"
            Reaction -> "reaction_desc"
            // Passive's description key is "passive_slot_desc", not "passive_desc".
            Passive -> "passive_slot_desc"
            ClassSkill -> "class_trait_desc"
            else -> ""
        })

}
