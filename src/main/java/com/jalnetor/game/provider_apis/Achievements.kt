/*
 * Counts gameplay events and turns them into achievements and unlocks. Death events enter through
 * checkAchievementOnDeath, which calls one of the addStat overloads: game-wide counts go into
 * stats, per-model counts into the player party's statMap, and each increment goes to
 * checkAchievement. When a count reaches a threshold, setAchievement records the achievement once,
 * pushes it to Global.apiManager, saves, shows a message and runs achUnlock for meta progress. The
 * ACHSTAT and ACHIEVEMENT enums point to each other through achievement and stat, and their
 * progress getters read the counts back through Global.ac for display.
 */
package com.jalnetor.game.provider_apis

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.save.SaveManager
import java.io.FileNotFoundException
import kotlin.math.max

class Achievements {
    /**
     * n is the count at which checkAchievement grants the linked achievement through its else
     * branch; entries with -1 are never granted that way. The same targets appear again in
     * ACHIEVEMENT.n, which is what the progress strings show, so changing one without the other
     * makes the shown target differ from the granting count.
     */
    enum class ACHSTAT(val n: Int) {
        N_GAMEOVER(-1), N_KILL_WITH_ICE_PER_UNIT(35), N_KILL_WITH_FIRE_PER_UNIT(35), N_KILL_WITH_LIGHTNING_PER_UNIT(35), N_KILL_WITH_DARK_PER_UNIT(25), N_KILL_WITH_ELEMENTAL_MAGIC(60),
        N_KILL_BEAST_WITH_BOW_PER_UNIT(25), N_KILL_WITH_BOW(60), N_SUMMON_BEAST(30), N_KILL_WITH_SPEAR_PER_UNIT(20), N_KILL_WITH_GUN_PER_UNIT(30),
        N_KILL_WITH_DUAL_WIELD_PER_UNIT(30), N_KILL_WITH_NATURE_MAGIC(40), N_KILL_NEUTRAL_PARTIES(30), N_POISONING(60), N_KILL_WITH_TRAP(50),
        N_USE_MAGIC_PER_DUNGEON(-1),
        N_PARTY_MEMBER_BATTLE_INIT(-1), N_KILL_WITH_NATURE_MAGIC_PER_UNIT(-1), N_KILL_WITH_BOW_PER_UNIT(-1), N_KILL_WITH_MELEE_PER_UNIT(-1),
        N_KILL_WITH_TRAP_PER_UNIT(-1), N_KILL_PER_UNIT(-1);

        companion object {
            /**
             * Builds a new array on every access, so a caller can change it without affecting
             * anyone else. It holds only per-unit kill stats and leaves out
             * N_KILL_BEAST_WITH_BOW_PER_UNIT and N_KILL_PER_UNIT.
             */
            val killStats
                get() = arrayOf(N_KILL_WITH_FIRE_PER_UNIT, N_KILL_WITH_ICE_PER_UNIT, N_KILL_WITH_LIGHTNING_PER_UNIT, N_KILL_WITH_DARK_PER_UNIT, N_KILL_WITH_NATURE_MAGIC_PER_UNIT,
                    N_KILL_WITH_BOW_PER_UNIT, N_KILL_WITH_GUN_PER_UNIT, N_KILL_WITH_SPEAR_PER_UNIT, N_KILL_WITH_DUAL_WIELD_PER_UNIT, N_KILL_WITH_MELEE_PER_UNIT, N_KILL_WITH_TRAP_PER_UNIT)
        }

        /**
         * The lookup key is "ACHSTAT." plus the entry name, so renaming an entry also needs a
         * matching bundle key.
         */
        fun getName() = bundle("ACHSTAT.$this")

        fun perBattle() = this == N_PARTY_MEMBER_BATTLE_INIT

        fun perDungeon() = this == N_USE_MAGIC_PER_DUNGEON

        /**
         * Entries that return true are counted per model in the party statMap, and progress shows
         * the best party member's count for them. N_SUMMON_BEAST counts here even though its name
         * lacks PER_UNIT, while N_KILL_WITH_ELEMENTAL_MAGIC and N_KILL_WITH_BOW are counted
         * game-wide.
         */
        fun perUnit() = when (this) {
            N_KILL_WITH_ICE_PER_UNIT, N_KILL_WITH_FIRE_PER_UNIT, N_KILL_WITH_LIGHTNING_PER_UNIT, N_KILL_WITH_DARK_PER_UNIT,
            N_SUMMON_BEAST, N_KILL_BEAST_WITH_BOW_PER_UNIT, N_KILL_WITH_SPEAR_PER_UNIT, N_KILL_WITH_GUN_PER_UNIT,
            N_KILL_WITH_DUAL_WIELD_PER_UNIT, N_KILL_WITH_NATURE_MAGIC_PER_UNIT, N_KILL_WITH_BOW_PER_UNIT, N_KILL_WITH_MELEE_PER_UNIT,
            N_KILL_WITH_TRAP_PER_UNIT, N_KILL_PER_UNIT -> true

            else -> false
        }

