/*
 * Defines the game's stat identifiers and the fixed rules attached to each of them. Real stats
 * such as STR, HP or FIRE_PROT sit in one enum alongside grouping entries such as BaseStat,
 * DefensiveStat, Knowledge, Mastery, Resource, ATTACK_STAT, DAMAGE, HIT_RATE and CRIT. getParent
 * and getChildren connect the real stats to those grouping entries, and the companion arrays list
 * fixed sets of stats. Every method is a `when` lookup on the constant, so changing a stat's
 * behaviour means editing each table that names it. Text methods build I18NManager keys from the
 * constant name, and icon methods turn a name into a TextureRegion through Global.assets, so their
 * output depends on what those two hold.
 */
package com.jalnetor.game.stats

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.basics.Node
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.items.EEquipStat
import com.jalnetor.game.model.items.ItemModel

/**
 * Declaration order is part of the contract: get(v) resolves a number by position in this list, so
 * inserting, removing or reordering constants changes which stat an existing number means.
 * Constant names are also used verbatim as translation keys by getName and its siblings, so
 * renaming one needs matching bundle entries.
 */
enum class EStat {
    PARTYSTAT, HP, MAXHP, FEAR, AP, MAXAP, MOVE, JUMP, EXP, MAXEXP, LVL, CLASSLVL,
    STR, DEX, INT, CON, AGI, CHA, DODGE, DEF,
    ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL,
    MELEE_COMBAT_LVL, RANGED_COMBAT_LVL, WARDING_LVL, SHADOW_ARTS_LVL,
    SURVIVAL_LVL, ENGINEERING_LVL,
    DEBUFF_RESIST, FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT,
    EQUIP_DAM, EQUIP_ACC, EQUIP_CRIT, MAIN_HAND_DAM, MAIN_HAND_ACC, MAIN_HAND_CRIT,
    OFF_HAND_DAM, OFF_HAND_ACC, OFF_HAND_CRIT, CRIT_MAG, COLLIED_MAG, MAX_ENDURE, ENDURE,
    MAIN_HAND_RANGED_DAM, MAIN_HAND_RANGED_ACC, MAIN_HAND_RANGED_CRIT,
    OFF_HAND_RANGED_DAM, OFF_HAND_RANGED_ACC, OFF_HAND_RANGED_CRIT,
    ATTACK_RANGE, ATTACK_SPLASH, MAGIC_DAM, MAGIC_ACC, BLOCK, ABS_PHY_DAM, ABS_PHY_ACC, ABS_PHY_CRIT,
    SWORD_MASTERY, AXE_MASTERY, CLUB_MASTERY, SPEAR_MASTERY, BOW_MASTERY, GUN_MASTERY,
    SHIELD_MASTERY, ARMOR_MASTERY, DUAL_WIELD_MASTERY, DUAL_GUN_MASTERY, BLADE_AND_GUN_MASTERY,
    TWO_HANDED_MASTERY, FIRE_MASTERY, LIGHTNING_MASTERY, POISON_MASTERY,
    ICE_MASTERY, HOLY_MASTERY, DARK_MASTERY,
    Mana, MaxMana, ManaCharge, Rage, MaxRage, RageCharge,
    Gold, Soul, Hire, MaxHire, Portal, Food, Alignment, Arrows, MaxArrows, None, Security,
    SUB_CLASSLVL, ABS_PHY_RANGED_DAM,
    BaseStat, Knowledge, Mastery, Resource, DefensiveStat, ATTACK_STAT, DAMAGE, HIT_RATE, CRIT,
    WEAPON_MASTERY, MAGIC_MASTERY, MAGIC_PROTECTION,
    ELEMENTAL_PROT,
    LCK;

