/*
 * Shows the abilities of one chosen school as clickable icons, grouped by school level. The
 * constructor builds one button per normally spawned ability and files it into a bucket indexed by
 * school and level. updateSchools later lays out only the buckets of schoolToShow, for levels 1 to
 * 3. update rebuilds that layout, recolours the level headings and dims icons whose level exceeds
 * schoolLevel. addFocusableActors registers only the icons currently placed in schoolTable, so it
 * depends on an earlier rebuild.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager.getAbName
import com.jalnetor.game.managers.I18NManager.getObjDesc
import com.jalnetor.game.managers.TooltipManager

class SchoolSkillInfoWindow :
    BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {


    val schools = SchoolOfAbility.values()
    val schoolN = schools.size

    /**
     * Ten level buckets per school, indexed directly by an ability's schoolLevel; a level outside
     * 0 to 9 throws when the button is filed below, and only buckets 1 to 3 are ever laid out.
     */
    val array = Array(schoolN) { Array(10) { arrayListOf<SkillInfoButton>() } }
    val skillButtons = arrayListOf<SkillInfoButton>()
    /**
     * Keyed by the school's enum name followed by the level, such as ElementalMagic2; entries are
     * overwritten, not cleared, on each rebuild.
     */
    var schoolLabels = HashMap<String, UnderlinedLabel>()
    var schoolTable = Table()
    var schoolToShow: SchoolOfAbility? = SchoolOfAbility.ElementalMagic
    /**
     * Highest level shown undimmed; abilities with a higher schoolLevel are dimmed in update.
     */
    var schoolLevel = 1

    var pane: MyControllerScrollPane

    init {
        hotKeyInfoTableY = 3f
        schoolTable.background = Global.assets.patternBackGround
        pane = schoolTable.createScrollPane()


        primaryScrollPane = pane
        addNameTableCenter()
        table.add().height(15f).row()

        table.add(pane).grow()

        val list = Global.assets.abilityInfoMap.values()

        list.forEach {
            var i = schools.indexOf(it.school)
            val lvl = it.schoolLevel
            // Abilities with any other spawn type get no button and never appear in this window.
            if(it.spawnType == ESpawnType.Normal) {
                var button = SkillInfoButton()
                button.drawSchoolLevel = true
                button.skillInfo = it
                skillButtons.add(button)
                button.addListener(object : ClickListener() {
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)

                        val info = it
                        if (info != null) {
                            val name = getAbName(info.name)
                            val type = info.slotType.getName()
                            val desc = info.getDesc()
                            TooltipManager.setTooltip(button, name, type, desc, 200f)
                        }
                    }

                    // Hides the hover tooltip before opening the detailed view; returning false
                    // means this listener does not receive the matching touchUp.
                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        super.touchDown(event, x, y, pointer, button)
                        TooltipManager.releaseTooltip()
                        Windows.skillInfoWindow.setAndOpen(skillInfo = it)
                        return false
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()

                    }
                })


                this.array[i][lvl].add(button)
            }
        }
    }

    fun updateSchools() {
        val school = schoolToShow
        if (school != null) {
            nameLabel.setText(school.getName())
            descLabel.setText(getObjDesc(""))
            // Buttons are reused across rebuilds, so the table is emptied before they are added
            // again.
            schoolTable.clearChildren()
            val schools = SchoolOfAbility.values()
            // the last school is never listed
            for (schoolIndex in 0 until schools.size - 1) {
                val lols = schools[schoolIndex]
                if(lols == school) {
                    // Each level gets a framed row with a heading label, which update later
                    // colours through schoolLabels.
                    for (level in 1..3) {
                        val levelTable = Table(Global.assets.uiSkin)
                        levelTable.background = Global.assets.concaveBackground
                        val underlinedLabel = UnderlinedLabel("${lols.getName()} $level", BaseWindow.EFontSize.Medium)
                        levelTable.add(underlinedLabel).pad(5f)
                        schoolLabels.put(lols.name + level, underlinedLabel)

                        val skillButtonsTable = TintedTable()
                        array[schoolIndex][level].forEachIndexed { skillButtonIndex, skillButton ->
                            skillButtonsTable.add(skillButton).size(35f, 35f).pad(2f).padBottom(16f)
                            // Wraps after every twelfth icon: index 11 gives (11 + 1) % 12 == 0,
                            // so the thirteenth icon starts a new row.
                            if ((skillButtonIndex + 1) % 12 == 0) {
                                skillButtonsTable.row()
                            }
                        }
                        levelTable.add(skillButtonsTable).pad(2f).expandX().left().row()
                        schoolTable.add(levelTable).space(5f).growX().row()
                    }
                    schoolTable.row()
                    // An empty cell that grows vertically keeps the level rows packed at the top
                    // of the scroll pane.
                    schoolTable.add().growY().row()
                }
            }
        }
    }


    override fun update() {
        super.update()
        // Rebuilt first, so the labels coloured below are the ones shown.
        updateSchools()
        for (level in 1..3) {
            schools.forEach {
                val label = schoolLabels[it.name + level]
                if (label != null) {
                    label.setFontColor(BaseWindow.EFontColor.Gold)
                }
            }
        }
        skillButtons.forEach {
            it.dimmed = false
        }

        skillButtons.forEach {
            val model = Global.mc.selectedModel
            if (model != null) {
                model.get(it.skillInfo?.school?.stat)
            }
            // A missing skillInfo counts as level 0 and is never dimmed; with schoolLevel 1, a
            // level 2 ability is dimmed while a level 1 ability is not.
            if ((it.skillInfo?.schoolLevel ?: 0) <= schoolLevel) {
                it.dimmed = false
            } else {
                it.dimmed = true
            }

        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        var firstActor: SkillInfoButton? = null
        skillButtons.forEach {
            // Only buttons of the school currently laid out are focusable; the first of them in
            // skillButtons order takes initial focus, or none when the school has no icons.
            if (it.isDescendantOf(schoolTable)) {
                addFocusableActor(it)
                if (firstActor == null) {
                    firstActor = it
                }
            }
        }
        setFirstFocuseActor(firstActor)
    }

}