        /**
         * These names do not always match ACHIEVEMENT.iconName for the linked achievement: nature
         * magic maps to "nature" here but to "nature_magic" there.
         */
        val iconName: String
            get() = when (this) {
                N_KILL_WITH_ICE_PER_UNIT -> "ice"
                N_KILL_WITH_FIRE_PER_UNIT -> "fire"
                N_KILL_WITH_LIGHTNING_PER_UNIT -> "lightning"
                N_KILL_WITH_DARK_PER_UNIT -> "dark"
                N_KILL_WITH_SPEAR_PER_UNIT -> "spear"
                N_KILL_WITH_GUN_PER_UNIT -> "gun"
                N_KILL_WITH_DUAL_WIELD_PER_UNIT -> "dual_wield"
                N_KILL_WITH_NATURE_MAGIC_PER_UNIT -> "nature"
                N_KILL_WITH_BOW_PER_UNIT -> "bow"
                N_KILL_WITH_MELEE_PER_UNIT -> "melee"
                N_KILL_WITH_TRAP_PER_UNIT -> "kill_trap"
                N_KILL_WITH_ELEMENTAL_MAGIC -> "elemental"
                else -> ""
            }

        /**
         * Reverse of ACHIEVEMENT.stat. checkAchievement uses it to find what to grant, and a null
         * result means a count past n grants nothing.
         */
        val achievement
            get() = when (this) {
                N_KILL_WITH_ICE_PER_UNIT -> ACHIEVEMENT.ACH_KILL_35_WITH_ICE_PER_UNIT
                N_KILL_WITH_FIRE_PER_UNIT -> ACHIEVEMENT.ACH_KILL_35_WITH_FIRE_PER_UNIT
                N_KILL_WITH_LIGHTNING_PER_UNIT -> ACHIEVEMENT.ACH_KILL_35_WITH_LIGHTNING_PER_UNIT
                N_KILL_WITH_DARK_PER_UNIT -> ACHIEVEMENT.ACH_KILL_25_WITH_DARK_PER_UNIT
                N_SUMMON_BEAST -> ACHIEVEMENT.ACH_SUMMON_BEAST_30
                N_KILL_BEAST_WITH_BOW_PER_UNIT -> ACHIEVEMENT.ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT
                N_KILL_WITH_SPEAR_PER_UNIT -> ACHIEVEMENT.ACH_KILL_20_WITH_SPEAR_PER_UNIT
                N_KILL_WITH_GUN_PER_UNIT -> ACHIEVEMENT.ACH_KILL_30_WITH_GUN_PER_UNIT
                N_KILL_WITH_DUAL_WIELD_PER_UNIT -> ACHIEVEMENT.ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT
                N_KILL_WITH_ELEMENTAL_MAGIC -> ACHIEVEMENT.ACH_KILL_60_WITH_ELEMENTAL_MAGIC
                N_KILL_WITH_BOW -> ACHIEVEMENT.ACH_KILL_60_WITH_BOW
                N_KILL_WITH_NATURE_MAGIC -> ACHIEVEMENT.ACH_KILL_40_WITH_NATURE_MAGIC
                N_KILL_NEUTRAL_PARTIES -> ACHIEVEMENT.ACH_KILL_30_NEUTRAL_PARTIES
                N_POISONING -> ACHIEVEMENT.ACH_POISON_60
                N_KILL_WITH_TRAP -> ACHIEVEMENT.ACH_KILL_50_WITH_TRAP
                else -> null
            }
    }