    companion object {
        /**
         * Maps a position number back to a constant, the reverse of ordinal.
         */
        fun get(v: Int): EStat{
            // Scans the cached values array linearly; for an in-range v this gives the same result
            // as values[v], e.g. get(1) returns HP and get(0) returns PARTYSTAT.
            for((index, value) in values.withIndex()){
                if(index == v){ return value }
            }
            // Reached for any v below 0 or at least values.size, so callers feeding stored numbers
            // must expect this exception rather than a null.
            throw Exception("Wrong stat enum number $v")
        }

        /**
         * List of basic stats
         */
        val basicStats = arrayOf(STR, DEX, INT, CON, AGI, LCK, CHA, MOVE, JUMP)
        /**
         * Unlike basicStats this also holds MAXHP, MAXAP, DEF, DODGE and the six elemental
         * protections, 19 entries in all; BLOCK and DEBUFF_RESIST are not among them.
         */
        val baseStats = arrayOf(MAXHP, MAXAP, STR, DEX, INT, CON, AGI, LCK, CHA, MOVE, JUMP,
                DEF, DODGE, FIRE_PROT, ICE_PROT, LIGHTNING_PROT, BLIGHT_PROT, DARK_PROT, HOLY_PROT)

        /**
         * Same ten stats, in the same order, that isKnowledge accepts and that getChildren returns
         * for Knowledge.
         */
        val knowledgeStats = arrayOf(ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL, MELEE_COMBAT_LVL,
                RANGED_COMBAT_LVL, WARDING_LVL, SHADOW_ARTS_LVL, SURVIVAL_LVL, ENGINEERING_LVL)

        /**
         * Seventeen entries: the eleven of weaponMasteryStats followed by the six of
         * magicMasteryStats. BLADE_AND_GUN_MASTERY is not included, matching isMastery.
         */
        val masteryStats = arrayOf(
                EStat.SWORD_MASTERY, EStat.AXE_MASTERY, EStat.CLUB_MASTERY, EStat.SPEAR_MASTERY, EStat.BOW_MASTERY,
                EStat.GUN_MASTERY, EStat.SHIELD_MASTERY, EStat.ARMOR_MASTERY,
                EStat.DUAL_WIELD_MASTERY, EStat.DUAL_GUN_MASTERY, EStat.TWO_HANDED_MASTERY,
                EStat.FIRE_MASTERY, EStat.LIGHTNING_MASTERY, EStat.POISON_MASTERY,
                EStat.ICE_MASTERY, EStat.HOLY_MASTERY, EStat.DARK_MASTERY
        )
        /**
         * The first eleven entries of masteryStats; also identical to getChildren for
         * WEAPON_MASTERY.
         */
        val weaponMasteryStats = arrayOf(
                EStat.SWORD_MASTERY, EStat.AXE_MASTERY, EStat.CLUB_MASTERY, EStat.SPEAR_MASTERY, EStat.BOW_MASTERY,
                EStat.GUN_MASTERY, EStat.SHIELD_MASTERY, EStat.ARMOR_MASTERY,
                EStat.DUAL_WIELD_MASTERY, EStat.DUAL_GUN_MASTERY, EStat.TWO_HANDED_MASTERY
        )
        /**
         * Identical to getChildren for MAGIC_MASTERY; each entry has a damage type in
         * getMasteryDmgType.
         */
        val magicMasteryStats = arrayOf(
                EStat.FIRE_MASTERY, EStat.LIGHTNING_MASTERY, EStat.POISON_MASTERY,
                EStat.ICE_MASTERY, EStat.HOLY_MASTERY, EStat.DARK_MASTERY
        )
        /**
         * Same ten stats that getParent maps to DefensiveStat, so each of these reports
         * isRatioStat as true.
         */
        val defStats = arrayOf(DEF, BLOCK, DODGE, DEBUFF_RESIST, FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT)

        /**
         * values() builds a new array on every call, so one copy is kept here and reused by get.
         * Like the other arrays in this companion it is a shared mutable array, so callers must
         * not write into it.
         */
        val values = values()
    }

    /**
     * Category this stat is grouped under, or null
     */
    fun getParent(): EStat? {
        // The hierarchy can be two levels deep: MAIN_HAND_DAM gives DAMAGE, DAMAGE gives
        // ATTACK_STAT, and ATTACK_STAT falls to else and gives null. getParent never returns
        // WEAPON_MASTERY, MAGIC_MASTERY or MAGIC_PROTECTION, even though getChildren lists members
        // under them.
        when(this){
            STR, DEX, INT, CON, AGI, LCK, CHA -> return BaseStat
            DEF, DODGE, DEBUFF_RESIST, FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT, BLOCK -> return DefensiveStat
            ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL, MELEE_COMBAT_LVL,
            RANGED_COMBAT_LVL, WARDING_LVL, SHADOW_ARTS_LVL, SURVIVAL_LVL, ENGINEERING_LVL -> return Knowledge

            SWORD_MASTERY, AXE_MASTERY, CLUB_MASTERY, SPEAR_MASTERY, BOW_MASTERY,
            GUN_MASTERY, SHIELD_MASTERY, ARMOR_MASTERY,
            DUAL_WIELD_MASTERY, DUAL_GUN_MASTERY, BLADE_AND_GUN_MASTERY, TWO_HANDED_MASTERY,
            FIRE_MASTERY, LIGHTNING_MASTERY, POISON_MASTERY, ICE_MASTERY, HOLY_MASTERY,
            DARK_MASTERY -> return Mastery

            // Security is a child of Resource here, yet it is absent from the Resource list in
            // getChildren.
            MaxHire, Gold, Soul, MaxMana, ManaCharge, MaxRage, Alignment, Portal, Security -> return Resource

            DAMAGE, HIT_RATE, CRIT -> return ATTACK_STAT

            // Only these three damage stats climb to DAMAGE; the ranged damage stats fall through
            // to null.
            MAIN_HAND_DAM, OFF_HAND_DAM, MAGIC_DAM -> return DAMAGE

            MAIN_HAND_ACC, OFF_HAND_ACC, ABS_PHY_ACC, MAIN_HAND_RANGED_ACC, OFF_HAND_RANGED_ACC -> return HIT_RATE

            MAIN_HAND_CRIT, OFF_HAND_CRIT, ABS_PHY_CRIT -> return CRIT

            else -> return null
        }
    }

