/*
 * Turns a perk name string into a Perk instance and answers two small lookups keyed by perk name.
 * createPerk tries a fixed table of perk classes first, then the perk info map in Global.assets,
 * then treats any name ending in "Familiar" as a Familiar for the name before that suffix.
 * Whatever it finds gets the requested level and a default icon, and a perk named "UndeadRevive"
 * also gets a revive limit. getStatusEffectType uses the opposite priority: the asset map first
 * and its own small table second. getPerkUnitName is a separate fixed table that does not consult
 * createPerk or the asset map.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.perks.BladeAndGunMastery
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.perks.DelayedCaster
import com.jalnetor.game.perks.DesperationSurge
import com.jalnetor.game.perks.Dread
import com.jalnetor.game.perks.DualWielder
import com.jalnetor.game.perks.FearMonger
import com.jalnetor.game.perks.FireOnFloor
import com.jalnetor.game.perks.Greedy
import com.jalnetor.game.perks.IdenticalTwins
import com.jalnetor.game.perks.IncreaseGrass
import com.jalnetor.game.perks.JealousOfFemale
import com.jalnetor.game.perks.Lava
import com.jalnetor.game.perks.NaturesAim
import com.jalnetor.game.perks.NecroMorphosis
import com.jalnetor.game.perks.PatientCaster
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.PlayingCardDeck
import com.jalnetor.game.perks.PoisonCloud
import com.jalnetor.game.perks.PoisonImmune
import com.jalnetor.game.perks.QuickSwap
import com.jalnetor.game.perks.RecoilMitigation
import com.jalnetor.game.perks.ShieldSynergy
import com.jalnetor.game.perks.SoulInfusion
import com.jalnetor.game.perks.SoulboundChanneling
import com.jalnetor.game.perks.StunImmune
import com.jalnetor.game.perks.Taunt
import com.jalnetor.game.perks.Taunted
import com.jalnetor.game.perks.TimeLimit
import com.jalnetor.game.perks.Virtuous
import com.jalnetor.game.perks.WeaponBreak
import com.jalnetor.game.perks.env.Cold
import com.jalnetor.game.perks.env.EnvCorpseExplosion
import com.jalnetor.game.perks.env.EnvFallingRock
import com.jalnetor.game.perks.env.EnvHail
import com.jalnetor.game.perks.env.EnvThunderStorm
import com.jalnetor.game.perks.env.EnvWildFire
import com.jalnetor.game.perks.env.Hot
import com.jalnetor.game.perks.env.InvertTemperature
import com.jalnetor.game.perks.env.InvertWeather
import com.jalnetor.game.perks.env.LowerFloor
import com.jalnetor.game.perks.env.NormalTemperature
import com.jalnetor.game.perks.env.Pour
import com.jalnetor.game.perks.env.RaiseFloor
import com.jalnetor.game.perks.env.StopPour
import com.jalnetor.game.perks.passivePerk.AutoEquipThrownWeapon
import com.jalnetor.game.perks.passivePerk.ExtraAttack
import com.jalnetor.game.perks.passivePerk.Familiar
import com.jalnetor.game.perks.passivePerk.FireSpreader
import com.jalnetor.game.perks.passivePerk.Frenzy
import com.jalnetor.game.perks.passivePerk.HeavyDualWield
import com.jalnetor.game.perks.passivePerk.LightningSpreader
import com.jalnetor.game.perks.passivePerk.ShieldBearer
import com.jalnetor.game.perks.passivePerk.Tactician
import com.jalnetor.game.perks.passivePerk.TrapExpert
import com.jalnetor.game.perks.passivePerk.VehicleOwner
import com.jalnetor.game.perks.statusEffects.Poisoned
import com.jalnetor.game.perks.statusEffects.buffs.AmplifyingDice
import com.jalnetor.game.perks.statusEffects.buffs.BlessingSpreader
import com.jalnetor.game.perks.statusEffects.buffs.Cheating
import com.jalnetor.game.perks.statusEffects.buffs.CurseIsPoison
import com.jalnetor.game.perks.statusEffects.buffs.CurseSpreader
import com.jalnetor.game.perks.statusEffects.buffs.HeadOrTail
import com.jalnetor.game.perks.statusEffects.buffs.KnowledgeIsPower
import com.jalnetor.game.perks.statusEffects.buffs.SpiritLink
import com.jalnetor.game.perks.statusEffects.buffs.SummonBlessingSpreader
import com.jalnetor.game.perks.statusEffects.frozen.FrostBite
import com.jalnetor.game.perks.statusEffects.frozen.Frozen
import com.jalnetor.game.perks.statusEffects.frozen.FrozenEvent
import com.jalnetor.game.perks.statusEffects.magNerfs.DeathSentence
import com.jalnetor.game.perks.traits.Capacitor
import com.jalnetor.game.perks.traits.Explode
import com.jalnetor.game.perks.traits.Fly
import com.jalnetor.game.perks.traits.FreezingImmunity
import com.jalnetor.game.perks.traits.PoisonExplosion
import com.jalnetor.game.perks.traits.SpillWater
import com.jalnetor.game.perks.traits.Unstable
import com.jalnetor.game.perks.zoc.Necroamory

/**
 * Holds no state of its own; everything it reads beyond its arguments comes from Global.assets and
 * Difficulty, so its results can change as those are loaded or changed.
 */
