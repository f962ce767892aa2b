package com.jalnetor.game.model

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.SkillShowPerk
import com.jalnetor.game.stats.EStat

open class UnitModel : Model() {
    private var unitType: EUnitType = EUnitType.CHAR
    var abilities: Array<Ability> = Array()
    val learnableAbilities: SnapshotArray<UnitTemplate.AbilityConstraint> = SnapshotArray()
    /**
     * Stays null until the first addEquipAbility.
     */
    var equipAbilities: Array<Ability>? = null
    private var inventory: UnitInventory? = null
    private var party: Party? = null

    enum class ERestrictType {
        CannotBePushed,
        CannotAvoid,
        CannotBlock,
        Confused,
        Charmed,
        Panicked,
        CannotAct,
        Animation;

        fun getName(): String = I18NManager.getBundle("ERestrictType.$name")
    }

    fun isAllyCorpse(corpse: CorpseModel?): Boolean {
        val unit = corpse?.getUnit()
        // Scrap corpses are never allied, even the unit's own.
        if (corpse?.isScrap() == true) return false
        if (party == null) return false
        if (unit == null) {
            return false
        } else if (unit == this) {
            return true
        }
        // Only CHAR units count; a corpse is allied if its unit is a current ally or a former
        // party member.
        return if (unit.unitType != EUnitType.CHAR) {
            false
        } else party!!.isAlly(unit) || party!!.wasMember(unit)
    }

    fun isEnemy(other: Model?): Boolean {
        if (other !is UnitModel) {
            return false
        }
        val ally = party
        val enemy = other
        // Never an enemy of itself. Only CHAR units with parties on both sides can be enemies.
        val isEnemies = if (enemy == this) {
            false
        } else if (enemy.unitType != EUnitType.CHAR) {
            false
        } else if (ally == null) {
            false
        } else {
            val enemyParty = enemy.party ?: return false
            // A teamIndex of -1 on the other unit's party makes it nobody's enemy. Only the other
            // side's index is checked for -1.
            ally.teamIndex != enemyParty.teamIndex && enemyParty.teamIndex != -1
        }
        return isEnemies
    }

    fun getAllies(): List<UnitModel>? {
        return party?.allies
    }

    fun getEnemies(): List<UnitModel>? {
        return party?.getEnemies()
    }

    // A charmed unit fights for its charmer's party; a confused one may attack anyone but itself.
    val membersToAttack: List<UnitModel>?
        get() {
            if (party == null) {
                return null
            }
            if (isRestricted(ERestrictType.Charmed)) {
                // The first perk carrying Charmed names the caster. If that caster is not a
                // UnitModel or has no party, this falls back to the unit's own enemies without
                // checking Confused.
                val casterParty = (findPerk { perk -> perk.restrictTypes.contains(ERestrictType.Charmed) }?.caster as? UnitModel)?.party
                if (casterParty != null) {
                    return casterParty.getEnemies()
                }
            } else if (isRestricted(ERestrictType.Confused)) {
                // Any unit but this one, allies included. This is null when there is no unit list.
                return Global.mc.units?.filter { it != this }
            }
            return getEnemies()
        }

    // A charmed unit protects its charmer's party; a confused one protects nobody.
    val membersToProtect: List<UnitModel>?
        get() {
            if (party == null) {
                return null
            }
            if (isRestricted(ERestrictType.Charmed)) {
                val casterParty = (findPerk { perk -> perk.restrictTypes.contains(ERestrictType.Charmed) }?.caster as? UnitModel)?.party
                if (casterParty != null) {
                    return casterParty.allies
                }
            } else if (isRestricted(ERestrictType.Confused)) {
                // Null here means the same to callers as having no party.
                return null
            }
            return getAllies()
        }

    fun canAct(): Boolean {
        // Needs at least one AP and no CannotAct restriction.
        return get(EStat.AP) > 0 && !isRestricted(ERestrictType.CannotAct)
    }

    fun findSkill(name: String?): Ability? {
        if (name == null) return null
        // Only learned abilities are searched, not equipAbilities. The first name match wins.
        for (skill in abilities) {
            if (skill.name == name) {
                return skill
            }
        }
        return null
    }

    fun addEquipAbility(ability: Ability) {
        if (equipAbilities == null) {
            equipAbilities = Array()
        }
        equipAbilities!!.add(ability)
    }

    fun removeEquipAbility(ability: Ability) {
        // Matches by identity, so an equal but distinct ability is not removed.
        equipAbilities?.removeValue(ability, true)
    }