    /**
     * Returns a newly built list on each call, or null, not an empty list, for any stat that is
     * not one of the grouping entries handled here. Callers walking down therefore need a null
     * check. DAMAGE, HIT_RATE and CRIT also return null, so a walk down from ATTACK_STAT ends at
     * its three children.
     */
    fun getChildren(): List<EStat>? {
        when(this){
            Resource -> return listOf(MaxHire, Gold, Soul, MaxMana, ManaCharge, MaxRage, Alignment, Portal)

            // Each of these three children itself returns null from getChildren.
            ATTACK_STAT -> return listOf(DAMAGE, HIT_RATE, CRIT)

            BaseStat -> return listOf(STR, DEX, INT, CON, AGI, LCK, CHA)

            Mastery -> return listOf(
                    EStat.SWORD_MASTERY, EStat.AXE_MASTERY, EStat.CLUB_MASTERY, EStat.SPEAR_MASTERY, EStat.BOW_MASTERY,
                    EStat.GUN_MASTERY, EStat.SHIELD_MASTERY, EStat.ARMOR_MASTERY,
                    EStat.DUAL_WIELD_MASTERY, EStat.DUAL_GUN_MASTERY, EStat.TWO_HANDED_MASTERY,
                    EStat.FIRE_MASTERY, EStat.LIGHTNING_MASTERY, EStat.POISON_MASTERY,
                    EStat.ICE_MASTERY, EStat.HOLY_MASTERY, EStat.DARK_MASTERY
            )

            WEAPON_MASTERY -> return listOf(
                    EStat.SWORD_MASTERY, EStat.AXE_MASTERY, EStat.CLUB_MASTERY, EStat.SPEAR_MASTERY, EStat.BOW_MASTERY,
                    EStat.GUN_MASTERY, EStat.SHIELD_MASTERY, EStat.ARMOR_MASTERY,
                    EStat.DUAL_WIELD_MASTERY, EStat.DUAL_GUN_MASTERY, EStat.TWO_HANDED_MASTERY
            )
            MAGIC_MASTERY -> return listOf(
                    EStat.FIRE_MASTERY, EStat.LIGHTNING_MASTERY, EStat.POISON_MASTERY,
                    EStat.ICE_MASTERY, EStat.HOLY_MASTERY, EStat.DARK_MASTERY
            )
            Knowledge -> return listOf(ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL, MELEE_COMBAT_LVL,
                    RANGED_COMBAT_LVL, WARDING_LVL, SHADOW_ARTS_LVL, SURVIVAL_LVL, ENGINEERING_LVL)

            // Same members as defStats, but DODGE comes first here.
            DefensiveStat -> return listOf(DODGE, DEF, DEBUFF_RESIST, BLOCK, FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT)

            // MAGIC_PROTECTION is never returned by getParent, so this list is reached only when a
            // caller asks for it directly.
            MAGIC_PROTECTION -> return listOf(FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT)
            else -> return null
        }
    }

    /**
     * Returns true for exactly the eleven stats whose getParent is DAMAGE, HIT_RATE or CRIT. When
     * a stat is moved in or out of those groups in getParent, this list needs the same change.
     */
    fun showParentInfo(): Boolean {
        when(this){
            MAIN_HAND_DAM, OFF_HAND_DAM, MAGIC_DAM, MAIN_HAND_ACC, OFF_HAND_ACC, ABS_PHY_ACC,
            MAIN_HAND_RANGED_ACC, OFF_HAND_RANGED_ACC, MAIN_HAND_CRIT, OFF_HAND_CRIT,
            ABS_PHY_CRIT -> return true
            else -> return false
        }
    }

    /**
     * Accepts the defensive stats except BLOCK, all knowledge stats, STR through CHA but not LCK,
     * every mastery except DUAL_GUN_MASTERY and BLADE_AND_GUN_MASTERY, and the three EQUIP_ stats;
     * everything else gives false.
     */
    fun showInfoOnSkillInfo(): Boolean {
        when(this){
            DODGE,
            DEF,
            DEBUFF_RESIST, FIRE_PROT, LIGHTNING_PROT, ICE_PROT, BLIGHT_PROT, HOLY_PROT, DARK_PROT,
            ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL, WARDING_LVL, ENGINEERING_LVL,
            STR, DEX, INT, CON, AGI, CHA,
            MELEE_COMBAT_LVL, RANGED_COMBAT_LVL, SHADOW_ARTS_LVL, SURVIVAL_LVL,
            SWORD_MASTERY, AXE_MASTERY, CLUB_MASTERY, SPEAR_MASTERY, BOW_MASTERY,
            GUN_MASTERY, SHIELD_MASTERY, ARMOR_MASTERY,
            DUAL_WIELD_MASTERY,
            TWO_HANDED_MASTERY, FIRE_MASTERY, LIGHTNING_MASTERY,
            POISON_MASTERY, ICE_MASTERY, HOLY_MASTERY, DARK_MASTERY -> return true

            EQUIP_DAM, EQUIP_ACC, EQUIP_CRIT -> return true
            else -> return false
        }
    }

