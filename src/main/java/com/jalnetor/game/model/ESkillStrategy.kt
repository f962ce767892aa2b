/*
 * Skill use strategies. getName and getDesc read text from I18NManager under
 * ESkillStrategy.<constant> and the matching _desc key.
 */
package com.jalnetor.game.model

import com.jalnetor.game.managers.I18NManager

enum class ESkillStrategy {
    UseAll,
    AttackOnly, SupportOnly,
    DontUseSkill, MeleeOnly, RangedOnly
    ;

    fun getName(): String = I18NManager.getBundle("ESkillStrategy.$this")

    fun getDesc(): String = I18NManager.getBundle("ESkillStrategy.${this}_desc")
}
