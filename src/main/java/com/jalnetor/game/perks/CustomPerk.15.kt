package com.jalnetor.game.perks

class CustomPerk: Perk() {

    enum class EChangedStatType{
        Attack,
        Damaging,
        PhysicalAttack,
        MagicalAttack,
        WeaponAttack,
        PhysicalMeleeAttack,
        PhysicalRangedAttack,
        RangedAttack,
        Healing,
        NonDarkHealing,
        NonPhysicalHealing,
        Always,
        Summon,
        /**
         * Buff and Debuff are separate constants; reordering entries shifts later ordinals.
         */
        Buff, Debuff,
        Guardable

    }


    enum class EZocCondition{
        Always,
        MeleeBasicAttack,
        RangedBasicAttack
    }
    class PerkInfo {


        /**
         * PerkInfo holds only this enum, so it is referenced as CustomPerk.PerkInfo.ZoCType.
         */
        enum class ZoCType{
            None, Near, Far, NearRectangular, BasicSkill, Skill, Allies, Enemies, BasicSkillBdry

        }
    }
}