    /**
     * Only the eight single weapon and armour masteries map to an item weapon type. Dual,
     * two-handed and magic masteries give null, so callers cannot use this to detect every
     * mastery.
     */
    fun getMasteryWeaponType(): ItemModel.EWeaponType? {
        when(this){
            SWORD_MASTERY -> return ItemModel.EWeaponType.Sword
            AXE_MASTERY -> return ItemModel.EWeaponType.Axe
            CLUB_MASTERY -> return ItemModel.EWeaponType.Club
            SPEAR_MASTERY -> return ItemModel.EWeaponType.Spear
            BOW_MASTERY -> return ItemModel.EWeaponType.Bow
            GUN_MASTERY -> return ItemModel.EWeaponType.Gun
            SHIELD_MASTERY -> return ItemModel.EWeaponType.Shield
            ARMOR_MASTERY -> return ItemModel.EWeaponType.HeavyArmor
            else -> return null
        }
    }

    /**
     * Splits into Main Hand and Off Hand, with each for Damage, Accuracy, and Critical
     */
    fun getOtherHandStat(): EStat? {
        // Swaps main hand and off hand for the same measure, and each of the six pairs maps both
        // ways, so applying the method twice returns the starting stat. For example
        // MAIN_HAND_RANGED_CRIT gives OFF_HAND_RANGED_CRIT, which gives MAIN_HAND_RANGED_CRIT
        // again. Non-hand stats return null.
        when(this){
            OFF_HAND_DAM -> return MAIN_HAND_DAM
            MAIN_HAND_DAM -> return OFF_HAND_DAM

            OFF_HAND_ACC -> return MAIN_HAND_ACC
            MAIN_HAND_ACC -> return OFF_HAND_ACC
            MAIN_HAND_RANGED_ACC -> return OFF_HAND_RANGED_ACC
            OFF_HAND_RANGED_ACC -> return MAIN_HAND_RANGED_ACC

            OFF_HAND_CRIT -> return MAIN_HAND_CRIT
            MAIN_HAND_CRIT -> return OFF_HAND_CRIT
            OFF_HAND_RANGED_DAM -> return MAIN_HAND_RANGED_DAM
            MAIN_HAND_RANGED_CRIT -> return OFF_HAND_RANGED_CRIT

            OFF_HAND_RANGED_CRIT -> return MAIN_HAND_RANGED_CRIT
            MAIN_HAND_RANGED_DAM -> return OFF_HAND_RANGED_DAM
            else -> return null
        }
    }

    /**
     * Gives both members of a hand pair the same translated label, so either hand's stat can be
     * named as the combined value. For example MAIN_HAND_ACC and OFF_HAND_ACC both read key
     * "HAND_ACC". Any other stat returns an empty string, not a lookup.
     */
    fun getBothHandName(): String {
        when(this){
            MAIN_HAND_DAM, OFF_HAND_DAM -> return I18NManager.getBundle("HAND_DAM") //Hand damage, stat name
            MAIN_HAND_ACC, OFF_HAND_ACC -> return I18NManager.getBundle("HAND_ACC")  //Hand Accuracy, stat name
            MAIN_HAND_RANGED_ACC, OFF_HAND_RANGED_ACC -> return I18NManager.getBundle("RANGED_ACC") //Ranged Accuracy, stat name
            MAIN_HAND_CRIT, OFF_HAND_CRIT -> return I18NManager.getBundle("HAND_CRIT") //Hand crit, stat name
            MAIN_HAND_RANGED_DAM, OFF_HAND_RANGED_DAM -> return I18NManager.getBundle("RANGED_DAM") //Ranged damage, stat name
            MAIN_HAND_RANGED_CRIT, OFF_HAND_RANGED_CRIT -> return I18NManager.getBundle("RANGED_CRIT")
            else -> return ""
        }
    }

    /**
     * POISON_MASTERY maps to EDmgType.Blight. Weapon masteries and all other stats give null, so
     * non-null here means one of the six entries in magicMasteryStats.
     */
    fun getMasteryDmgType(): EDmgType? {
        when(this){
            FIRE_MASTERY -> return EDmgType.Fire
            LIGHTNING_MASTERY -> return EDmgType.Lightning
            POISON_MASTERY -> return EDmgType.Blight
            ICE_MASTERY -> return EDmgType.Ice
            HOLY_MASTERY -> return EDmgType.Holy
            DARK_MASTERY -> return EDmgType.Dark
            else -> return null
        }
    }


    /**
     * The bundle key is the constant's exact name, e.g. FIRE_PROT looks up "FIRE_PROT". The four
     * methods below append a fixed suffix to the same name, so FIRE_PROT's description key is
     * "FIRE_PROT_desc".
     */
    fun getName(): String { return I18NManager.getBundle(this.name) }

    fun getShortName(): String { return I18NManager.getBundle(this.name+"_short") }

    fun getDesc(): String { return I18NManager.getBundle(this.name+"_desc") }

    fun getFormula(): String { return I18NManager.getBundle(this.name+"_formula") }

    fun getLongDesc(): String { return I18NManager.getBundle(this.name+"_long_desc") }