    enum class ACHIEVEMENT {
        ACH_GAMEOVER_1, ACH_GAMEOVER_10, ACH_GAMEOVER_25,
        ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE, ACH_DEFEAT_NOG_DUNGEON_MODE, ACH_DEFEAT_QUEST_MODE, ACH_KILL_35_WITH_FIRE_PER_UNIT, ACH_KILL_35_WITH_ICE_PER_UNIT,
        ACH_KILL_35_WITH_LIGHTNING_PER_UNIT, ACH_KILL_25_WITH_DARK_PER_UNIT, ACH_KILL_60_WITH_ELEMENTAL_MAGIC,
        ACH_SUMMON_BEAST_30, ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT, ACH_KILL_60_WITH_BOW, ACH_KILL_30_WITH_GUN_PER_UNIT,
        ACH_KILL_20_WITH_SPEAR_PER_UNIT, ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT, ACH_KILL_40_WITH_NATURE_MAGIC, ACH_KILL_30_NEUTRAL_PARTIES, ACH_POISON_60,
        ACH_KILL_50_WITH_TRAP, ACH_RESERVE_SOUL_25, ACH_WIN_A_BATTLE_WITH_ONE_MAN,
        CLEAR_DUNGEON_WITHOUT_MAGIC, ACH_DEFEAT_ABYSSAL_GATE;

        /**
         * The key is "ACHIEVEMENT." plus the entry name, and desc adds "_desc" to the same key.
         */
        fun getName() = I18NManager.getBundle("ACHIEVEMENT.$this")
        val desc
            get() = I18NManager.getBundle("ACHIEVEMENT.$this" + "_desc")
        /**
         * The target shown in the progress strings. Achievements not listed default to 1, because
         * they are granted by a single event through setAchievement.
         */
        val n
            get() = when (this) {
                ACH_KILL_35_WITH_FIRE_PER_UNIT, ACH_KILL_35_WITH_ICE_PER_UNIT, ACH_KILL_35_WITH_LIGHTNING_PER_UNIT -> 35
                ACH_KILL_60_WITH_ELEMENTAL_MAGIC, ACH_KILL_60_WITH_BOW, ACH_POISON_60 -> 60
                ACH_KILL_40_WITH_NATURE_MAGIC -> 40
                ACH_KILL_30_WITH_GUN_PER_UNIT, ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT, ACH_SUMMON_BEAST_30, ACH_KILL_30_NEUTRAL_PARTIES -> 30
                ACH_GAMEOVER_10 -> 10
                ACH_KILL_50_WITH_TRAP -> 50
                ACH_GAMEOVER_25, ACH_RESERVE_SOUL_25, ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT, ACH_KILL_25_WITH_DARK_PER_UNIT -> 25
                ACH_KILL_20_WITH_SPEAR_PER_UNIT -> 20
                else -> 1
            }

        /**
         * Null for achievements granted directly (boss defeats, one-man win, no-magic clear, and
         * others), so progress and progressOfUnit are null for them. All three game-over tiers
         * share N_GAMEOVER and differ only in their n.
         */
        val stat
            get() = when (this) {
                ACH_GAMEOVER_1, ACH_GAMEOVER_10, ACH_GAMEOVER_25 -> ACHSTAT.N_GAMEOVER
                ACH_KILL_35_WITH_FIRE_PER_UNIT -> ACHSTAT.N_KILL_WITH_FIRE_PER_UNIT
                ACH_KILL_35_WITH_ICE_PER_UNIT -> ACHSTAT.N_KILL_WITH_ICE_PER_UNIT
                ACH_KILL_35_WITH_LIGHTNING_PER_UNIT -> ACHSTAT.N_KILL_WITH_LIGHTNING_PER_UNIT
                ACH_KILL_25_WITH_DARK_PER_UNIT -> ACHSTAT.N_KILL_WITH_DARK_PER_UNIT
                ACH_SUMMON_BEAST_30 -> ACHSTAT.N_SUMMON_BEAST
                ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT -> ACHSTAT.N_KILL_BEAST_WITH_BOW_PER_UNIT
                ACH_KILL_20_WITH_SPEAR_PER_UNIT -> ACHSTAT.N_KILL_WITH_SPEAR_PER_UNIT
                ACH_KILL_30_WITH_GUN_PER_UNIT -> ACHSTAT.N_KILL_WITH_GUN_PER_UNIT
                ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT -> ACHSTAT.N_KILL_WITH_DUAL_WIELD_PER_UNIT
                ACH_KILL_60_WITH_ELEMENTAL_MAGIC -> ACHSTAT.N_KILL_WITH_ELEMENTAL_MAGIC
                ACH_KILL_60_WITH_BOW -> ACHSTAT.N_KILL_WITH_BOW
                ACH_KILL_40_WITH_NATURE_MAGIC -> ACHSTAT.N_KILL_WITH_NATURE_MAGIC
                ACH_KILL_30_NEUTRAL_PARTIES -> ACHSTAT.N_KILL_NEUTRAL_PARTIES
                ACH_POISON_60 -> ACHSTAT.N_POISONING
                ACH_KILL_50_WITH_TRAP -> ACHSTAT.N_KILL_WITH_TRAP
                else -> null
            }

