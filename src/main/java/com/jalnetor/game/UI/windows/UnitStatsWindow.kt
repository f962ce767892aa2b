/*
 * Shows a side panel of one unit's statistics: its class history, the skills it has used ranked by
 * use count, and its kill statistics. Each of these sits in its own horizontally scrolling row,
 * and the rows are stacked in a vertically scrolling column. The layout is built once in init.
 * update refills the rows from the current unit and collects their buttons into buttonsToFocus,
 * which addFocusableActors then registers, so update must run first for focus to match. Skill
 * buttons come from a reused pool, while class and kill buttons are created anew on each update.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.add
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.provider_apis.Achievements

class UnitStatsWindow : BaseWindow(true, true, EWindowSize.Half, EWindowPosition.Left) {

    override var showAIInfo = true

    // pool of reusable buttons for the used skills row
    var abilityButtons = ArrayList<SkillInfoButton>().apply { for (x in 0..29) add(SkillInfoButton().apply { drawStat = false; drawUsed = true; onTouchDown { if (ability != null) { Windows.skillInfoWindow.setAndOpen(ability, owner = this@UnitStatsWindow.unit) }; true } }) }
    val abilityTable = TintedTable()
    /**
     * Passing (true, false) disables horizontal scrolling only, so this pane scrolls vertically;
     * the row panes below pass (false, true) and scroll sideways.
     */
    val abilityPane = createScrollPane(abilityTable, "no-background").apply { setScrollingDisabled(true, false) }
    val leftTable = Table(Global.assets.uiSkin)
    val pane = createScrollPane(leftTable, "no-background").apply { setScrollingDisabled(true, false) }
    val classHistoryTable = TintedTable()
    val classHistoryPane = createScrollPane(classHistoryTable, "no-background").apply { setScrollingDisabled(false, true) }
    val skillUsedTable = TintedTable()
    val skillUsedPane = createScrollPane(skillUsedTable, "no-background").apply { setScrollingDisabled(false, true) }
    val killsTable = TintedTable()
    val killsPane = createScrollPane(killsTable, "no-background").apply { setScrollingDisabled(false, true) }
    val killsLabel = UnderlinedLabel(I18NManager.getBundle("kills"), EFontSize.Small)
    var buttonsToFocus = ArrayList<Button>()

    init {
        charChangeTable.allowSelectFromPotrait = false

        leftTable.run {
            add(charChangeTable).size(270f, 60f).padBottom(1f).padTop(10f).top().left().row()
            // class history
            add(UnderlinedLabel(I18NManager.getBundle("class_history"), EFontSize.Small))
                .height(13f).colspan(2).padLeft(5f).spaceTop(5f).left().row()
            add(classHistoryPane).size(270f, 65f).space(5f).left().row()
        }

        leftTable.run {
            // skills used
            add(UnderlinedLabel(I18NManager.getBundle("skill_used"), EFontSize.Small))
                .height(13f).colspan(2).padLeft(5f).spaceTop(5f).left().row()
            add(skillUsedPane).size(270f, 42f).space(5f).left().row()

        }
        leftTable.run {
            add(killsLabel).height(13f).colspan(2).padLeft(5f).spaceTop(5f).left().row()
            add(killsPane).size(270f, 36f).space(5f).left().row()
        }
        table.add(pane).width(320f).space(5f).expandY().fillY()
    }

    override fun onUnitChanged() {
        super.onUnitChanged()
        unit?.let { unit ->
            if (Global.mc.metaState != Environment.EMetaState.Battle && unit.party == Global.mc.playerParty && ((unit.party?.leader != unit && unit.noCount != true))) {
                charChangeTable.addDisbandButton()
            } else {
                charChangeTable.clearButton2Table()
            }
        }
    }

    override fun update() {
        val unit = unit ?: return

        // Cleared before the rebuild so that buttons from a previously shown unit are not
        // registered for focus again.
        buttonsToFocus.clear()
        classHistoryTable.run {
            clearChildren()
            // The fixed 5-wide leading cell and the trailing growX cell absorb the spare width,
            // which keeps the buttons packed at the left.
            add().width(5f)
            // A unit with no class history gets only the two spacer cells.
            unit.classHistory?.let { history ->
                for (h in history) {
                    val button = ClassInfoButton().apply {
                        setUnit(
                            h.value,
                            Global.assets.getClassArcheoType(
                                null,
                                unit.raceName,
                                h.key,
                                unit.sex
                            ), true
                        )
                    }
                    add(button).size(40f, 50f).space(10f).padBottom(10f)
                    buttonsToFocus.add(button)
                }
            }

            add().growX()
        }
        skillUsedTable.run {
            clearChildren()
            add().width(5f)
            // Regular abilities and basic attacks are merged through the imported add helper, then
            // unused ones are dropped and the rest are ordered most-used first. For example, use
            // counts 7, 1 and 3 end up on pool buttons 0, 1 and 2 as 7, 3, 1.
            unit.abilities?.toList().add(unit.basicAttackAbilities?.values?.toList())?.filter { ability -> ability.used > 0 }?.sortedByDescending { it.used }?.forEachIndexed { index, skill ->
                abilityButtons.getOrNull(index)?.apply {
                    ability = skill
                    // Each pool button is reassigned a skill and rechecked against the current
                    // unit, since it may have shown another skill or unit before.
                    checkAvailable(unit)
                    skillUsedTable.add(this).size(30f).left().padLeft(7f).padBottom(12f).padTop(2f)
                    buttonsToFocus.add(this)
                }
            }
            add().growX()
        }
        killsLabel.text = bundle("kills") + ": " + unit.getAchStat(Achievements.ACHSTAT.N_KILL_PER_UNIT)
        killsTable.run {

            clearChildren()
            add().width(5f)
            // Each kill statistic gets a button, and those with a zero count are discarded before
            // sorting. A unit with no kills therefore shows an empty row, while the label above
            // still shows the total.
            Achievements.ACHSTAT.killStats.map { AchStatButton(it, unit) }.filter { it.n > 0 }.sortedByDescending { it.n }.forEachIndexed { index, b ->
                add(b).size(34f).space(5f)
                buttonsToFocus.add(b)
            }
            add().growX()
        }
    }

    fun addFocusableActorsSub() {
        buttonsToFocus.forEach { it.addFocusableActor() }

        // The disband button is added to focus only when onUnitChanged made it visible.
        if (charChangeTable.disbandButton.isVisible) {
            addFocusableActor(charChangeTable.disbandButton)
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        addFocusableActorsSub()
        // The first focused actor is chosen after both the base actors and this window's buttons
        // are registered.
        setFirstFocusedActor()
    }

    class AchStatButton(var achStat: Achievements.ACHSTAT, unit: UnitModel) : Button(Global.assets.uiSkin, "transparent") {
        var image = Image()
        var n: Int
        var nStr: String

        init {
            add(image).size(32f)
            Global.assets.getAchievementIcon(achStat.iconName)?.let {
                image.setDrawable(TextureRegionDrawable(it))
            }
            // The count is read once when the button is built, so a later change is only shown
            // after update creates new buttons.
            n = unit.getAchStat(achStat)
            nStr = n.toString()
            addTooltip(null, null, achStat.getName(), 180f, TooltipManager.EPosition.Upper)
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            // The count is drawn after the button itself, at an offset of 5 and 8 from its corner,
            // so it appears on top of the icon.
            Global.assets.pixelOutlinedFont.draw(batch, nStr, x + 5, y + 8)
        }
    }
}
