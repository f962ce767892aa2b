package com.jalnetor.game.generators

/**
 * Kinds of ability a reward may hold: a non-magic skill, a spell, or any skill for a skill book.
 */
enum class ESkillType {
    Skill,
    MagicSkill,
    SkillBook
}