        /**
         * Null once achieved. A per-unit stat is shown only while InputManager.inGame is true and
         * a player party exists, and it uses the member with the highest count: members at 3, 12
         * and 7 ice kills give "(12/35)". Game-wide stats read getGameStat clamped at 0, so 4 game
         * overs on ACH_GAMEOVER_10 give "(4/10)". A missing Global.ac counts as 0.
         */
        val progress
            get() = if (Global.ac?.isAchieved(this) == true) null else {
                stat?.let { stat_ ->
                    if (stat_.perUnit()) {
                        if (InputManager.inGame) {
                            if (stat_.perUnit()) {
                                Global.mc.playerParty?.let { party_ ->
                                    val unit_ = party_.members.maxBy { unit ->
                                        Global.ac?.getUnitStat(unit, stat_) ?: 0
                                    }
                                    val progress_ = Global.ac?.getUnitStat(unit_, stat_) ?: 0
                                    if (progress_ == 0) "(0/$n)" else "(${progress_}/${n})"
                                }
                            } else {
                                Global.mc.playerParty?.let { party_ ->
                                    val progress_ = Global.ac?.getPartyStat(party_, stat_) ?: 0
                                    "(${progress_}/${n})"
                                }
                            }
                        } else null
                    } else {
                        "(${max(0, Global.ac?.getGameStat(stat_) ?: 0)}/${n})"
                    }
                }
            }

        /**
         * Same selection as progress, but it does not hide achieved entries and it names the
         * leading member: 12 ice kills by that member give "VIP: <nameToShow> (12/35)". A top
         * count of 0 shows no name.
         */
        val progressOfUnit
            get() = stat?.let {  stat_ ->
                if (stat_.perUnit()) {
                    if (InputManager.inGame) {
                        if (stat_.perUnit()) {
                            Global.mc.playerParty?.let { party_ ->
                                val unit_ = party_.members.maxBy { unit ->
                                    Global.ac?.getUnitStat(unit, stat_) ?: 0
                                }
                                val progress_ = Global.ac?.getUnitStat(unit_, stat_) ?: 0
                                if (progress_ == 0) "(0/$n)" else "VIP: ${unit_.nameToShow} (${progress_}/${n})"
                            }
                        } else {
                            Global.mc.playerParty?.let { party_ ->
                                val progress_ = Global.ac?.getPartyStat(party_, stat_) ?: 0
                                "(${progress_}/${n})"
                            }
                        }
                    } else {
                        null
                    }
                } else {
                    "(${max(0, Global.ac?.getGameStat(stat_) ?: 0)}/${n})"
                }
            }

        /**
         * The when has no else, so it must cover every entry. Adding an ACHIEVEMENT entry fails to
         * compile until it is mapped here and in unlock.
         */
        val iconName: String
            get() = when (this) {
                ACH_KILL_35_WITH_FIRE_PER_UNIT -> "fire"
                ACH_KILL_35_WITH_ICE_PER_UNIT -> "ice"
                ACH_KILL_35_WITH_LIGHTNING_PER_UNIT -> "lightning"
                ACH_KILL_25_WITH_DARK_PER_UNIT -> "dark"
                ACH_KILL_60_WITH_ELEMENTAL_MAGIC -> "elemental"
                ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT -> "kill_beast"
                ACH_KILL_20_WITH_SPEAR_PER_UNIT -> "spear"
                ACH_KILL_30_WITH_GUN_PER_UNIT -> "gun"
                ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT -> "dual_wield"
                ACH_KILL_60_WITH_BOW -> "bow"
                ACH_KILL_30_NEUTRAL_PARTIES -> "kill_neutral"
                ACH_SUMMON_BEAST_30 -> "summon_beast"
                ACH_KILL_40_WITH_NATURE_MAGIC -> "nature_magic"
                ACH_KILL_50_WITH_TRAP -> "kill_trap"
                ACH_POISON_60 -> "poison"
                ACH_GAMEOVER_1 -> "gameover1"
                ACH_GAMEOVER_10 -> "gameover10"
                ACH_GAMEOVER_25 -> "gameover25"
                ACH_RESERVE_SOUL_25 -> "soul"
                ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE -> "masked_archer"
                ACH_DEFEAT_NOG_DUNGEON_MODE -> "nog"
                CLEAR_DUNGEON_WITHOUT_MAGIC -> "no_magic"
                ACH_WIN_A_BATTLE_WITH_ONE_MAN -> "one_man_win"
                ACH_DEFEAT_QUEST_MODE -> "quest"
                ACH_DEFEAT_ABYSSAL_GATE -> "abyssal_gate"
            }

