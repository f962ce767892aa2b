/*
 * A consumable book that either teaches or upgrades one skill, or raises one stat, chosen once at
 * construction by isStat. After init exactly one of ability and stat is non-null, and the name,
 * tooltip and use methods branch on which one it is. isLearnable and isBookUpgradable check,
 * without changing the unit, whether useItem would succeed. getInfoTable and getLearnableMembers
 * use those checks to label the book and to pick eligible party members. The price comes from the
 * economy manager and is recomputed whenever amount changes.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class BookModel(abilityName: String, val isStat: Boolean = false) : ItemModel() {
    val ability: Ability?
    val stat: EStat?

    var amount = 0
        set(value) {
            // Each assignment reprices the book; the initial 0 is written to the backing field
            // without this setter, which is why init prices the book itself.
            field = value
            price = EconomyManager.getBookPrice(this)
        }
    /**
     * When true, amount is a target value, and using the book raises the stat only up to amount
     * instead of adding amount.
     */
    var setMax: Boolean = false

    override val shortName: String
        get() = if (ability != null)
            ability.getNameToShow()
        else stat?.getShortName().orEmpty() + " ${"book".bundle()}"

    /**
     * The getter ignores the backing field and rebuilds the localized name on each read, from the
     * ability or from the stat's knowledge or stat bundle.
     */
    override var nameToShow: String = ""
        get() = if (ability != null) I18NManager.getBundle(
            "book_of", ability.getNameToShow()
        )
        else stat?.let {
            if (it.isKnowledge())
                I18NManager.getBundle(
                    "book_of_knowledge", it.getName().orEmpty()
                )
            else
                I18NManager.getBundle(
                    "book_of_stat", it.getName().orEmpty()
                )
        }.orEmpty()

    override fun getTooltipString(): String =
        if (ability != null) {
            val bookStr = "book".bundle()
            val bookDesc = "book_desc".bundle()
            val abName = I18NManager.getAbName(ability.info.name)
            val abDesc = I18NManager.getAbDesc(ability.info.name)

            bookStr + " : " + bookDesc + "\n\n" + abName + " : " + abDesc + "\n\n" + ability.getKnowledgeInfo()
        } else if (stat != null) {
            if (stat.isKnowledge()) stat.getInfo()
            else stat.getInfo()
        } else ""

    init {
        if (!isStat) {
            // The cast throws if abilityName is missing from the ability map or its entry is not a
            // SkillInfo.
            val newAbility = Ability(Global.assets.abilityInfoMap.get(abilityName) as SkillInfo)
            ability = newAbility
            stat = null
            newAbility.info?.schoolLevel
        } else {
            ability = null
            // valueOf throws IllegalArgumentException when abilityName is not the name of an EStat
            // constant.
            stat = EStat.valueOf(abilityName)
        }

        // Runs after ability and stat are assigned, since getBookPrice receives this.
        price = EconomyManager.getBookPrice(this)
        itemType = EItemType.DISPOSABLE

        this.name = if (ability != null) "${ability.info.name} book" else {
            if (stat != null) {
                if (stat.isKnowledge())
                    "${stat.name} knowledge book"
                else
                    "${stat.name} stat book"
            } else
                "book"
        }
    }
    // isStat = true  =>  abilityName == stat.name.toString()

    override fun getTooltipStringWithDiff(item: ItemModel?, showUpgrade: Boolean): String =
        getTooltipString()

    override fun getInfoTable(
        showUpgrade: Boolean,
        prefWidth: Float?,
        owner: UnitModel?,
        toCompare: ItemModel?
    ): Table {
        val table = Table()
        val otherLabel = Label("", Global.assets.uiSkin)
        otherLabel.touchable = Touchable.disabled
        otherLabel.setWrap(true)
        otherLabel.setAlignment(Align.topLeft)

        // The header takes the first case that holds: upgradable, then memorizable, else neither.
        // Both checks run with showInfo false, so no message pops up, though isLearnable still
        // sets the command manager's tempSlot for ability books.
        val upgradable =
            if (owner != null && isBookUpgradable(
                    owner,
                    showInfo = false
                )
            ) "[YELLOW]" + "upgradable".bundle() + "[]\n\n"
            else {
                if (isLearnable(owner))
                    "[YELLOW]" + "memorizable".bundle() + "[]\n\n"
                else
                    "[YELLOW]" + "not_upgradable_and_learnable".bundle() + "[]\n\n"
            }

        otherLabel.setText(
            upgradable + getTooltipString().trimEnd()
        )
        table.add(otherLabel).pad(2f).grow()

        return table
    }

    override fun useItem(unit: UnitModel?, floor: FloorModel?): Boolean {
        super.useItem(unit, floor)

        if (ability != null) {
            Global.cm.tempSlot = Windows.itemInfoWindow.slot
            val existingAb = unit?.abilities?.firstOrNull { it.info.name == ability.info.name }
            // An existing skill that is not upgradable falls through to return false, as does an
            // unmet school requirement.
            if (existingAb != null) {
                if (existingAb.isUpgradable()) {
                    existingAb.upgrade(unit = unit)
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("skill_upgraded_message"),
                        1.5f,
                        type = MessageManager.EMessageType.Positive
                    )
                    return true
                }
            } else if (unit?.satisfiesSchoolRequirement(ability.info) == true) {
                unit.learnSkill(ability, true)
                return true
            }
        } else if (stat != null && unit != null) {
            val curStat = unit.get(stat)

            // Without setMax, amount is added to the base stat with no upper check.
            if (!setMax) {
                unit.getStat(stat)?.addBaseStat(amount)
                MessageManager.showBigMessage(
                    I18NManager.getBundle(
                        "unit_learned_stat_message",
                        stat.getName()
                    ), 2f, type = MessageManager.EMessageType.Positive
                )
                return true
            } else if (amount > curStat) {
                unit.getStat(stat)?.addBaseStat(amount - curStat)
                return true
            }
        }
        return false
    }

    /**
     * Only ability books can be upgradable: it is true when the unit already has the skill and
     * that skill is upgradable, and stat books always give false.
     */
    fun isBookUpgradable(unit: UnitModel?, showInfo: Boolean = false): Boolean {
        unit ?: return false

        if (ability != null) {
            val existingAb = unit.abilities?.firstOrNull { it.info.name == ability.info.name }
            if (existingAb != null) {
                if (existingAb.isUpgradable())
                    return true
                else if (showInfo)
                    MessageManager.showBigMessage(I18NManager.getBundle("cannot_upgrade_message"), 2f)
            }
        }
        return false
    }

    /**
     * Mirrors the success conditions of useItem for the given unit, with showInfo choosing whether
     * the reason for a failure is shown as a message.
     */
    fun isLearnable(unit: UnitModel?, showInfo: Boolean = false): Boolean {
        unit ?: return false

        if (ability != null) {
            Global.cm.tempSlot = Windows.itemInfoWindow.slot

            val existingAb = unit.findSkill(ability.info?.name)

            if (existingAb != null) {
                if (existingAb.isUpgradable())
                    return true
                else if (showInfo)
                    MessageManager.showBigMessage(I18NManager.getBundle("cannot_upgrade_message"), 2f)
            } else if (unit.satisfiesSchoolRequirement(ability.info))
                return true
            else if (showInfo)
                MessageManager.showBigMessage(I18NManager.getBundle("cannot_memorize_due_to_knowledge_message"), 2f)
        } else if (stat != null) {
            val curStat = unit.get(stat)

            if (!setMax) {
                return true
            } else if (amount > curStat) {
                return true
            } else if (showInfo)
                MessageManager.showBigMessage(I18NManager.getBundle("already_in_level_message"), 2f)
        }
        return false
    }

    /**
     * Returns null when there is no party and an empty list when no member qualifies.
     */
    fun getLearnableMembers(party: Party?): List<UnitModel>? {
        party ?: return null

        val members = party.members
        return members.filter { isLearnable(it) }
    }
}