    /**
     * For Damage, Accuracy, and Critical
     */
    fun getDescNode(): Node<String>? {
        // Builds a fresh tree on every call. The root carries an empty label and the top-level
        // factors are its children. Labels are plain strings, and those made with toString on a
        // constant equal that constant's name, because EStat does not override toString. Only
        // DAMAGE, HIT_RATE and CRIT have a tree.
        when(this){
            // Here BASE_DAMAGE groups six inputs beneath it (weapon and skill values,
            // WEAPON_MASTERY and three base stats), while the remaining modifiers hang directly
            // off the root.
            DAMAGE -> { return Node("",
                    Node("BASE_DAMAGE",
                            Node("WEAPON_DAMAGE"),
                            Node("SKILL_DAMAGE"),
                            Node("SKILL_DAMAGE_PERCENT"),
                            Node(WEAPON_MASTERY.toString()),
                            Node("STR"),
                            Node("DEX"),
                            Node("INT")),
                    Node("ENV_DAM_MODIFIER"),
                    Node("ALIGN_MODIFIER", Node("Alignment")),
                    Node("DEF"),
                    Node(MAGIC_MASTERY.toString()),
                    Node(MAGIC_PROTECTION.toString()))
            }
            // BASE_ACC and PHY_ACC each group their own inputs, and BLOCK and DODGE sit alongside
            // them at the top level.
            HIT_RATE -> { return Node("",
                    Node("BASE_ACC",
                            Node("WPN_ACC"),
                            Node("SKILL_ACC"),
                            Node("SKILL_ACC_PERCENT"),
                            Node(WEAPON_MASTERY.toString()),
                            Node(DEX.toString())),
                    Node("PHY_ACC",
                            Node("ENV_ACC_MODIFIER"),
                            Node("HEIGHT_ACC_MODIFIER"),
                            Node("FACING_MODIFIER")),
                    Node(BLOCK.toString()),
                    Node(DODGE.toString()))
            }
            // The crit tree is flat, with five leaves directly under the root.
            CRIT -> { return Node("",
                    Node("WPN_CRIT"),
                    Node("SKILL_CRIT"),
                    Node("SKILL_CRIT_PERCENT"),
                    Node("HEIGHT_CRIT_MODIFIER"),
                    Node("FACING_CRIT_MODIFIER"))
            }

            else -> { return null }
        }
    }

    /**
     * The "[YELLOW]" and "[]" parts are libGDX font colour markup that colour the name and then
     * restore the previous colour. With value 12 the result is "[YELLOW]<name>[]: 12", a newline,
     * a space and the description. With the default null the number is left out, but the ": " is
     * kept.
     */
    fun getInfo(value: Int? = null): String {
        val desc = this.getDesc()
        return "[YELLOW]"+this.getName()+"[]: "+(value ?: "")+"\n "+desc
    }

    /**
     * Gives the same ten-stat answer as membership in knowledgeStats and as getParent() ==
     * Knowledge.
     */
    fun isKnowledge(): Boolean{
        when(this){
            ELT_MAG_LVL, NATURE_MAG_LVL, HOLY_MAG_LVL, DARK_MAG_LVL, MELEE_COMBAT_LVL,
            RANGED_COMBAT_LVL, WARDING_LVL, SHADOW_ARTS_LVL, SURVIVAL_LVL, ENGINEERING_LVL -> return true
            else -> return false
        }
    }

    /**
     * Returns non-null for exactly the stats that isKnowledge accepts, one school per knowledge
     * level. Callers can therefore test isKnowledge first and then rely on a school being
     * returned.
     */
    fun toSchool(): SchoolOfAbility? {
        when(this){
            ELT_MAG_LVL -> return SchoolOfAbility.ElementalMagic
            NATURE_MAG_LVL -> return SchoolOfAbility.NatureMagic
            HOLY_MAG_LVL -> return SchoolOfAbility.HolyMagic
            DARK_MAG_LVL -> return SchoolOfAbility.DarkMagic
            MELEE_COMBAT_LVL -> return SchoolOfAbility.MeleeCombat
            RANGED_COMBAT_LVL -> return SchoolOfAbility.RangedCombat
            WARDING_LVL -> return SchoolOfAbility.Warding
            SHADOW_ARTS_LVL -> return SchoolOfAbility.ShadowArts
            SURVIVAL_LVL -> return SchoolOfAbility.Survival
            ENGINEERING_LVL -> return SchoolOfAbility.Engineering
            else -> return null
        }
    }

    /**
     * Only four stats have an equipment counterpart. STR and every other stat give null, so
     * equipment code must handle null.
     */
    fun toEquipStat(): EEquipStat? {
        when(this){
            DEX -> return EEquipStat.DEX
            INT -> return EEquipStat.INT
            AGI -> return EEquipStat.AGI
            DEF -> return EEquipStat.DEF
            else -> return null
        }
    }

    /**
     * Narrower than getParent() == BaseStat: LCK and CHA return false here although their parent
     * is BaseStat, and only STR, DEX, CON, INT and AGI pass.
     */
    fun isBaseStat(): Boolean{
        when(this){
            STR, DEX, CON, INT, AGI -> return true
            else -> return false
        }
    }

