package com.jalnetor.game.model

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.stats.EStat
import java.util.ArrayList
import java.util.LinkedHashMap

open class UnitModel : Model() {
    var movable = false

    lateinit var unitType : EUnitType

    lateinit var abilities: Array<Ability>
        protected set
    lateinit var size: EUnitSize
        private set

    lateinit var baseMoveType: EMoveType

    var deadAbility : Ability? = null
    var activatedPerk : Perk? = null
    var basicAttackSkill: Ability? = null
    var subAttackSkill: Ability? = null
    var party : Party? = null

    var raceName : String? = null
    open var className: String? = null
    var inventory: UnitInventory? = null
    var classHistory : LinkedHashMap<String, Int>? = null

    var tempInventory: ArrayList<ItemModel>? = null

    fun removeOutfits(removeFixed: Boolean) {
        for(type in UnitTemplate.Outfit.EOutfitType.values()) {
            val fix = when(type) {
                UnitTemplate.Outfit.EOutfitType.SKIN -> inventory?.fixSkin ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD_ACC1 -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD_ACC2 -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.HEAD -> inventory?.fixHead ?: false
                UnitTemplate.Outfit.EOutfitType.TOP -> inventory?.fixUpper ?: false
                UnitTemplate.Outfit.EOutfitType.BOTTOM -> inventory?.fixLower ?: false
                UnitTemplate.Outfit.EOutfitType.UNDEFINED -> false
            }
            // Fixed slots are kept unless removeFixed is set. HEAD, HEAD_ACC1 and HEAD_ACC2 share
            // fixHead, UNDEFINED is never fixed, and with no inventory every slot counts as
            // unfixed.
            if(removeFixed || !fix) {
                get(type)?.removeOutfit(this)
            }
        }
    }

    fun updateMoveType() {
        var used = false
        // The last perk in the list that yields a move type wins, and earlier perks are not asked.
        // With no perks, or none yielding one, the unit falls back to baseMoveType.
        this.perks?.reversed()?.forEach { perk: Perk ->
            if (!used) {
                val moveType: EMoveType? = perk.updateMoveType()
                if (moveType != null) {
                    used = true
                    setMoveType(moveType)
                }
            }
        }
        if (!used) {
            setMoveType(this.baseMoveType)
        }
    }

    enum class ERestrictType {
        CannotBePushed,
        CannotAvoid,
        CannotBlock,
        Confused,
        Charmed,
        Panicked,
        CannotAct,
        Animation;

        fun getName() : String {
            return I18NManager.getBundle("ERestrictType.$name")
        }
    }

    fun addClassHistory() {
        if (classHistory == null) {
            classHistory = LinkedHashMap()
        }
        if(className != null) {
            // Keyed by class name, so returning to a class overwrites its level in place.
            // LinkedHashMap keeps the key at its first-insertion position.
            classHistory?.put(className!!, get(EStat.CLASSLVL))
        }
    }

