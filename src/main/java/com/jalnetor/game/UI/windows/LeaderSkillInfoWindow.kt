/*
 * Builds a window that shows the party leader's skills, learnable skill slots, schools (shown
 * under the knowledge heading) and perks as rows of buttons. Each entry can be removed for a gold
 * refund, and add buttons open the selection windows. setParty stores the party, binds the gold
 * display and rebuilds everything through setSkills. Each removal changes the party's lists,
 * refunds gold unless the party has the DebugMode param, removes and re-adds the leader, and then
 * rebuilds. Every button built goes into buttons, which addFocusableActors registers for focus
 * navigation.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.parseSkillInfo
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class LeaderSkillInfoWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    private var partyField: Party? = null
    fun getParty() = partyField
    /**
     * The gold stat is bound before setSkills runs, so the goldPresenter.update at the end of the
     * rebuild shows the new party's gold. A null party clears all entries and leaves only the add
     * buttons, because every size check treats a missing list as 0.
     */
    fun setParty(party: Party?) {
        partyField = party
        goldPresenter.stat = party?.get(EStat.Gold)
        setSkills()
    }

    var goldPresenter = StatPresenter()
    var skillTable = TintedTable()
    var skillToLearnTable = TintedTable()
    var perkTable = TintedTable()
    var schoolTable = TintedTable()
    var innerTable = Table()
    var leftTable = Table()
    var rightTable = Table()

    /**
     * setSkills clears and refills this list on each rebuild, so it only holds the actors
     * currently on screen.
     */
    var buttons = arrayListOf<Group>()

    /**
     * Kept as a field rather than a local because open toggles its visibility.
     */
    val learnableSkillLabel = UnderlinedLabel(bundle("learnable_skills"))

    /**
     * The header puts gold on the right and an empty 100-wide cell on the left, which keeps the
     * name centred. The left column holds skills and learnable slots, the right column holds
     * knowledge and perks, and each column is 300 wide.
     */
    init {
        addNameTableCenter()
        nameRightTable.add(goldPresenter).width(100f)
        nameLeftTable.add().width(100f)
        nameLabel.setText(bundle("leader_skill_select_window"))

        val skillLabel = UnderlinedLabel(bundle("skills"))
        leftTable.add().height(10f).row()
        leftTable.add(skillLabel).row()
        leftTable.add(skillTable).pad(10f).growX().height(80f).row()
        leftTable.add().height(10f).row()
        leftTable.add(learnableSkillLabel).row()
        leftTable.add(skillToLearnTable).pad(10f).growX().height(80f).row()

        val schoolLabel = UnderlinedLabel(bundle("knowledge"))
        rightTable.add().height(10f).row()
        rightTable.add(schoolLabel).row()
        rightTable.add(schoolTable).pad(10f).growX().height(80f).row()
        rightTable.add().height(10f).row()

        val perkLabel = UnderlinedLabel(bundle("perks"))
        rightTable.add(perkLabel).row()
        rightTable.add(perkTable).pad(10f).growX().height(80f).row()

        innerTable.add(leftTable).width(300f).growY()
        innerTable.add(rightTable).width(300f).growY()

        table.add(innerTable).grow()
    }

    /**
     * True only when a party is set and has the param; false with no party, so refunds are paid by
     * default.
     */
    val debugMode: Boolean
        get() = getParty()?.hasParam("DebugMode") == true

    val allSkillSelectionWindow: AllSkillSelectionWindow
        get() = Windows.allSkillSelectionWindow
    val leaderSkillSelectionWindow: LeaderSkillSelectionWindow
        get() = Windows.leaderSkillSelectionWindow

    /**
     * Removes every leader skill whose parsed skill info fails the leader's school requirement, or
     * every such skill when there is no leader, and refunds it. Entries that parse with no skill
     * info are always kept. Removals are collected first and applied after the loop, so the list
     * is not changed while it is being iterated.
     */
    fun updateSkills() {
        val skills = getParty()?.leaderSkills
        val leader = getParty()?.leader
        val removed = arrayListOf<String>()
        skills?.forEach { skill ->
            val (si, _, _, _) = skill.parseSkillInfo()
            if (si != null) {
                val schoolLevel = si.schoolLevel
                // The refund is the book price at the skill's school level, or 50 when that index
                // is out of range. For example, a level-2 skill with only two book prices has no
                // entry at index 2 and refunds 50.
                val price = allSkillSelectionWindow.bookPrices.getOrNull(schoolLevel) ?: 50
                if (leader == null || !leader.satisfiesSchoolRequirement(si)) {
                    removed.add(skill)
                    if (!debugMode) {
                        getParty()?.addGold(price)
                    }
                }
            }
        }
        skills?.removeAll(removed)
        goldPresenter.update()
    }

    /**
     * Rebuilds all four tables from the party's current lists. Every removal handler calls it
     * again after changing those lists.
     */
    fun setSkills() {
        buttons.clear()

        val skills = getParty()?.leaderSkills
        val learnableSkills = getParty()?.leaderLearnableSkills
        skillTable.clearChildren()
        skillToLearnTable.clearChildren()
        schoolTable.clearChildren()
        perkTable.clearChildren()
        skills?.forEach { skill ->
            val (si, _, ss, level) = skill.parseSkillInfo()
            // Entries that give neither skill info nor a stat type get no button, but they still
            // count toward the limit of 7 checked below.
            if (si != null || ss != null) {
                val button = SkillInfoButton()
                button.ability = null
                button.level = level
                button.skillInfo = si
                // The price is captured when the button is built, and a missing school level is
                // treated as 1. Removal therefore refunds the price in effect at the last rebuild.
                val price = allSkillSelectionWindow.bookPrices.getOrNull(button.skillInfo?.schoolLevel ?: 1) ?: 50
                button.statType = ss
                button.onTouchDown {
                    val f = {
                        getParty()?.leaderSkills?.remove(skill)
                        if (!debugMode) {
                            getParty()?.addGold(price)
                        }
                        val leader = getParty()?.leader
                        getParty()?.removeMember(leader)
                        getParty()?.addMember(leader, true)
                        setSkills()
                        goldPresenter.update()
                    }
                    // On a touch-only HUD the removal waits for confirmation in the tooltip
                    // window, which runs f. Otherwise it happens at once on touch.
                    if (Global.isTouchOnlyHUD()) {
                        Windows.tooltipWindow.open(si, ss, null, null, bundle("remove"), f)
                    } else {
                        f()
                    }
                    true
                }
                button.addTooltip("\n\n" + bundle("click_to_remove") + "\n")
                buttons.add(button)
                val t = Table()
                t.add(button).size(35f).row()
                skillTable.add(t).pad(4f).padBottom(16f)
            }
        }
        // An add button appears only while there are fewer than 7 entries, so a full list shows
        // none.
        if ((skills?.size ?: 0) < 7) {
            val button = TextButton(bundle("add"), Global.assets.uiSkin)
            // The label is made untouchable so touches reach the button itself.
            button.label.touchable = Touchable.disabled
            button.onTouchDown {
                allSkillSelectionWindow.party = getParty()
                allSkillSelectionWindow.open()
                true
            }
            buttons.add(button)
            val t = Table()
            t.add().height(20f).row()
            t.add(button).size(35f).row()
            skillTable.add(t).left().pad(4f).padBottom(16f)
        }
        // This empty growing cell takes up the spare width, which keeps the buttons packed to the
        // left.
        skillTable.add().growX()

        // Learnable slots are parsed with parseInfo, and each one shows its minimum level above
        // its button. An empty slot, with neither skill info nor stat type, gets an
        // AddSkillButton. A filled slot gets a button that removes its content.
        learnableSkills?.forEach { skill ->
            val (si, _, ss, level) = skill.parseInfo()
            val t = Table()
            t.add(Label("${bundle("min_level")}: ${skill.minLevel}", Global.assets.uiSkin)).height(16f).row()
            if (si == null && ss == null) {
                val button = AddSkillButton()
                button.abConstraint = skill
                button.label.touchable = Touchable.disabled
                button.onTouchDown {
                    // The slot's constraint is handed to the selection window in Skill mode, which
                    // limits what can fill this slot.
                    leaderSkillSelectionWindow.abConstraint = button.abConstraint
                    leaderSkillSelectionWindow.party = getParty()
                    leaderSkillSelectionWindow.type = LeaderSkillSelectionWindow.SkillType.Skill
                    leaderSkillSelectionWindow.open()
                    true
                }
                t.add(button).size(35f).row()
                buttons.add(button)
                skillToLearnTable.add(t).left().pad(4f).padBottom(16f)
            } else {
                val button = SkillInfoButton()
                button.ability = null
                button.level = level
                button.skillInfo = si
                button.statType = ss
                button.onTouchDown {
                    // Clearing content instead of removing the entry keeps the slot and its
                    // minimum level, so it comes back as an empty slot with an add button. The
                    // refund is the slot's own price.
                    val f = {
                        skill.content = null
                        if (!debugMode) {
                            getParty()?.addGold(skill.price)
                        }
                        val leader = getParty()?.leader
                        getParty()?.removeMember(leader)
                        getParty()?.addMember(leader, true)
                        setSkills()
                        goldPresenter.update()
                    }
                    if (Global.isTouchOnlyHUD()) {
                        Windows.tooltipWindow.open(si, ss, null, null, bundle("remove"), f)
                    } else {
                        f()
                    }
                    false
                }
                button.addTooltip("\n\n" + bundle("click_to_remove") + "\n")
                buttons.add(button)
                t.add(button).size(35f).row()
                skillToLearnTable.add(t).pad(4f).padBottom(16f)
            }
        }
        skillToLearnTable.add().growX()

        // Removing a school refunds a fixed 50 and removes and re-adds the leader. It then calls
        // updateSkills, which drops and refunds any leader skill that now fails its school
        // requirement. The leader is cycled again before the rebuild.
        getParty()?.leaderSchools?.forEach { skill ->
            val (si, _, ss, level) = skill.parseSkillInfo()
            if (si != null || ss != null) {
                val button = SkillInfoButton()
                button.ability = null
                button.level = level
                button.skillInfo = si
                button.statType = ss
                button.onTouchDown {
                    val f = {
                        getParty()?.leaderSchools?.remove(skill)
                        if (!debugMode) {
                            getParty()?.addGold(50)
                        }
                        val leader = getParty()?.leader
                        getParty()?.removeMember(leader)
                        getParty()?.addMember(leader, true)

                        updateSkills()

                        // Update leader skills
                        getParty()?.removeMember(leader)
                        getParty()?.addMember(leader, true)

                        setSkills()
                        goldPresenter.update()
                    }
                    if (Global.isTouchOnlyHUD()) {
                        Windows.tooltipWindow.open(si, ss, null, null, bundle("remove"), f)
                    } else {
                        f()
                    }
                    false
                }
                button.addTooltip("\n\n" + bundle("click_to_remove") + "\n")
                val t = Table()
                t.add(button).size(35f).row()
                buttons.add(button)
                schoolTable.add(t).pad(4f).padBottom(16f)
            }
        }
        // As with skills, schools are capped at 7. The add button opens the selection window in
        // School mode.
        if ((getParty()?.leaderSchools?.size ?: 0) < 7) {
            val button = TextButton(bundle("add"), Global.assets.uiSkin)
            button.label.touchable = Touchable.disabled
            button.onTouchDown {
                leaderSkillSelectionWindow.party = getParty()
                leaderSkillSelectionWindow.type = LeaderSkillSelectionWindow.SkillType.School
                leaderSkillSelectionWindow.open()
                true
            }
            val t = Table()
            t.add().height(20f).row()
            t.add(button).size(35f).row()
            buttons.add(button)
            schoolTable.add(t).left().pad(4f).padBottom(16f)
        }
        schoolTable.add().growX()

        // Every perk entry gets a button, even when parsing yields nothing. Without perk info, the
        // raw entry string is used as the perk name.
        val leaderPerks = getParty()?.leaderPerks
        val leader = getParty()?.leader
        leaderPerks?.forEach { skill ->
            val (si, pi, ss, level) = skill.parseSkillInfo()
            val button = SkillInfoButton()
            button.ability = null
            button.perkInfo = pi
            if (pi == null) {
                button.perkName = skill
            } else {
                button.perkName = pi.perkName
            }
            button.level = level
            button.skillInfo = si
            button.statType = ss
            button.onTouchDown {
                val f = {
                    getParty()?.leaderPerks?.remove(skill)
                    if (!debugMode) {
                        // The refund is computed after this copy has been removed. count is the
                        // number of remaining entries equal to the perk name, and the base cost
                        // comes from the first perkToChoose pair with that name, or 50. The refund
                        // is base times 2^count; for example, removing one of three copies of a
                        // 40-cost perk leaves two, so the refund is 40 * 4 = 160.
                        val count = ((getParty()?.leaderPerks?.count { it == button.perkName }) ?: 0)
                        val perkInfo = leaderSkillSelectionWindow.perkToChoose.filter { button.perkName == it.first }.firstOrNull()
                        val baseCost = perkInfo?.second ?: 50
                        val finalCost = baseCost * (1 shl count)
                        getParty()?.addGold(finalCost)
                    }
                    val leader = getParty()?.leader
                    getParty()?.removeMember(leader)
                    getParty()?.addMember(leader, true)
                    setSkills()
                    goldPresenter.update()
                }
                if (Global.isTouchOnlyHUD()) {
                    // Perks pass their perk info and name to the tooltip instead of skill info and
                    // stat type.
                    Windows.tooltipWindow.open(null, null, pi, button.perkName, bundle("remove"), f)
                } else {
                    f()
                }
                false
            }
            button.addTooltip("\n${bundle("click_to_remove")}\n")
            val t = Table()
            t.add(button).size(35f).row()
            buttons.add(button)
            perkTable.add(t).pad(4f).padBottom(16f)
        }
        // Perks are capped at 7 like the other lists, and the add button opens the selection
        // window in Perk mode.
        if ((leaderPerks?.size ?: 0) < 7) {
            val button = TextButton(bundle("add"), Global.assets.uiSkin)
            button.label.touchable = Touchable.disabled
            button.onTouchDown {
                leaderSkillSelectionWindow.party = getParty()
                leaderSkillSelectionWindow.type = LeaderSkillSelectionWindow.SkillType.Perk
                leaderSkillSelectionWindow.open()
                true
            }
            val t = Table()
            t.add().height(20f).row()
            t.add(button).size(35f).row()
            perkTable.add(t).left().pad(4f).padBottom(16f)
            buttons.add(button)
        }
        perkTable.add().growX()

        // After the rebuild, the party selection window's resources and the gold display are
        // refreshed so both show the new totals.
        Windows.partySelectionWindow.updateResources()
        goldPresenter.update()
    }

    /**
     * Visibility is set on every open, so the learnable section is hidden in Skirmish mode and
     * shown again in any other mode.
     */
    override fun open(): Boolean {
        learnableSkillLabel.isVisible = Global.mc.env.gameMode != Environment.EGameMode.Skirmish
        skillToLearnTable.isVisible = Global.mc.env.gameMode != Environment.EGameMode.Skirmish
        return super.open()
    }

    /**
     * Add button for an empty learnable slot. It carries that slot's ability constraint to the
     * selection window.
     */
    class AddSkillButton: TextButton(bundle("add"), Global.assets.uiSkin) {
        var abConstraint: UnitModel.UnitTemplate.AbilityConstraint? = null
    }

    /**
     * Buttons are registered in build order: skill entries, skill add, learnable slots, school
     * entries, school add, perk entries and perk add. The first one becomes the initial focus, and
     * null is passed when the list is empty.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        var virtualCursorActor: Group? = null
        for (skillButton in buttons) {
            addFocusableActor(skillButton)
            if (virtualCursorActor == null) {
                virtualCursorActor = skillButton
            }
        }
        setFirstFocuseActor(virtualCursorActor)
    }
}
