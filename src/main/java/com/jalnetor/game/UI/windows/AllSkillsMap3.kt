/*
 * Builds a full-screen window that shows the filtered abilities as icon buttons in a plain
 * 18-column grid. For each Normal ability (or every ability in debug mode), init makes a button
 * with a hover tooltip and a click that opens the skill info window. It stores the button in
 * skillButtons and also in a bucket by school and schoolLevel. The grid is then filled straight
 * from skillButtons in map iteration order. addFocusableActors registers the same list for
 * controller focus.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager

class AllSkillsMap3 : BaseWindow(true, true, BaseWindow.EWindowSize.FillScreen, BaseWindow.EWindowPosition.Center, null, true) {

    /**
     * Holds buttons in the order the grid shows them, since the grid is built from this list.
     */
    val skillButtons = ArrayList<SkillInfoButton>()

    lateinit var pane : MyControllerScrollPane
    init {
        nameLabel.setText(I18NManager.getBundle("skills"))
        // first school, then school level
        val tablesWithAbs = Array(SchoolOfAbility.values().size){Array(4){ ArrayList<SkillInfoButton>() }}
        // A plain Table given the pattern background and wrapped in the primary scroll pane. It
        // receives no children in init.
        val skillDataTable = Table()
        skillDataTable.background = Global.assets.patternBackGround
        pane = skillDataTable.createScrollPane()
        this.setPrimaryScrollPane(pane)
        table.background = Global.assets.fancyFrameBackGround
        table.add(pane).grow()
        Global.assets.abilityInfoMap.values().forEach {
            // Without debug mode, only abilities with spawn type Normal are listed.
            if(Global.debug || it.spawnType == ESpawnType.Normal) {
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

                    // Releases the tooltip, then opens the skill info window for this ability.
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
                // Throws if the school ordinal or schoolLevel is outside the bucket array bounds,
                // which are 0 to 3 for levels.
                tablesWithAbs[schoInd][schoLev].add(button)
            }
        }
        table.add(nameTable).expandX().row()
        val allSpellsTable = Table()
        // allSpellsTable goes into the window's table next to the pane, not into skillDataTable.
        // So the buttons sit outside the scrolled content.
        table.add(allSpellsTable).grow()

        var ind = 0
        skillButtons.forEach {
            allSpellsTable.add(it).size(35f).space(5f).padBottom(15f)
            ind++
            if(ind % 18 == 0){
                allSpellsTable.row()
            }
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        skillButtons.forEach {
            addFocusableActor(it)
        }
        // Focus starts on the first listed button. This throws if the list is empty.
        setFirstFocuseActor(skillButtons[0])
    }


}
