/*
 * Builds a full-screen window that shows the listed abilities as icon buttons in a grid inside one
 * scroll pane, with levels as rows and schools as columns. The init block first sorts the filtered
 * abilities from Global.assets.abilityInfoMap into buckets by school and level, creating each
 * button and its tooltip and click listener as it goes. It then walks levels 1 to 7 and the
 * bucketed schools to lay the buckets out. skillButtons keeps every created button so that
 * addFocusableActors can give them to controller navigation.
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

class AllSkillsMap : BaseWindow(true, true, BaseWindow.EWindowSize.FillScreen, BaseWindow.EWindowPosition.Center, null, true) {

    /**
     * Holds every button made in init, in map iteration order, including buttons that land in no
     * grid cell.
     */
    val skillButtons = ArrayList<SkillInfoButton>()

    lateinit var pane : MyControllerScrollPane
    init {
        nameLabel.setText(I18NManager.getBundle("skills"))
        // Buckets are indexed by school ordinal, then skill level: one fewer school than
        // SchoolOfAbility has, and levels 0 to 9.
        val tablesWithAbs = Array(SchoolOfAbility.values().size - 1){Array(10){ ArrayList<SkillInfoButton>() }}
        val skillDataTable = CulledTable()
        skillDataTable.background = Global.assets.patternBackGround
        pane = skillDataTable.createScrollPane()
        this.setPrimaryScrollPane(pane)
        table.background = Global.assets.fancyFrameBackGround
        table.add(pane).grow()
        Global.assets.abilityInfoMap.values().forEach {
            // Outside debug mode, only abilities with spawn type Normal get a button.
            if(Global.debug || it.spawnType == ESpawnType.Normal) {
                val tabInd = it.school.ordinal
                val level = it.skillLevel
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

                    // Hides the hover tooltip, then opens the skill info window for this ability.
                    // Returning false leaves the touch unclaimed by this listener.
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
                // getOrNull skips grid placement for the last school or a level above 9. The
                // button still stays in skillButtons.
                tablesWithAbs.getOrNull(tabInd)?.getOrNull(level)?.add(button)
            }
        }

        table.add(nameTable).expandX().row()
        val allSpellsTable = CulledTable()
        skillDataTable.add(allSpellsTable).grow()
        // Each row is one level from 1 to 7, with one cell per bucketed school, so buckets for
        // levels 0, 8 and 9 are never drawn.
        for (i in 1..7){
            for (j in tablesWithAbs.indices){
                val levelTable = TintedTable()
                val school = SchoolOfAbility.values()[j]
                levelTable.background = Global.assets.concaveBackground
                levelTable.add(UnderlinedLabel("${school.getName()} $i", EFontSize.Medium)).colspan(7).pad(5f).row()
                val abTable = CulledTable()
                tablesWithAbs[j][i].forEachIndexed{ ind, it ->
                    abTable.add(it).size(35f).space(5f).padBottom(15f)
                    // Wraps after every fifth icon. With 12 abilities in a cell, breaks follow
                    // indices 4 and 9, giving rows of 5, 5 and 2.
                    if((ind + 1) % 5 == 0){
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
        // Focus starts on the first created button. Indexing throws if no ability passed the
        // filter.
        setFirstFocuseActor(skillButtons[0])
    }


}