        /**
         * A slash-separated list of object names that achUnlock passes to Global.mpm.unLock and
         * that unlockInfo splits for display. The game-over tiers return null and unlock nothing.
         */
        val unlock
            get() = when (this) {
                ACH_DEFEAT_ABYSSAL_GATE -> "DebugParty/DebugQuestParty"
                ACH_GAMEOVER_1, ACH_GAMEOVER_10, ACH_GAMEOVER_25 -> null
                ACH_KILL_35_WITH_FIRE_PER_UNIT -> "ApprenticeOfFire/Pyromancer"
                ACH_KILL_35_WITH_ICE_PER_UNIT -> "ApprenticeOfIce/Cryomancer"
                ACH_KILL_35_WITH_LIGHTNING_PER_UNIT -> "ApprenticeOfLightning/ElectroMage"
                ACH_KILL_25_WITH_DARK_PER_UNIT -> "DarkAcolyte/Warlock/DreadLord"
                ACH_KILL_60_WITH_ELEMENTAL_MAGIC -> "SacredElementalist/MageParty"
                ACH_SUMMON_BEAST_30 -> "DruidOfBeast/BeastMaster"
                ACH_KILL_25_BEAST_WITH_BOW_PER_UNIT -> "Hunter/MasterHunter/Scout/VenomStrider"
                ACH_KILL_60_WITH_BOW -> "DivineArcher/RangerParty"
                ACH_KILL_30_WITH_GUN_PER_UNIT -> "Mechanic/Gunner/Sniper/Gunslinger"
                ACH_KILL_20_WITH_SPEAR_PER_UNIT -> "Spearman/Lancer/DragonSlayer"
                ACH_KILL_30_WITH_DUAL_WIELD_PER_UNIT -> "Brawler/TwinBlade"
                ACH_KILL_40_WITH_NATURE_MAGIC -> "ApprenticeOfNature/NatureMage/Hermit"
                ACH_KILL_30_NEUTRAL_PARTIES -> "NecromancerPlayerParty/Necromancer/UmbraNecromancer"
                ACH_POISON_60 -> "Witch/Hag"
                ACH_KILL_50_WITH_TRAP -> "Mechanic/Tinkerer/Machinist"
                ACH_RESERVE_SOUL_25 -> "Mechanic/Alchemist/Philosopher"
                ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE -> "Noble/NobleParty"
                ACH_DEFEAT_NOG_DUNGEON_MODE -> "CustomParty/CustomQuestParty"
                CLEAR_DUNGEON_WITHOUT_MAGIC -> "KnightParty"
                ACH_WIN_A_BATTLE_WITH_ONE_MAN -> "Rogue/RogueAssassin/RogueParty"
                ACH_DEFEAT_QUEST_MODE -> "CustomDifficulty"
            }

        /**
         * Each name becomes " - [GREEN]<name>[]:" with its description on the next indented line,
         * and the blocks are joined by a blank line. The final trim removes the first block's
         * leading space. "Witch/Hag" gives two blocks, and a null unlock gives null.
         */
        val unlockInfo
            get() = unlock?.split('/')?.map { unlock_ ->
                " - [GREEN]${I18NManager.getObjName(unlock_)}[]:\n   ${I18NManager.getObjDesc(unlock_)}"
            }?.joinToString("\n\n")?.trim()
    }

    /**
     * When true, every stat change shows "STAT/count" as a big message. Marked transient so that
     * serializers which honor the flag skip it.
     */
    @Transient
    var debug = false
    /**
     * Game-wide counters only; per-model counts live in the player party's statMap.
     */
    var stats = HashMap<ACHSTAT, Int>()
    /**
     * Being a set, a second add of the same achievement changes nothing, and setAchievement relies
     * on contains to fire its side effects only once.
     */
    var achievements = HashSet<ACHIEVEMENT>()