    /**
     * amountRatio is passed unchanged to every charge. The order is learned abilities, the
     * alternate off-hand item's ability, the alternate main-hand item's ability, equip abilities,
     * then the class skill slot.
     */
    fun chargeSkills(amountRatio: Int = -1) {
        for (skill in abilities) {
            skill.chargeSkill(this, amountRatio)
        }

        if (this.inventory != null) {
            val alt = this.inventory!!.getAltOff()
            val altItem = alt?.getItemModel()

            if (altItem?.equipAbility != null) {
                altItem.equipAbility!!.chargeSkill(this, amountRatio)
            }
        }
        if (this.inventory != null) {
            val alt = this.inventory!!.getAltMain()
            val altItem = alt?.getItemModel()

            if (altItem?.equipAbility != null) {
                altItem.equipAbility!!.chargeSkill(this, amountRatio)
            }
        }
        if (equipAbilities != null) {
            for (ability in equipAbilities!!) {
                ability.chargeSkill(this, amountRatio)
            }
        }
        if (this.inventory != null) {
            val classSkillSlot = this.inventory!!.getClassSkillSlot()
            classSkillSlot?.getAbility()?.chargeSkill(this, amountRatio)
        }
    }

    fun satisfiesSchoolRequirement(info: SkillInfo): Boolean {
        val schoolLevel = info.schoolLevel
        val schoolOfEAbility = info.school
        val needLevel: Boolean
        val statOfCharLevel: EStat
        // Etc skills, and any skill with a school level of 0 or less, always pass.
        if (schoolOfEAbility == SchoolOfAbility.Etc || schoolLevel <= 0) {
            return true
        }
        statOfCharLevel = when (schoolOfEAbility) {
            SchoolOfAbility.ElementalMagic -> EStat.ELT_MAG_LVL
            SchoolOfAbility.NatureMagic -> EStat.NATURE_MAG_LVL
            SchoolOfAbility.HolyMagic -> EStat.HOLY_MAG_LVL
            SchoolOfAbility.DarkMagic -> EStat.DARK_MAG_LVL
            SchoolOfAbility.MeleeCombat -> EStat.MELEE_COMBAT_LVL
            SchoolOfAbility.RangedCombat -> EStat.RANGED_COMBAT_LVL
            SchoolOfAbility.ShadowArts -> EStat.SHADOW_ARTS_LVL
            SchoolOfAbility.Survival -> EStat.SURVIVAL_LVL
            SchoolOfAbility.Engineering -> EStat.ENGINEERING_LVL
            SchoolOfAbility.Warding -> EStat.WARDING_LVL
            else -> EStat.ELT_MAG_LVL
        }

        // For example, a school level of 3 with a stat of 2 fails, and a stat of 3 passes.
        needLevel = get(statOfCharLevel) >= schoolLevel
        return needLevel
    }

    fun isLearnable(name: String, upgradeIfExist: Boolean = false): Boolean {
        // This checks the inventory, not abilities. A unit without an inventory can always learn.
        val learnedSkill = inventory?.findSkill(name)
        return if (learnedSkill == null) {
            true
        } else upgradeIfExist && learnedSkill.isUpgradable
    }

    fun removeSkill(name: String) {
        // Removes the first skill with this name outright, whatever its level.
        val skill = abilities.firstOrNull { it.name == name }
        if (skill != null) {
            inventory?.removeSkillFromSlot(skill)
            abilities.removeValue(skill, true)
            LogManager.addLog(LogManager.ELogType.LOG_SkillRemoved, this, skill)
        }
    }

    fun removeSkill(skill: Ability): Boolean {
        // This returns true whenever the level was reset. The skill is dropped from abilities and
        // its slot only once it reports isObsolete; otherwise it stays at base level 0.
        val found = abilities.firstOrNull { it == skill }
        if (found != null && skill.baseLevel > 0) {
            found.baseLevel = 0
            if (found.isObsolete) {
                inventory?.removeSkillFromSlot(found)
                abilities.removeValue(found, true)
                LogManager.addLog(LogManager.ELogType.LOG_SkillRemoved, this, found)
            }
            return true
        }
        return false
    }

    fun learnSkill(
        name: String,
        equipIfPossible: Boolean = true,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false
    ) {
        // The second argument 1 is an Int level, so this call resolves to the SkillInfo overload,
        // with setMax left at its default of true. An unknown name only shows a message and learns
        // nothing.
        val ability = Global.assets.getAbilityInfo(name)
        if (ability != null) {
            learnSkill(ability, 1, equipIfPossible, showInfo, upgradeIfExist)
        } else {
            MessageManager.showBigMessage(
                I18NManager.getBundle("skill_not_exist_message", name)
            )
        }
    }