    /**
     * The same seventeen stats as masteryStats. BLADE_AND_GUN_MASTERY returns false, although its
     * getParent is Mastery.
     */
    fun isMastery(): Boolean{
        when(this){
            SWORD_MASTERY, AXE_MASTERY, CLUB_MASTERY, SPEAR_MASTERY, BOW_MASTERY,
            GUN_MASTERY, SHIELD_MASTERY, ARMOR_MASTERY, DUAL_WIELD_MASTERY, DUAL_GUN_MASTERY,
            TWO_HANDED_MASTERY, FIRE_MASTERY, LIGHTNING_MASTERY, POISON_MASTERY, ICE_MASTERY,
            HOLY_MASTERY, DARK_MASTERY -> return true
            else -> return false
        }
    }

    /**
     * This set does not match the Resource group. It adds RageCharge and drops Gold and Soul, and
     * the PARTYSTAT constant itself returns false.
     */
    fun isPartyStat(): Boolean{
        when(this){
            MaxHire, RageCharge, MaxMana, ManaCharge, MaxRage, Alignment, Portal, Security -> return true
            else -> return false
        }
    }

    /**
     * The defensive stats (defence, dodge, block, resistances) are percentages out of 100.
     */
    val isRatioStat: Boolean get() = getParent() == DefensiveStat

    /**
     * True only for the three direct children of ATTACK_STAT; the grouping entry ATTACK_STAT
     * itself returns false.
     */
    fun isSkillStat(): Boolean{
        when(this){
            DAMAGE, HIT_RATE, CRIT-> return true
            else -> return false
        }
    }

    /**
     * Loads the texture whose name getSmallIconName returns. That name is an empty string for
     * PARTYSTAT and for every constant not listed there.
     */
    fun getSmallIcon(): TextureRegion { return Global.assets.getStatIcon(this.getSmallIconName()) }

    /**
     * A second icon table, separate from getIconName. Several entries differ between the two:
     * DODGE is "info_dodge" here but "stat_dodge" there, and Gold is "stat_gold_small" here but
     * "stat_gold" there. Changing one table does not change the other.
     */
    fun getSmallIconName(): String {
        when(this){
            PARTYSTAT -> return ""
            HP -> return "info_hp"
            MAXHP -> return "stat_hp"
            FEAR -> return "info_fear"
            AP -> return "info_ap"
            MAXAP -> return "stat_ap"
            MOVE -> return "stat_mv"
            JUMP -> return "stat_jump"
            EXP -> return "stat_xp"
            LVL -> return "stat_lv"
            CLASSLVL -> return "stat_lv"

            // The defensive entries use "info_" names here but "stat_" names in getIconName.
            DODGE -> return "info_dodge"
            DEF -> return "info_def"

            BLOCK -> return "info_blk"

            ELT_MAG_LVL -> return "school_elt_magic"
            NATURE_MAG_LVL -> return "school_nature_magic"
            HOLY_MAG_LVL -> return "school_holy_magic"
            DARK_MAG_LVL -> return "school_dark_magic"
            MELEE_COMBAT_LVL -> return "school_melee_combat"
            RANGED_COMBAT_LVL -> return "school_ranged_combat"
            WARDING_LVL -> return "school_warding"
            SHADOW_ARTS_LVL -> return "school_assassination"
            SURVIVAL_LVL -> return "school_survivalist"
            ENGINEERING_LVL -> return "school_engineering"

            DEBUFF_RESIST -> return "info_debuff_res"
            FIRE_PROT -> return "info_fire_prot"
            LIGHTNING_PROT -> return "info_lightning_prot"
            ICE_PROT -> return "info_ice_prot"
            BLIGHT_PROT -> return "info_poison_prot"
            HOLY_PROT -> return "info_holy_prot"
            DARK_PROT -> return "info_dark_prot"

            // Every damage, accuracy and crit variant shares one of three images, so hands, ranged
            // and equipment look alike in this view.
            EQUIP_DAM -> return "stat_dmg"
            EQUIP_ACC -> return "stat_acc"
            EQUIP_CRIT -> return "stat_crit"
            MAIN_HAND_DAM -> return "stat_dmg"
            MAIN_HAND_ACC -> return "stat_acc"
            MAIN_HAND_CRIT -> return "stat_crit"
            OFF_HAND_DAM -> return "stat_dmg"
            OFF_HAND_ACC -> return "stat_acc"
            OFF_HAND_CRIT -> return "stat_crit"

            MAIN_HAND_RANGED_DAM -> return "stat_dmg"
            MAIN_HAND_RANGED_ACC -> return "stat_acc"
            MAIN_HAND_RANGED_CRIT -> return "stat_crit"
            OFF_HAND_RANGED_DAM -> return "stat_dmg"
            OFF_HAND_RANGED_ACC -> return "stat_acc"
            OFF_HAND_RANGED_CRIT -> return "stat_crit"

            ATTACK_RANGE -> return "stat_acc"
            ATTACK_SPLASH -> return "stat_acc"

            MAGIC_DAM -> return "stat_dmg"
            MAGIC_ACC -> return "stat_acc"

            DEX -> return "stat_dex"
            INT -> return "stat_int"
            CON -> return "stat_con"
            STR -> return "stat_str"
            AGI -> return "stat_agi"
            CHA -> return "stat_cha"
            LCK -> return "stat_lck"

            SWORD_MASTERY -> return "stat_sword"
            AXE_MASTERY -> return "stat_axe"
            CLUB_MASTERY -> return "stat_club"
            SPEAR_MASTERY -> return "stat_spear"
            BOW_MASTERY -> return "stat_bow"
            GUN_MASTERY -> return "stat_gun"
            SHIELD_MASTERY -> return "stat_shield"
            ARMOR_MASTERY -> return "stat_armor_mastery"

            DUAL_WIELD_MASTERY -> return "stat_dual_wield"
            // BLADE_AND_GUN_MASTERY reuses the dual gun image in both icon tables.
            DUAL_GUN_MASTERY, BLADE_AND_GUN_MASTERY -> return "stat_dual_gun"
            TWO_HANDED_MASTERY -> return "stat_two_handed"

            FIRE_MASTERY -> return "stat_fire"
            LIGHTNING_MASTERY -> return "stat_lightning"
            POISON_MASTERY -> return "stat_poison"
            ICE_MASTERY -> return "stat_ice"
            HOLY_MASTERY -> return "stat_holy"
            DARK_MASTERY -> return "stat_unholy"

            Gold -> return "stat_gold_small"
            Soul -> return "stat_soul_small"
            MaxMana -> return "stat_max_mana"
            ManaCharge -> return "stat_max_up"
            MaxRage -> return "stat_rage"
            // Alignment always gets the good icon here, because the small-icon path takes no
            // amount and cannot choose "align_bad".
            Alignment -> return "align_good"
            Portal -> return "stat_portal"

            ABS_PHY_CRIT -> return "stat_crit"
            ABS_PHY_ACC -> return "stat_acc"
            ABS_PHY_DAM -> return "stat_dmg"
            Resource -> return "stat_resource"
            SUB_CLASSLVL -> return "stat_lv"
            ABS_PHY_RANGED_DAM -> return "stat_dmg"

            // These three have no image of their own and borrow the HP icon.
            None, Arrows, MaxArrows -> return "stat_hp"
            MaxHire, Hire -> return "stat_hire_small"

            Mana -> return "stat_mana"
            Food -> return "stat_food"
            Rage -> return "stat_rage"
            else -> return ""
        }
    }