    /**
     * The default targetData is read from Global.cm when the call is made, so the nature-magic
     * check reflects whatever ability is currently targeted.
     */
    fun checkAchievementOnDeath(unit: UnitModel, caster: Model?, info: StatChangeInfo?, targetData: TargetData? = Global.cm.currentTargetData) {
        val casterUnit = caster as? UnitModel
        // Only non-summoned player characters count as party deaths.
        if (unit.party == Global.mc.playerParty && unit.summonedType == ESummonType.NotSummon && unit.unitType == EUnitType.CHAR) {
            Global.mc.env.playerStats?.let { it.totalDeath++ }
        }
        // A trap or device kill takes this branch even when its owner is not in the player party.
        // In that case the else-if below is skipped and the kill is not credited at all.
        if ((unit.party != Global.mc.playerParty && unit.unitType == EUnitType.CHAR) && casterUnit != null && (casterUnit is ObstacleModel || casterUnit is DeviceModel)) {
            // Kills by traps and devices are credited to the unit behind them
            val attacker_ = casterUnit.attacker ?: (casterUnit as? ObstacleModel)?.activator
            if (attacker_?.party == Global.mc.playerParty) {
                addStat(attacker_, ACHSTAT.N_KILL_PER_UNIT)
                addStat(ACHSTAT.N_KILL_WITH_TRAP)
                addStat(attacker_, ACHSTAT.N_KILL_WITH_TRAP_PER_UNIT)
                Global.mc.env.playerStats?.let { it.totalKill++ }
            }
        } else if (casterUnit != null && (Global.mc.playerParty == casterUnit.party) && (unit.party != Global.mc.playerParty) && unit.unitType == EUnitType.CHAR) {
            addStat(casterUnit, ACHSTAT.N_KILL_PER_UNIT)
            Global.mc.env.playerStats?.let { it.totalKill++ }
            // Decided by the targeted ability's school, not by damage type, so one nature-magic
            // kill can also be counted again in the damage-type when below.
            if ((targetData?.ability?.info?.school) == SchoolOfAbility.NatureMagic) {
                addStat(ACHSTAT.N_KILL_WITH_NATURE_MAGIC)
                addStat(casterUnit, ACHSTAT.N_KILL_WITH_NATURE_MAGIC_PER_UNIT)
            }

            // A null info falls to the empty else, so only N_KILL_PER_UNIT and the nature check
            // above are counted.
            when (info?.dmgType) {
                EDmgType.PhysicalMelee -> {
                    // Only weapon attacks count; melee damage from other sources adds no weapon
                    // stat.
                    if (info.isWeaponAttack()) {
                        // Dual wield is checked first, so a spear in the main hand with a melee
                        // weapon in the off hand counts as dual wield, not spear.
                        if (casterUnit.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.isMeleeWeapon == true && casterUnit.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.isMeleeWeapon == true) {
                            addStat(casterUnit, ACHSTAT.N_KILL_WITH_DUAL_WIELD_PER_UNIT)
                        } else {
                            if (casterUnit.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType == ItemModel.EWeaponType.Spear) {
                                addStat(casterUnit, ACHSTAT.N_KILL_WITH_SPEAR_PER_UNIT)
                            } else {
                                addStat(casterUnit, ACHSTAT.N_KILL_WITH_MELEE_PER_UNIT)
                            }
                        }
                    }
                }
                EDmgType.PhysicalRanged -> {
                    if (info.isWeaponAttack()) {
                        // A bow is looked for only in the off-hand slot. A bow kill adds the
                        // game-wide and per-unit bow counts, plus the beast count when the victim
                        // is a Beast.
                        if (casterUnit.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Bow) {
                            addStat(ACHSTAT.N_KILL_WITH_BOW)
                            addStat(casterUnit, ACHSTAT.N_KILL_WITH_BOW_PER_UNIT)
                            if (unit.isInCategory(EUnitCategory.Beast)) {
                                addStat(casterUnit, ACHSTAT.N_KILL_BEAST_WITH_BOW_PER_UNIT)
                            }
                        } else if (casterUnit.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType == ItemModel.EWeaponType.Gun) {
                            addStat(casterUnit, ACHSTAT.N_KILL_WITH_GUN_PER_UNIT)
                        } else if (casterUnit.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.weaponType == ItemModel.EWeaponType.Gun) {
                            addStat(casterUnit, ACHSTAT.N_KILL_WITH_GUN_PER_UNIT)
                        }
                    }
                }
                // Fire, ice and lightning each add to the shared elemental count as well as their
                // per-unit count. Dark adds only its per-unit count.
                EDmgType.Fire -> {
                    addStat(casterUnit, ACHSTAT.N_KILL_WITH_FIRE_PER_UNIT)
                    addStat(ACHSTAT.N_KILL_WITH_ELEMENTAL_MAGIC)
                }
                EDmgType.Ice -> {
                    addStat(casterUnit, ACHSTAT.N_KILL_WITH_ICE_PER_UNIT)
                    addStat(ACHSTAT.N_KILL_WITH_ELEMENTAL_MAGIC)
                }
                EDmgType.Lightning -> {
                    addStat(casterUnit, ACHSTAT.N_KILL_WITH_LIGHTNING_PER_UNIT)
                    addStat(ACHSTAT.N_KILL_WITH_ELEMENTAL_MAGIC)
                }
                EDmgType.Dark -> {
                    addStat(casterUnit, ACHSTAT.N_KILL_WITH_DARK_PER_UNIT)
                }
                else -> {
                }
            }
        }
        // Runs for every death in dungeon mode whatever the killer or party, and repeated hits are
        // harmless because setAchievement ignores achievements already held.
        if (Global.gameMode == Environment.EGameMode.Dungeon) {
            if (unit.charInfoName.equalsAmong("Nigus", "Shoogos", "ShadeFang", "Demeter")) {
                setAchievement(ACHIEVEMENT.ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE)
            } else if (unit.raceName == "BansheeLord") {
                setAchievement(ACHIEVEMENT.ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE)
            } else if (unit.className.equalsAmong("MaskedArcher", "FrostMage")) {
                setAchievement(ACHIEVEMENT.ACH_DEFEAT_MASKED_ARCHER_DUNGEON_MODE)
            } else if (unit.raceName == "FalseGod") {
                setAchievement(ACHIEVEMENT.ACH_DEFEAT_NOG_DUNGEON_MODE)
            }
        }
    }