    fun isSubClassChangeable(nameToChange: String, showMessage: Boolean = false): Boolean {
        val subClass = getSubClass()
        if(!isInCategory(EUnitCategory.Human)) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("only_human_can_change_message"),2f)
            }
            return false
        }
        if(className == nameToChange) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("class_and_subclass_should_be_different_message"), 2f)
            }
            return false
        }
        // With no sub class yet, any name other than the main class passes, even one absent from
        // unitClassMap.
        if (subClass == null) {
            return true
        }
        val constraint = subClass.changeableClasses?.firstOrNull { it.className == nameToChange }
        if (Global.assets.unitClassMap[nameToChange]!=null && constraint != null
            && constraint.isInLevel(get(EStat.SUB_CLASSLVL))) {
            return true
        }

        if(showMessage) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_sub_class_level_message"),2f)
        }

        return false
    }

    fun isUnitClassChangeable(nameToChange: String, showMessage: Boolean = false): Boolean {
        // A class held before can always be taken back, skipping the sub class clash and level
        // checks.
        if(classHistory?.containsKey(nameToChange) == true) {
            return true
        }

        if(subClassName == nameToChange) {
            if(showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("class_and_subclass_should_be_different_message"), 2f)
            }
            return false
        }

        val unitClass = Global.assets.unitClassMap[className ?: ""]
        if (unitClass != null) {
            val constraint = unitClass.changeableClasses?.firstOrNull { it.className == nameToChange }

            if(Global.assets.unitClassMap[nameToChange] != null && constraint != null && constraint.isInLevel(get(EStat.CLASSLVL))) {
                return true
            }

            if (showMessage) {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_class_level_message"),2f)
            }
            return false
        } else {
            val unitRace = Global.assets.unitRaceMap[raceName ?: ""]

            val constraint = unitRace!!.changeableClasses?.firstOrNull { it.className == nameToChange }

            return Global.assets.unitRaceMap[nameToChange] != null && constraint != null && constraint.isInLevel(get(EStat.LVL))
        }
    }

    fun rebirthClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeClass(this, true)

        inventory?.addRebirthSlots()
    }

    fun changeClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeClass(this)
    }

    fun changeRace(classNameToChange: String) {
        val unitRace = Global.assets.unitRaceMap[classNameToChange]
        unitRace!!.changeRace(this)
    }

    /**
     * Returns false when the name matches neither map. A name present in both is handled as a
     * class.
     */
    fun changeClassOrRace(nameToChange: String) : Boolean {
        var result = false
        val unitClass = Global.assets.unitClassMap.getOrNull(nameToChange)
        if (unitClass != null) {
            result = unitClass.changeClass(this)
        } else {
            val unitRace = Global.assets.unitRaceMap.getOrNull(nameToChange)
            if (unitRace != null) {
                result = unitRace.changeRace(this)
            }
        }
        return result
    }

    fun isRebirthable(): Boolean {
        // The class list takes precedence, and the race list is used only when no class is found.
        val changeableClasses = getUnitClass()?.changeableClasses ?: getUnitRace()?.changeableClasses

        // Only a class with no further class to change to can be reborn
        return changeableClasses.isNullOrEmpty() && getUnitClass() != null && isInCategory(EUnitCategory.Humanoid)
    }

    fun isRebirthableTo(classNameToChange: String, showMessage: Boolean = false): Boolean {
        // This is the minimum CLASSLVL for rebirth. A unit at 5 or above passes.
        val level = 5

        if(get(EStat.CLASSLVL) >= level) {
            return true
        }

        if(showMessage) {
            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_class_level_message"),2f)
        }

        return false
    }

    fun canHaveSubClass(): Boolean {
        return isInCategory(EUnitCategory.Human)
    }

    fun changeSubClass(classNameToChange: String) {
        val unitClass = Global.assets.unitClassMap[classNameToChange]
        unitClass!!.changeSubClass(this)
    }

    open fun removeSubClass() {
        getSubClass()?.removeLearnableAbilities(this)
        getSubClass()?.removeSubClassStatMods(this)
        subClassName = null
        getStat(EStat.SUB_CLASSLVL)?.set(0)
    }

    fun enemyPickUp(itemModel: ItemModel?) {
        if (itemModel != null) {
            if (tempInventory == null)
                tempInventory = ArrayList()

            tempInventory?.add(itemModel)
        }
    }

    fun removeAbility(ability: Ability) {
        // The slot is cleared before removal so no slot keeps pointing at the dropped ability.
        val slot = inventory?.findSlotEquipping(ability)
        if(slot != null) {
            slot.ability = null
        }
        // The true flag removes by identity, not equals.
        abilities.removeValue(ability, true)
    }

    fun getAchStat(ach: Achievements.ACHSTAT): Int {
        // Yields 0 when there is no party, no entry for this unit, or no value for the stat.
        return party?.statMap?.getOrNull(this)?.get(ach) ?: 0
    }

    fun thinkAsAlly(other: UnitModel?): Boolean {
        // A unit without a party has no allies, not even itself, because this check runs before
        // the self check.
        if (party == null)
            return false

        if (other == null)
            return false

        if (other == this)
            return true

        if (other.unitType != EUnitType.CHAR)
            return false

        // A charmed unit sides with the team of whoever charmed it
        if (isRestricted(UnitModel.ERestrictType.Charmed)) {
            val parentCaster = findPerk { it.isRestricted(UnitModel.ERestrictType.Charmed) }?.getCaster() as? UnitModel
            val team = (findPerk { it.isRestricted(UnitModel.ERestrictType.Charmed) }?.getCaster() as? UnitModel)?.party?.teamIndex
            // If the charmer has no party team, only the charmer itself counts as an ally.
            if (team != null) {
                return other.party?.teamIndex == team
            } else {
                return other == parentCaster
            }
        }

        // A confused unit treats everyone but itself as a non-ally.
        if (isRestricted(UnitModel.ERestrictType.Confused))
            return false

        return other.party?.teamIndex == this.party!!.teamIndex
    }

    fun thinkAsEnemy(other: UnitModel?): Boolean {
        // Unlike thinkAsAlly, a unit without a party can still see enemies while charmed or
        // confused, since the party check comes last.
        if (other == null)
            return false

        if (other == this)
            return false

        if (other.unitType != EUnitType.CHAR)
            return false

        // A charmed unit sides with the team of whoever charmed it
        if (isRestricted(UnitModel.ERestrictType.Charmed)) {
            val parentCaster = findPerk { it.isRestricted(UnitModel.ERestrictType.Charmed) }?.getCaster() as? UnitModel
            val team = (findPerk { it.isRestricted(UnitModel.ERestrictType.Charmed) }?.getCaster() as? UnitModel)?.party?.teamIndex
            if (team != null) {
                return other.party?.teamIndex != team
            } else {
                return other != parentCaster
            }
        }

        if (isRestricted(UnitModel.ERestrictType.Confused))
            return true

        if (party == null)
            return false
        // Units on team -1 are never counted as enemies, and neither are units without a party,
        // whose teamIndex reads as null.
        return !(other.party?.teamIndex == this.party!!.teamIndex || other.party?.teamIndex == -1)
    }

    /**
     * SkirmishEnemy parties also count as player members.
     */
    fun isPlayerMember(): Boolean = party?.partyType == Party.EPartyType.Player || party?.partyType == Party.EPartyType.SkirmishEnemy
    fun isMainPlayerPartyAlly(): Boolean = Global.mc.playerParty?.isAlly(this) ?: false
    fun isCurrentPartyMember(): Boolean = (Global.mc.currentParty != null && party == Global.mc.currentParty)
    /**
     * Also true for a unit that has left, with party null, if the current party records it as a
     * former member.
     */
    fun isOrWasCurrentPartyMember(): Boolean = party == Global.mc.currentParty || (Global.mc.currentParty?.wasMember(this)==true && party == null)
    fun isOrWasPlayerPartyMember(): Boolean = party == Global.mc.playerParty || (Global.mc.playerParty?.wasMember(this)==true && party == null)
    fun isCurrentPartyAlly(): Boolean {
        return Global.mc.currentParty?.isAlly(this) ?: false
    }
    fun isCurrentPartyEnemy(): Boolean {
        return Global.mc.currentParty?.isEnemy(this) ?: false
    }

    /**
     * Unlike thinkAsAlly, this ignores charm and confusion and compares raw team indices only.
     */
    fun isAlly(other: Model?): Boolean {
        if (other !is UnitModel)
            return false

        if (party == null)
            return false

        if (other == this)
            return true

        if (other.unitType != EUnitType.CHAR)
            return false

        return other.party?.teamIndex == this.party!!.teamIndex
    }
}