    /**
     * Resolves the name from getIconName and loads it through Global.assets. amount only matters
     * for Alignment.
     */
    fun getIcon(amount: Int? = 0): TextureRegion { return Global.assets.getStatIcon(getIconName(amount)) }

    /**
     * Unlike the small-icon table, unlisted stats fall back to "icon_empty", not an empty string.
     * Examples are PARTYSTAT, MAXEXP and ELEMENTAL_PROT.
     */
    fun getIconName(amount: Int? = 0): String {
        when(this){
            STR -> return "stat_str"
            DEX -> return "stat_dex"
            INT -> return "stat_int"
            CON -> return "stat_con"
            AGI -> return "stat_agi"
            CHA -> return "stat_cha"
            LCK -> return "stat_lck"

            DODGE -> return "stat_dodge"
            DEF -> return "stat_def"

            DEBUFF_RESIST -> return "stat_debuff_res"
            // The grouping entry MAGIC_PROTECTION borrows the fire protection image, just as
            // MAGIC_MASTERY borrows the fire mastery image further down.
            FIRE_PROT, MAGIC_PROTECTION -> return "stat_fire_prot"
            BLIGHT_PROT ->  return "stat_poison_prot"
            ICE_PROT ->  return "stat_ice_prot"
            LIGHTNING_PROT -> return "stat_lightning_prot"
            DARK_PROT -> return "stat_unholy_prot"
            HOLY_PROT -> return "stat_holy_prot"

            BLOCK -> return "stat_blk"

            ELT_MAG_LVL -> return "school_elt_magic"
            NATURE_MAG_LVL -> return "school_nature_magic"
            HOLY_MAG_LVL -> return "school_holy_magic"
            DARK_MAG_LVL -> return "school_dark_magic"
            MELEE_COMBAT_LVL -> return "school_melee_combat"
            RANGED_COMBAT_LVL -> return "school_ranged_combat"
            WARDING_LVL -> return "school_warding"
            SHADOW_ARTS_LVL -> return "school_assassination"
            SURVIVAL_LVL -> return "school_survivalist"
            ENGINEERING_LVL -> return "school_engineering"

            SWORD_MASTERY -> return "stat_sword"
            AXE_MASTERY -> return "stat_axe"
            CLUB_MASTERY -> return "stat_club"
            SPEAR_MASTERY -> return "stat_spear"
            BOW_MASTERY -> return "stat_bow"
            GUN_MASTERY -> return "stat_gun"
            SHIELD_MASTERY -> return "stat_shield"
            ARMOR_MASTERY -> return "stat_armor_mastery"

            DUAL_WIELD_MASTERY -> return "stat_dual_wield"
            DUAL_GUN_MASTERY, BLADE_AND_GUN_MASTERY -> return "stat_dual_gun"
            TWO_HANDED_MASTERY -> return "stat_two_handed"

            FIRE_MASTERY, MAGIC_MASTERY -> return "stat_fire"
            LIGHTNING_MASTERY -> return "stat_lightning"
            POISON_MASTERY -> return "stat_poison"
            ICE_MASTERY -> return "stat_ice"
            HOLY_MASTERY -> return "stat_holy"
            DARK_MASTERY -> return "stat_unholy"

            Gold -> return "stat_gold"
            Soul -> return "stat_soul"
            MaxMana -> return "stat_max_mana"
            ManaCharge -> return "stat_max_up"
            MaxRage -> return "stat_rage"
            // Chooses between two images by sign. amount -3 gives "align_bad", while 0, positive
            // values and null all give "align_good".
            Alignment -> {
                if(amount != null && amount < 0){ return "align_bad" }
                return "align_good"
            }
            Portal -> return "stat_portal"

            Hire, MaxHire -> return "stat_hire"

            // Grouping entries share images with their members: DAMAGE and ATTACK_STAT use the
            // same "stat_dmg" as the hand and equipment damage stats, and ENDURE and MAX_ENDURE
            // use it too.
            DAMAGE, ATTACK_STAT, MAIN_HAND_DAM, OFF_HAND_DAM, MAX_ENDURE, EQUIP_DAM, MAGIC_DAM,
            MAIN_HAND_RANGED_DAM, OFF_HAND_RANGED_DAM, ENDURE, ABS_PHY_DAM, ABS_PHY_RANGED_DAM -> return "stat_dmg"
            HIT_RATE, ABS_PHY_ACC, MAIN_HAND_ACC, OFF_HAND_ACC, MAIN_HAND_RANGED_ACC, OFF_HAND_RANGED_ACC,
            EQUIP_ACC, ATTACK_RANGE, ATTACK_SPLASH, MAGIC_ACC -> return "stat_acc"
            CRIT, MAIN_HAND_CRIT, OFF_HAND_CRIT, ABS_PHY_CRIT, EQUIP_CRIT, MAIN_HAND_RANGED_CRIT, OFF_HAND_RANGED_CRIT,
            CRIT_MAG, COLLIED_MAG -> return "stat_crit"

            Resource -> return "stat_resource"
            BaseStat -> return "stat_base"
            // WEAPON_MASTERY and Mastery share one image, whereas MAGIC_MASTERY gets the fire
            // image above.
            WEAPON_MASTERY, Mastery -> return "stat_mastery_icon"
            Knowledge -> return "stat_knowledge_icon"
            DefensiveStat -> return "stat_defensive_icon"

            // None, HP, MAXHP and the arrow stats share the HP image.
            None, HP, MAXHP, Arrows, MaxArrows -> return "stat_hp"
            AP, MAXAP -> return "stat_ap"
            LVL, CLASSLVL, SUB_CLASSLVL -> return "stat_lv"
            EXP -> return "stat_xp"
            MOVE -> return "stat_mv"
            JUMP -> return "stat_jump"
            FEAR -> return "stat_fear"
            Mana -> return "stat_mana"
            Food -> return "stat_food"
            RageCharge, Rage -> return "stat_rage"
            Security -> return "stat_security"
            else -> return "icon_empty"
        }
    }