    /**
     * Does nothing while the tutorial runs in game, unless worksOnTutorial is set. A second grant
     * of the same achievement also does nothing.
     */
    fun setAchievement(ach: ACHIEVEMENT, worksOnTutorial: Boolean = false) {
        if (!worksOnTutorial && InputManager.inGame && TutorialManager.isRunning) {
            return
        }

        if (!achievements.contains(ach)) {
            achievements.add(ach)
            Global.apiManager?.setAchievement(ach)
            // Saved after the add, so the stored set already includes the new achievement.
            SaveManager.saveAchievements()
            MessageManager.showAchievement(ach)
            achUnlock(ach)
        }
    }

    @Throws(FileNotFoundException::class)
    fun achUnlock(ach: ACHIEVEMENT) {
        var unlock = false
        ach.unlock?.let {
            Global.mpm?.run { unlock = unLock(it) }
            if (unlock) {
                SaveManager.saveMetaProgress()
            }
        }
    }

    /**
     * Wipes the game-wide counts, the local set and the platform's record, then saves. Per-model
     * counts in the party statMap are left as they are.
     */
    fun clearAchievements() {
        stats.clear()
        achievements.clear()
        Global.apiManager?.clearAchievements()
        SaveManager.saveAchievements()
    }

    fun isAchieved(ac: ACHIEVEMENT): Boolean {
        return achievements.contains(ac)
    }

    @Throws(FileNotFoundException::class)
    fun synchronizeAchievements() {
        if (Global.apiManager != null) {
            for (ac in ACHIEVEMENT.entries) {
                if (Global.apiManager?.isAchieved(ac) == true) {
                    setAchievement(ac)
                }
            }
            for (ac in achievements) {
                Global.apiManager?.setAchievement(ac)
                achUnlock(ac)
            }
        }
    }

    /**
     * num is the current count, so callers pass the total after incrementing.
     */
    fun checkAchievement(achStat: ACHSTAT, num: Int) {
        when (achStat) {
            // Only the highest tier reached is granted in one call: num 12 grants ACH_GAMEOVER_10
            // but not ACH_GAMEOVER_1.
            ACHSTAT.N_GAMEOVER -> {
                if (num >= 25) {
                    setAchievement(ACHIEVEMENT.ACH_GAMEOVER_25)
                } else if (num >= 10) {
                    setAchievement(ACHIEVEMENT.ACH_GAMEOVER_10)
                } else if (num >= 1) {
                    setAchievement(ACHIEVEMENT.ACH_GAMEOVER_1)
                }
            }
            // This stat never grants anything here.
            ACHSTAT.N_USE_MAGIC_PER_DUNGEON -> {

            }
            else -> {
                // For example, N_KILL_WITH_SPEAR_PER_UNIT has n 20, so a count of 20 grants
                // ACH_KILL_20_WITH_SPEAR_PER_UNIT. Later counts call setAchievement again, which
                // returns early.
                if (achStat.n > 0) {
                    if (num >= achStat.n) {
                        achStat.achievement?.let { setAchievement(it) }
                    }
                }
            }
        }
    }

