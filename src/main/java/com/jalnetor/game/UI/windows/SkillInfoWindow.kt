/*
 * Shows the details of one ability, either a learned Ability or a bare SkillInfo, in a centred
 * half-size window. setAndOpen stores the display flags and owner, then calls setSkill and
 * setSkillInfo in that order. Each setter fills the shared SkillInfoTable only when its argument
 * is non-null, and it clears the other field. The upgrade-info checkbox later changes the same
 * table in place.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import ktx.actors.onTouchDown

class SkillInfoWindow : BaseWindow(true, true, EWindowSize.Half, EWindowPosition.Center) {

    private var skill: Ability? = null
    private var skillInfo: SkillInfo? = null
    var showUpgradeInfo = false
    var showUpgradeCost = false
    var allowChangeLevel = false
    var owner: UnitModel? = null

    /**
     * The label is made untouchable so that touches fall through to the checkbox itself. The
     * handler flips the box by hand, copies the new state into the window and the table, and
     * redraws the table. Returning true consumes the event.
     */
    val upgradeInfoCheck = ControllerCheckBox(" " + bundle("show_upgrade_info")).apply {
        boxChecked = false
        label.touchable = Touchable.disabled
        onTouchDown {
            boxChecked = !boxChecked
            showUpgradeInfo = boxChecked
            skillInfoTable.showUpgradeInfo = boxChecked
            skillInfoTable.setSkillInfo()
            Global.ui_stage.focusedActor = this
            true
        }
    }

    /**
     * Holds all of the skill details, and its level table supplies the prev/next buttons that the
     * hot keys are bound to in init.
     */
    var skillInfoTable = SkillInfoTable()
    var skillInfoPane = createScrollPane(skillInfoTable, "no-background")

    init {
        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("skill_info"))

        addNameTableCenter()

        val midBackTable = TintedTable()
        table.add(upgradeInfoCheck).left().expandX().row()
        table.add(midBackTable).grow().pad(5f)
        midBackTable.add(skillInfoPane).grow()

        enrollHotKey(GameInput.MENU_INFO, upgradeInfoCheck, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        enrollHotKey(GameInput.MENU_PREV_CHAR, skillInfoTable.levelTable.prevButton)
        enrollHotKey(GameInput.MENU_NEXT_CHAR, skillInfoTable.levelTable.nextButton)
    }

    /**
     * When given a non-null value, this shows the SkillInfo with no level or owner and drops any
     * Ability that was set. A null value only clears the field and leaves the table as it was.
     */
    private fun setSkillInfo(value: SkillInfo?) {
        skillInfo = value
        if (skillInfo != null) {
            skill = null
            skillInfoTable.setInitialInfo(
                    ability = null,
                    abilityInfo = skillInfo,
                    level = null,
                    icon = Global.assets.getIcon(skillInfo?.iconName ?: ""),
                    showKnowledgeInfo = true,
                    showUpgradeInfo = showUpgradeInfo,
                    allowChangeLevel = allowChangeLevel, showUpgradeCost = showUpgradeCost)
        }
    }

    /**
     * Shows the learned Ability at its current level, with the stored owner. It clears skillInfo
     * so that the two sources are never both set after a non-null call.
     */
    private fun setSkill(value: Ability?) {
        skill = value
        if (skill != null) {
            skillInfo = null
            skillInfoTable.setInitialInfo(
                    ability = skill,
                    abilityInfo = skillInfo,
                    level = skill?.level,
                    icon = Global.assets.getIcon(skill?.info?.iconName ?: ""),
                    showKnowledgeInfo = true,
                    showUpgradeInfo = showUpgradeInfo,
                    skillOwner = owner,
                    allowChangeLevel = allowChangeLevel, showUpgradeCost = showUpgradeCost)
        }
    }

    override fun update() {
        super.update()
    }

    /**
     * Makes the scroll pane the entry point for controller focus, so the pane can be scrolled as
     * soon as the window opens.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(skillInfoPane)
        firstFocuseActor = skillInfoPane
    }

    /**
     * If both skill and skillInfo are passed, setSkill fills the table first, then setSkillInfo
     * replaces it and nulls skill, so the SkillInfo wins. With skill = a and skillInfo = null, the
     * table shows a, and the second call only sets skillInfo to null.
     */
    fun setAndOpen(skill: Ability? = null, skillInfo: SkillInfo? = null,
                   allowChangeLevel: Boolean = true, showUpgradeInfo: Boolean = false, showUpgradeCheck: Boolean = true, showUpgradeCost: Boolean = true, owner: UnitModel? = null) {
        this.allowChangeLevel = allowChangeLevel
        this.showUpgradeInfo = showUpgradeInfo
        upgradeInfoCheck.boxChecked = showUpgradeInfo
        upgradeInfoCheck.isVisible = showUpgradeCheck
        this.showUpgradeCost = showUpgradeCost
        // the owner must be known before the skill table is filled
        this.owner = owner
        setSkill(skill)
        setSkillInfo(skillInfo)
        // With both arguments null, the fields are reset but the table keeps its old contents, so
        // the window stays closed.
        if (skill != null || skillInfo != null) {
            open()
        }
    }
}