    /**
     * Returns fixed three- or four-letter codes for EXP, knowledge levels and masteries, e.g.
     * SHIELD_MASTERY gives "SHLD". Every other constant gives "???", including STR and
     * BLADE_AND_GUN_MASTERY, so callers that show these codes must allow for the placeholder.
     */
    fun getSimpleName(): String {
        when(this){
            EXP -> return "EXP"

            ELT_MAG_LVL -> return "ELT"
            NATURE_MAG_LVL -> return "NTR"
            HOLY_MAG_LVL -> return "HLY"
            DARK_MAG_LVL -> return "DRK"
            MELEE_COMBAT_LVL -> return "MLE"
            RANGED_COMBAT_LVL -> return "RNG"
            WARDING_LVL -> return "WDN"
            SHADOW_ARTS_LVL -> return "SDW"
            SURVIVAL_LVL -> return "SRV"
            ENGINEERING_LVL -> return "ENG"

            SWORD_MASTERY -> return "SWD"
            AXE_MASTERY -> return "AXE"
            CLUB_MASTERY -> return "CLB"
            SPEAR_MASTERY -> return "SPR"
            BOW_MASTERY -> return "BOW"
            GUN_MASTERY -> return "GUN"
            SHIELD_MASTERY -> return "SHLD"
            ARMOR_MASTERY -> return "ARMR"

            DUAL_WIELD_MASTERY -> return "DWLD"
            DUAL_GUN_MASTERY -> return "DGUN"
            TWO_HANDED_MASTERY -> return "THND"

            FIRE_MASTERY -> return "FIRE"
            LIGHTNING_MASTERY -> return "LGHT"
            POISON_MASTERY -> return "POSN"
            ICE_MASTERY -> return "ICE"
            HOLY_MASTERY -> return "HOLY"
            DARK_MASTERY -> return "DARK"

            else -> return "???"
        }
    }
}