    fun clearStats() {
        // Removes statMap entries for units in none of members, membersBefore or membersTown, and
        // for every party except the player party. Keys of other types are kept.
        Global.mc.playerParty?.run {
            this.statMap?.let {  map_ ->
                val rem_ = ArrayList<Model>()
                val members = members
                val membersTown = membersTown
                val membersBefore = membersBefore
                for (model_ in map_) {
                    when (model_.key) {
                        is UnitModel -> {
                            if (!members.contains(model_.key as UnitModel, true)
                                    && !(membersBefore?.contains(model_.key as UnitModel, true) == true)
                                    && !(membersTown?.contains(model_.key as UnitModel, true) == true)) {
                                rem_.add(model_.key)
                            }
                        }
                        is Party -> {
                            if (model_.key != this) {
                                rem_.add(model_.key)
                            }
                        }
                    }
                }
                // Removals are collected first and applied after the loop, so the map is not
                // changed while it is being iterated.
                for (model_ in rem_) {
                    map_.remove(model_)
                }
            }
        }
    }

    /**
     * Creates the map lazily. Counts are always stored in the player party's map under the given
     * model, and nothing happens when the model or the player party is null.
     */
    fun addStat(model: Model?, achStat: ACHSTAT) {
        if (Global.mc.playerParty?.statMap == null) {
            Global.mc.playerParty?.statMap = HashMap()
        }

        Global.mc.playerParty?.statMap.let { map_ ->
            if (map_ != null && model != null) {
                if (map_[model] == null) {
                    map_[model] = HashMap()
                }

                val unitMap_ = map_[model]
                // Starts from 0 when there is no entry yet. A member at 34 ice kills becomes 35,
                // which the check below turns into ACH_KILL_35_WITH_ICE_PER_UNIT.
                var n_ = (unitMap_?.get(achStat) ?: 0) + 1
                unitMap_?.set(achStat, n_)

                checkAchievement(achStat, n_)
                if (debug) {
                    MessageManager.showBigMessage("$achStat/$n_")
                }
            }
        }
    }

    /**
     * Overwrites the count without calling checkAchievement, so setting a value past the threshold
     * grants nothing until the next addStat.
     */
    fun setStat(model: Model?, achStat: ACHSTAT, n: Int) {
        if (Global.mc.playerParty?.statMap == null) {
            Global.mc.playerParty?.statMap = HashMap()
        }

        Global.mc.playerParty?.statMap.let { map_ ->
            if (map_ != null && model != null) {
                if (map_[model] == null) {
                    map_[model] = HashMap()
                }

                val unitMap_ = map_[model]
                unitMap_?.set(achStat, n)

                if (debug) {
                    MessageManager.showBigMessage("$achStat/$n")
                }
            }
        }
    }

    fun addStat(achStat: ACHSTAT) {
        // Missing entries start at 0, and the check runs after the debug message.
        var n_ = (stats[achStat] ?: 0) + 1
        stats[achStat] = n_
        if (debug) {
            MessageManager.showBigMessage("$achStat/$n_")
        }

        checkAchievement(achStat, n_)
    }

    /**
     * Reads from the unit's own party map, while addStat writes to the player party's map, so
     * counts are found only for units in the player party. Any missing link gives 0.
     */
    fun getUnitStat(unit: UnitModel?, achStat: ACHSTAT): Int {
        return unit?.party?.statMap?.let { map_ ->
            unit?.let { map_[it]?.getOrNull(achStat) } ?: 0
        } ?: 0
    }

    /**
     * Looks up the party as a key in its own map; an absent map or entry gives 0.
     */
    fun getPartyStat(party: Party, achStat: ACHSTAT): Int {
        return party.statMap?.let { map_ ->
            map_[party]?.get(achStat)
        } ?: 0
    }

    fun getGameStat(achStat: ACHSTAT): Int {
        return stats[achStat] ?: 0
    }
}
