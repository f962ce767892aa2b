/*
 * Builds a full-screen window that lays the shown abilities out as icon buttons in a grid inside
 * one scroll pane, with school levels 1 to 3 as rows and schools as columns. The init block sorts
 * each ability from Global.assets.abilityInfoMap that passes the spawn-type filter into a bucket
 * by school ordinal and schoolLevel. While doing so, it builds that ability's button with a hover
 * tooltip and a click that opens the skill info window. The buckets are then placed level by
 * level. skillButtons gathers every button for addFocusableActors, which registers them for
 * controller focus.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CulledTable
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

class AllSkillsMap2 : BaseWindow(true, true, BaseWindow.EWindowSize.FillScreen, BaseWindow.EWindowPosition.Center, null, true) {

    /**
     * Holds all buttons created in init, including ones in buckets that the layout loop never
     * draws.
     */
    val skillButtons = ArrayList<SkillInfoButton>()

    /**
     * Assigned in init and registered as the window's primary scroll pane.
     */
    lateinit var pane : MyControllerScrollPane
    init {
        nameLabel.setText(I18NManager.getBundle("skills"))
        // first school, then school level
        val tablesWithAbs = Array(SchoolOfAbility.values().size){Array(4){ ArrayList<SkillInfoButton>() }}
        val skillDataTable = CulledTable()
        skillDataTable.background = Global.assets.patternBackGround
        pane = skillDataTable.createScrollPane()
        this.setPrimaryScrollPane(pane)
        table.background = Global.assets.fancyFrameBackGround
        table.add(pane).grow()
        Global.assets.abilityInfoMap.values().forEach {
            // Outside debug mode, only Normal and ClassOnly abilities are shown.
            if(Global.debug || it.spawnType == ESpawnType.Normal || it.spawnType == ESpawnType.ClassOnly) {
                val schoInd = it.school.ordinal
                val schoLev = it.schoolLevel
                val button = SkillInfoButton().apply {
                    this.drawSchoolLevel = true
                    this.skillInfo = it
                }
                skillButtons.add(button)
                button.addListener(object: ClickListener(){
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)
                        it?.apply {
                            TooltipManager.setTooltip(button, I18NManager.getAbName(name), it.slotType.getName(), it.getDesc(), 200f)
                        }
                    }

                    // Hides the tooltip before opening the info window. Returning false means this
                    // listener does not take over the touch.
                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        super.touchDown(event, x, y, pointer, button)
                        TooltipManager.releaseTooltip()
                        Windows.skillInfoWindow.setAndOpen(null, it)
                        return false
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()
                    }
                })
                // Indexed without bounds checks, so a schoolLevel outside 0 to 3 throws here while
                // the window is constructed.
                tablesWithAbs[schoInd][schoLev].add(button)
            }
        }
        table.add(nameTable).expandX().row()
        val allSpellsTable = CulledTable()
        skillDataTable.add(allSpellsTable).grow()
        // Level 0 buckets are filled but skipped. The inner loop also stops one school short of
        // the full list, so the last school's buttons are never placed.
        for (lvl in 1..3) {
            for (j in 0 until tablesWithAbs.size - 1){
                val levelTable = TintedTable()
                val school = SchoolOfAbility.values()[j]
                levelTable.background = Global.assets.concaveBackground
                levelTable.add(UnderlinedLabel("${school.getName()} $lvl", EFontSize.Medium)).colspan(7).pad(5f).row()
                val abTable = CulledTable()
                tablesWithAbs[j][lvl].forEachIndexed{ ind, it ->
                    abTable.add(it).size(35f).space(5f).padBottom(15f)
                    // Starts a new row after each fifth icon. For example, 7 abilities give a row
                    // of 5 and a row of 2.
                    if ((ind + 1) % 5 == 0) {
                        abTable.row()
                    }
                }
                levelTable.add(abTable).pad(5f).expand().top()
                allSpellsTable.add(levelTable).grow().space(5f)
            }
            allSpellsTable.row()
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        skillButtons.forEach {
            addFocusableActor(it)
        }
        // Controller focus starts on the first button. This throws when no ability passed the
        // filter.
        setFirstFocuseActor(skillButtons[0])
    }


}