object PerkGenerator {

    /**
     * Returns null only when the name matches none of the three sources; a null name matches no
     * table entry and is passed on to the asset lookup. The default level of 1 is written onto
     * every perk returned, not only onto the constructors that take a level.
     */
    fun createPerk(name: String?, level: Int = 1): Perk? {
        // Names in this table win over a data-defined perk with the same name, because the asset
        // map is consulted only when this yields null. Six familiar names are listed explicitly;
        // any other "...Familiar" name is left to the fallbacks below.
        var perk: Perk? = when (name) {
            "WolfFamiliar" -> Familiar("Wolf")
            "ImpFamiliar" -> Familiar("Imp")
            "LesserDemonFamiliar" -> Familiar("LesserDemon")
            "DireWolfFamiliar" -> Familiar("DireWolf")
            "HawkFamiliar" -> Familiar("Hawk")
            "HawklingFamiliar" -> Familiar("Hawkling")

            "SummonBlessingSpreader" -> SummonBlessingSpreader()
            "FrostBite" -> FrostBite()
            "DesperationSurge" -> DesperationSurge()
            "VehicleOwner" -> VehicleOwner()
            "ExtraAttack" -> ExtraAttack()
            "PoisonCloud" -> PoisonCloud()
            "InvertTemperature" -> InvertTemperature()
            "ShieldBearer" -> ShieldBearer()
            "NaturesAim" -> NaturesAim()
            "NormalTemperature" -> NormalTemperature()
            "PatientCaster" -> PatientCaster()
            "SpillWater" -> SpillWater()
            "LowerFloor" -> LowerFloor()
            "FearMonger" -> FearMonger()
            "SoulboundChanneling" -> SoulboundChanneling()
            "QuickSwap" -> QuickSwap()
            "HeadOrTail" -> HeadOrTail()
            "EnvThunderStorm" -> EnvThunderStorm()
            "DualWielder" -> DualWielder()
            "AmplifyingDice" -> AmplifyingDice()
            "FrozenEvent" -> FrozenEvent()
            "SpiritLink" -> SpiritLink()
            "DelayedCaster" -> DelayedCaster()
            "Capacitor" -> Capacitor()
            "FireOnFloor" -> FireOnFloor()
            "IncreaseGrass" -> IncreaseGrass()
            "Fly" -> Fly()
            "Hot" -> Hot()
            "Cold" -> Cold()
            "Lava" -> Lava()
            "Pour" -> Pour()
            "EnvFallingRock" -> EnvFallingRock()
            "Unstable" -> Unstable()
            "ShieldSynergy" -> ShieldSynergy()
            "Dread" -> Dread()
            "EnvHail" -> EnvHail()
            "Taunt" -> Taunt()
            "Taunted" -> Taunted()
            "DeathSentence" -> DeathSentence()
            "PoisonImmune" -> PoisonImmune()
            "IdenticalTwins" -> IdenticalTwins()
            "LightningSpreader" -> LightningSpreader()
            "FireSpreader" -> FireSpreader()
            "BlessingSpreader" -> BlessingSpreader()
            "PlayingCardDeck" -> PlayingCardDeck()
            "Explode" -> Explode()
            "CurseSpreader" -> CurseSpreader()
            "NecroMorphosis" -> NecroMorphosis()
            "InvertWeather" -> InvertWeather()
            "StunImmune" -> StunImmune()
            "Poisoned" -> Poisoned(null)
            "JealousOfFemale" -> JealousOfFemale()
            "BladeAndGunMastery" -> BladeAndGunMastery()
            "FreezingImmunity" -> FreezingImmunity()
            "TrapExpert" -> TrapExpert()
            "AutoEquipThrownWeapon" -> AutoEquipThrownWeapon()
            "EnvWildFire" -> EnvWildFire()
            "RecoilMitigation" -> RecoilMitigation()
            "Tactician" -> Tactician()
            "HeavyDualWield" -> HeavyDualWield()
            "WeaponBreak" -> WeaponBreak()
            "SoulInfusion" -> SoulInfusion()
            "PoisonExplosion" -> PoisonExplosion()
            "Cheating" -> Cheating()
            "Virtuous" -> Virtuous()
            "StopPour" -> StopPour()
            "Necroamory" -> Necroamory()
            "CurseIsPoison" -> CurseIsPoison()
            "KnowledgeIsPower" -> KnowledgeIsPower()
            "EnvCorpseExplosion" -> EnvCorpseExplosion()
            "TimeLimit" -> TimeLimit(level)
            "RaiseFloor" -> RaiseFloor()
            "Frenzy" -> Frenzy()
            "Frozen" -> Frozen()
            "Greedy" -> Greedy()
            else -> null
        }

        if (perk == null) {
            // Fall back to the data-defined perks
            val perkBase = Global.assets.perkInfoMap?.getOrNull(name)
            // Level is passed to the data-defined factory here and is also written again onto the
            // result further down.
            perk = perkBase?.createPerk(level, null)
        }

        // Reached only after the table and the asset map both give nothing; for a null name the
        // safe call yields null, which is not true, so this branch is skipped.
        if (perk == null && name?.endsWith("Familiar") == true) {
            // For example "GhostFamiliar" becomes the monster name "Ghost", and createPerk then
            // returns Familiar("Ghost") at the given level.
            val monsterName = name.removeSuffix("Familiar")
            perk = Familiar(monsterName)
        }

        // The apply block runs for a perk from any of the three sources and returns that same
        // perk; a null perk skips it entirely.
        return perk?.apply {
            // Overwrites whatever level the constructor or data factory set, so the caller's level
            // is always the one that sticks.
            this.level = level
            // A null icon or the placeholder value "trait" is replaced by the perk's own default;
            // any other icon name already set is kept.
            if(this.iconName == null || this.iconName == "trait") {
                this.iconName = this.defaultIconName
            }
            // Tests the requested name, not the perk's class. "UndeadRevive" is not in the table
            // above, so this applies to a perk built by one of the fallbacks.
            if(name == "UndeadRevive") {
                // When Global.isMCInitialized() is false, Difficulty is not consulted and the
                // limit falls back to 3; otherwise the limit comes from the UndeadMaxRevive
                // difficulty setting.
                val reviveLimit = if(Global.isMCInitialized()) Difficulty.amount(Difficulty.EDifficultyElt.UndeadMaxRevive) else 3
                // A limit of 0 sets nothing, so the perk keeps any reviveLimit it already had. A
                // perk that is not a CustomPerk is skipped by the safe cast instead of throwing.
                if(reviveLimit != 0) {
                    (this as? CustomPerk)?.setParam("reviveLimit", reviveLimit)
                }
            }
        }
    }

    /**
     * Covers exactly three names. Every other name, including other familiar names such as
     * "DireWolfFamiliar" that createPerk does accept, returns null.
     */
    fun getPerkUnitName(perkName: String?) = when (perkName) {
        "WolfFamiliar" -> "Wolf"
        "ImpFamiliar" -> "Imp"
        "HawkFamiliar" -> "Hawk"
        else -> null
    }

    /**
     * Returns null when neither the asset map nor the fixed table gives a type.
     */
    fun getStatusEffectType(perkName: String?): Perk.EStatusEffectType? {
        // The asset entry wins whenever it has a non-null status effect type, even for names that
        // also appear in the table below.
        var statusEffect = Global.assets.perkInfoMap?.getOrNull(perkName)?.statusEffectType
        if (statusEffect == null) {
            // Used only when the asset map has no entry for the name or its entry has no type. For
            // example "FrostBite" then maps to Frozen, the same type as "Frozen" itself.
            statusEffect = when (perkName) {
                "FrostBite" -> Perk.EStatusEffectType.Frozen
                "Poisoned" -> Perk.EStatusEffectType.Poisoned
                "Frozen" -> Perk.EStatusEffectType.Frozen
                else -> null
            }
        }
        return statusEffect
    }
}
