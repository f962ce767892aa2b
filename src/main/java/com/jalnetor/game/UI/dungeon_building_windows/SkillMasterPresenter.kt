package com.jalnetor.game.UI.dungeon_building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.SkillInfoBuyWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

/**
 * Shop window listing the skills of one school, with each skill's button grouped by the level the
 * skill sits at within that school.
 */
class SkillMasterPresenter : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {

    val skillButtons = ArrayList<SkillInfoButton>()
    var pane: MyControllerScrollPane
    var schoolLabels = HashMap<String, UnderlinedLabel>()

    /**
     * Soul price of a skill, indexed by its skillLevel; a skillLevel past the end uses the last
     * entry, so level 3 costs 7 and level 8 costs 22.
     */
    var bookPrices = intArrayOf(2, 3, 4, 7, 12, 17, 22)
    var schoolToShow = SchoolOfAbility.ElementalMagic
    var schoolTable = Table()
    val schools = SchoolOfAbility.values()
    val schoolN = schools.size

    // Skill buttons grouped by school ordinal and skill level
    val array = Array<Array<ArrayList<SkillInfoButton>>>(schoolN) {
        // Ten level slots per school, so each shown skill's skillLevel must lie in 0..9 or the add
        // in init throws.
        Array<ArrayList<SkillInfoButton>>(10) { i ->
            ArrayList<SkillInfoButton>()
        }
    }

    init {
        hotKeyInfoTableY = 3f
        schoolTable.background = Global.assets.patternBackGround
        pane = schoolTable.createScrollPane()
        primaryScrollPane = pane
        addNameTableCenter()
        table.add().height(15f).row()
        table.add(pane ).grow()

        // Builds one button per ability that has the Normal spawn type and is not passive; other
        // abilities never appear in this window.
        Global.assets.abilityInfoMap.values().forEachIndexed { index, info ->
            if (info.spawnType == ESpawnType.Normal && info.slotType != EAbilitySlotType.Passive) {
                val ordinal = info.school.ordinal
                val skillLevel = info.skillLevel
                val button = SkillInfoButton()
                button.drawSchoolLevel = true

                button.skillInfo = info
                button.drawShortName = false
                skillButtons.add(button)
                button.addListener(object : ClickListener() {
                    override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)
                            info?.apply {
                                // The tooltip text comes from the ability data each time the
                                // pointer enters, so it follows the current state of info.
                                TooltipManager.setTooltip(button, I18NManager.getAbName(name), slotType.getName(),info.getDesc(unit), 200f)
                            }
                    }

                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        super.touchDown(event, x, y, pointer, button)
                        TooltipManager.releaseTooltip()
                        // Fills the shared buy window for the clicked skill; buyAction is read
                        // here at click time, after construction has set it, even though its
                        // declaration comes after this init block.
                        skillInfoBuyWindow.unit = Global.mc.selectedModel
                        skillInfoBuyWindow.skillInfo = info
                        Windows.skillMasterPresenter.skillInfo = info
                        skillInfoBuyWindow.buyButton.info = info
                        skillInfoBuyWindow.goldPrice = 0
                        skillInfoBuyWindow.soulPrice = bookPrices.getOrNull(skillLevel) ?: bookPrices.last()
                        skillInfoBuyWindow.buyAction = buyAction

                        val learnedLevel = Global.mc.selectedModel?.get(info?.school?.stat) ?: 0

                        // The buy button shows only when the selected model's stat for the skill's
                        // school reaches the skill's schoolLevel: learned 3 against schoolLevel 4
                        // hides it, and no selected model counts as 0.
                        skillInfoBuyWindow.buyButton.isVisible = (learnedLevel >= (info?.schoolLevel ?: 0))
                        skillInfoBuyWindow.open()

                        // Returning false means this listener gets no further touch events for
                        // this press.
                        return false
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()
                    }
                })
                array[ordinal][skillLevel].add(button)
            }
        }

        showResources = true
    }

    var skillInfo : SkillInfo? = null
    val skillInfoBuyWindow: SkillInfoBuyWindow get() = Windows.skillInfoBuyWindow

    /**
     * Returns true and hides the buy window only when learnSkill succeeds; with no skillInfo, no
     * selected model or a failed learn, it returns false and leaves the window open.
     */
    var buyAction: () -> Boolean = buyAction@{
        val selectedModel = Global.mc.selectedModel
        if (skillInfo != null && selectedModel != null ) {
            if (selectedModel.learnSkill(
                    info = skillInfo!!)) {

                skillInfoBuyWindow.hideTable()
                return@buyAction true
            }
        }
        false
    }

    /**
     * Rebuilds the scroll pane contents from scratch, so only buttons for schoolToShow are
     * attached after each call.
     */
    fun updateSchools() {
        nameLabel.setText(I18NManager.getBundle("master_of",schoolToShow.getName()))
        descLabel.setText(I18NManager.getObjDesc("skill_master_shop"))
        schoolTable.clearChildren()
        // The range stops one short of the enum's size, so the last SchoolOfAbility value is never
        // listed.
        for (i in 0 until SchoolOfAbility.values().size - 1) {
            val school = SchoolOfAbility.values()[i]
            if (school == schoolToShow) {
                // Only levels 1 to 6 get a row, so buttons stored at levels 0 or 7 to 9 are never
                // added to the table.
                for (j in 1..6) {
                    val table = Table(Global.assets.uiSkin)
                    table.background = Global.assets.concaveBackground
                    val label  = UnderlinedLabel(school.getName()+ " " + j.toString(), BaseWindow.EFontSize.Medium)
                    table.add(label).pad(5f)
                    // Labels are keyed by school name plus level, the same keys update uses to
                    // recolour them.
                    schoolLabels[school.name + j.toString()] = label
                    val buttonTable = TintedTable()
                    for ((index, button) in array[i][j].withIndex()) {
                        buttonTable.add(button).size(35f, 35f).padBottom(16f).pad(2f)
                    }
                    table.add(buttonTable).pad(2f).expandX().left().row()
                    schoolTable.add(table).space(5f).growX().row()
                }
                schoolTable.row()
            }
        }
    }

    override fun update() {
        super.update()


        // Colours every label key for levels 1 to 9 that exists; missing keys are skipped by the
        // safe call.
        for (j in 1..9) {
            for (i in 0 until schoolN) {
                val school = SchoolOfAbility.values()[i]
                schoolLabels[school.name + j.toString()]?.setFontColor(BaseWindow.EFontColor.Gold)
            }
        }

        skillButtons.forEach {
            it.dimmed = false
        }
        skillButtons.forEach {
            val learnedLevel = Global.mc.selectedModel?.get(it.skillInfo?.school?.stat) ?: 0
            // A button is dimmed when its schoolLevel is above the learned level: learned 2 with
            // schoolLevel 3 gives dimmed, and a missing schoolLevel counts as 0.
            if (it.skillInfo?.schoolLevel ?: 0 <= learnedLevel) {
                it.dimmed = false
            } else {
                it.dimmed = true
            }
        }
        // Runs after the dimming so the rebuilt table holds buttons whose state has already been
        // set.
        updateSchools()
    }


    override fun addFocusableActors() {
        super.addFocusableActors()
        var first : SkillInfoButton? = null
        skillButtons.forEach {
            // Only buttons attached by the last updateSchools call have a parent, so focus covers
            // the shown school alone; if none are attached, the first focus is set to null.
            if(it.parent != null) {
                addFocusableActor(it)
                if(first == null) first = it
            }
        }
        setFirstFocuseActor(first)
    }
}