    fun learnSkill(
        ability: Ability,
        equipIfPossible: Boolean = false,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false,
        setMax: Boolean = false
    ): Boolean {
        val learnedSkill = findSkill(ability.info.name)
        val model = learnedSkill?.ownerItem
        if (learnedSkill != null && model == null) {
            if (setMax) {
                if (ability.baseLevel > learnedSkill.baseLevel) {
                    learnedSkill.baseLevel = ability.baseLevel
                    // The result stays true even when equipping fails; only a message is shown.
                    if (equipIfPossible && inventory?.equipAbilityIfPossible(learnedSkill, showInfo) == false) {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("equip_before_use_skill_message"),
                                3f
                            )
                        }
                    }
                    return true
                }
                return false
            } else if (upgradeIfExist) {
                if (learnedSkill.isUpgradable) {
                    learnedSkill.upgrade(unit = this)
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("skill_upgraded_message"),
                            1.5f,
                            null,
                            MessageManager.EMessageType.Positive
                        )
                    }
                    return true
                } else {
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("not_upgradable_message"),
                            1.5f
                        )
                    }
                    return false
                }
            } else {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("already_learned_message"),
                        1.5f
                    )
                }
                // An already learned skill still returns true here, unlike the SkillInfo overload,
                // which returns false in the same case.
                return true
            }
        }

        // An existing skill that has an ownerItem is not treated as learned, so a separate copy is
        // added. The owning item's slot is emptied during the add and refilled at the end. If the
        // item is not in any slot, slot stays null and nothing is restored.
        var slot: Slot? = null
        if (model != null) {
            slot = inventory?.findSlotEquipping(model)
            slot?.setItemModel(null)
        }

        // Perks are told about the skill before it is in abilities. It is charged only after being
        // added.
        perks?.forEach { perk -> perk.onSkillAdded(ability) }
        abilities.add(ability)
        ability.chargeSkill(this)

        if (ability.info.needToDisplay) addPerk(SkillShowPerk(ability), false)
        LogManager.addLog(LogManager.ELogType.LOG_LearnSkill, this, ability)

        if (showInfo) {
            MessageManager.showBigMessage(
                I18NManager.getBundle("learned_skill_message", ability.nameToShow),
                1.5f,
                null,
                MessageManager.EMessageType.Positive
            )
        }

        if (equipIfPossible && inventory?.equipAbilityIfPossible(ability, showInfo) == false) {
            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("equip_before_use_skill_message"),
                    3f
                )
            }
        }

        slot?.setItemModel(model)
        return true
    }

    fun learnSkill(
        info: SkillInfo,
        level: Int = 1,
        equipIfPossible: Boolean = false,
        showInfo: Boolean = true,
        upgradeIfExist: Boolean = false,
        setMax: Boolean = true
    ): Boolean {
        val learnedSkill = findSkill(info.name)
        val model = learnedSkill?.ownerItem
        if (learnedSkill != null && model == null) {
            // For level 1, or when setMax is off, the level is reached by repeated upgrade()
            // calls. For example, with level 3 and only two upgrades available, it upgrades twice
            // and returns true.
            if (level == 1 || !setMax) {
                if (upgradeIfExist) {
                    var isNeedUpdate = false
                    for (i in 0 until level) {
                        if (learnedSkill.isUpgradable) {
                            learnedSkill.upgrade(unit = this)
                            isNeedUpdate = true
                        } else {
                            break
                        }
                    }
                    if (isNeedUpdate) {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("skill_upgraded_message"),
                                1.5f,
                                null,
                                MessageManager.EMessageType.Positive
                            )
                        }
                        return true
                    } else {
                        if (showInfo) {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("not_upgradable_message"),
                                1.5f
                            )
                        }
                        return false
                    }
                } else {
                    if (showInfo) {
                        MessageManager.showBigMessage(
                            I18NManager.getBundle("already_learned_message"),
                            1.5f
                        )
                    }
                    return false
                }
            } else if (learnedSkill.baseLevel >= level) {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("already_learned_message"),
                        1.5f
                    )
                }
                return false
            }

            // The log entry is added before baseLevel changes.
            LogManager.addLog(LogManager.ELogType.LOG_UpgradeSkill, this, learnedSkill)
            learnedSkill.baseLevel = level
            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("skill_upgraded_message"),
                    1.5f,
                    null,
                    MessageManager.EMessageType.Positive
                )
            }
        } else {
            var slot: Slot? = null
            if (model != null) {
                slot = inventory?.findSlotEquipping(model)
                slot?.setItemModel(null)
            }
            val newSkill = Ability(info, level)
            perks?.forEach { perk -> perk.onSkillAdded(newSkill) }
            abilities.add(newSkill)
            newSkill.chargeSkill(this)

            if (newSkill.info.needToDisplay) addPerk(SkillShowPerk(newSkill), false)
            LogManager.addLog(LogManager.ELogType.LOG_LearnSkill, this, newSkill)

            if (showInfo) {
                MessageManager.showBigMessage(
                    I18NManager.getBundle("learned_skill_message", newSkill.nameToShow),
                    1.5f,
                    null,
                    MessageManager.EMessageType.Positive
                )
            }
            if (equipIfPossible && inventory?.equipAbilityIfPossible(newSkill, showInfo) == false) {
                if (showInfo) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("equip_before_use_skill_message"),
                        3f
                    )
                }
            }
            slot?.setItemModel(model)
        }
        return true
    }

}
