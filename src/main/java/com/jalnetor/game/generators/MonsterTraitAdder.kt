/*
 * Adds at most one random trait to a monster, drawn from a lesser or a stronger table chosen by
 * dungeon depth. Each table entry is a TraitAdder. A drawn entry is applied only when its
 * checkRestricted returns false. StatSetter overwrites a stat's base value, and PerkSetter creates
 * and adds a named perk.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import java.util.SortedMap

object MonsterTraitAdder {
    /**
     * The map is keyed by string, so the derived list follows alphabetical key order, not
     * declaration order.
     */
    val lesserTraitsMap: SortedMap<String, TraitAdder> = sortedMapOf(
        "def40" to MonsterTraitAdder.StatSetter(EStat.DEF, 40),
        "fire_prot50" to MonsterTraitAdder.StatSetter(EStat.FIRE_PROT, 50),
        "ice_prot50" to MonsterTraitAdder.StatSetter(EStat.ICE_PROT, 50),
        "lightning_prot50" to MonsterTraitAdder.StatSetter(EStat.LIGHTNING_PROT, 50),
        "debuff_res40" to MonsterTraitAdder.StatSetter(EStat.DEBUFF_RESIST, 40),
        "thorns" to MonsterTraitAdder.PerkSetter("Thorns"),
        "melee_counter" to MonsterTraitAdder.PerkSetter("MeleeCounter"),
        "regeneration" to MonsterTraitAdder.PerkSetter("Regenerate"),
        "hp1.75X" to MonsterTraitAdder.StatSetter(EStat.MAXHP, -1, 1.75f),
        "ap1.5X" to MonsterTraitAdder.StatSetter(EStat.MAXAP, -1, 1.5f),
        "reflect_magic" to MonsterTraitAdder.PerkSetter("ReflectMagic")
    )
    val lesserTraitsList = lesserTraitsMap.values.toList()

    val traitAddersMap: SortedMap<String, TraitAdder> = sortedMapOf(
        "def75" to MonsterTraitAdder.StatSetter(EStat.DEF, 75),
        "fire_prot80" to MonsterTraitAdder.StatSetter(EStat.FIRE_PROT, 80),
        "ice_prot80" to MonsterTraitAdder.StatSetter(EStat.ICE_PROT, 80),
        "lightning_prot80" to MonsterTraitAdder.StatSetter(EStat.LIGHTNING_PROT, 80),
        "mag_res70" to MonsterTraitAdder.StatSetter(EStat.DEF, 70),
        "debuff_res80" to MonsterTraitAdder.StatSetter(EStat.DEBUFF_RESIST, 80),
        "thorns" to MonsterTraitAdder.PerkSetter("Thorns"),
        "melee_counter" to MonsterTraitAdder.PerkSetter("MeleeCounter"),
        "regeneration" to MonsterTraitAdder.PerkSetter("Regenerate"),
        "hp2.5X" to MonsterTraitAdder.StatSetter(EStat.MAXHP, -1, 2.5f),
        "ap2X" to MonsterTraitAdder.StatSetter(EStat.MAXAP, -1, 2f),
        "reflect_magic" to MonsterTraitAdder.PerkSetter("ReflectMagic")
    )
    val aurasMap = listOf("DefianceAura", "SwiftnessAura", "EvasionAura", "MagicResistAura",
        "FireProtectionAura", "IceProtectionAura", "LightningProtectionAura", "DarkProtectionAura",
        "ThornsAura", "RegenerationAura", "ReflectionAura")
    val traitsList = traitAddersMap.values.toList()

    fun addMonsterTrait(unit: UnitModel, dungeonLevel: Int) {
        val trait = when {
            // Levels below 3 get no trait, levels 3 and 4 draw from the lesser list, and every
            // level from 5 up draws from the full list.
            dungeonLevel < 3 -> null
            dungeonLevel < 5 -> MonsterTraitAdder.lesserTraitsList.getRandom()
            dungeonLevel < 9 -> MonsterTraitAdder.traitsList.getRandom()
            else -> MonsterTraitAdder.traitsList.getRandom()
        }

        // A restricted draw is not rerolled, so the monster ends up with no trait.
        if (trait != null && !trait.checkRestricted(unit)) {
            trait.addTrait(unit)
        }
    }

    fun addTrait(unit: UnitModel, name: String) {

    }

    /**
     * checkRestricted is asked before addTrait, and addMonsterTrait ignores the Boolean that
     * addTrait returns.
     */
    abstract class TraitAdder {
        abstract fun checkRestricted(unit: UnitModel): Boolean
        abstract fun addTrait(unit: UnitModel): Boolean
    }

    /**
     * A mul above zero marks a multiplier entry. Because such entries are always restricted,
     * addMonsterTrait never applies them.
     */
    open class StatSetter(
        val statType: EStat,
        val amount: Int,
        val mul: Float = -1f
    ): TraitAdder() {

        // Multiplier setters are always restricted; flat setters are restricted once the stat would reach 90
        override fun checkRestricted(unit: UnitModel)
                = mul > 0f || unit[statType] - (unit.getStat(statType)?.baseStat ?: 0) + amount >= 90

        /**
         * A stat reading 30 with base 10 and amount 40 gives 30 - 10 + 40 = 60, which is allowed,
         * while a reading of 70 gives 100 and is refused.
         */
        override fun addTrait(unit: UnitModel): Boolean {
            // Replaces the base with amount rather than adding to it. A unit without the stat is
            // left unchanged but still reports true.
            unit.getStat(statType)?.setBase(amount, false)
            return true;
        }
    }

    open class PerkSetter(val perkName: String): TraitAdder() {

        /**
         * Perk entries are never refused, even when the unit already holds the perk.
         */
        override fun checkRestricted(unit: UnitModel) = false

        override fun addTrait(unit: UnitModel): Boolean {
            // Returns true only when createPerk returns a perk. A null perk leaves the unit
            // untouched.
            return PerkGenerator.createPerk(perkName)?.let { unit.addPerk(it); true } == true
        }
    }
}
