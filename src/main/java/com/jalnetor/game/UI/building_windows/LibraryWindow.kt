/*
 * Presents a full-screen library in which every normal, non-passive ability appears as a button,
 * grouped into rows by skill level and into columns by school. Clicking a button fills the shared
 * skill-info buy window with that skill, a soul price from bookPrices and buyAction. It hides the
 * buy button when the library's level for that school is below the skill's level. buyAction then
 * places a book of the remembered info into the unit's party inventory. On each refresh, update
 * recolors the school headers and dims the buttons using the same school-level comparison, taking
 * level 1 when the building is not a LibraryModel.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.buildings.LibraryModel
import com.jalnetor.game.model.items.BookModel

class LibraryWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.FillScreen, BaseWindow.EWindowPosition.Center) {


    /**
     * Holds the skill last clicked. buyAction reads it, so the click handler must set it before
     * the buy window's action runs.
     */
    var info: SkillInfo? = null
    val skillButtons = ArrayList<SkillInfoButton>()
    var schoolLabels = HashMap<String, UnderlinedLabel>()
    /**
     * Soul prices are looked up through getBounded, with a skill's level as the index.
     */
    var bookPrices = intArrayOf(3, 4, 6, 10, 15, 18, 21)
    /**
     * Returns true only when the inventory accepted the book, and only then is a building use
     * consumed and the buy window hidden. With no info or a refused set, nothing changes and false
     * comes back.
     */
    var buyAction = {
        var success = false
        if (info != null) {
            val book = BookModel(info!!.name)
            if (unit?.party?.inventory?.set(book) == true) {
                building?.useBuilding()
                book.matchView()
                Windows.skillInfoBuyWindow.hideTable()
                success = true
            }
        }
        success
    }

    lateinit var pane:MyControllerScrollPane



    init {
        hotKeyInfoTableY = 3f
        val typeCount = SchoolOfAbility.values().size
        // skill buttons grouped by school and skill level
        val lists = Array(typeCount) {Array(10) { ArrayList<SkillInfoButton>() } }
        val contentTable = Table()
        contentTable.background = Global.assets.patternBackGround

        pane = contentTable.createScrollPane()
        primaryScrollPane = pane
        addNameTableCenter()
        table.add().height(15f).row()
        nameLeftTable.add().width(150f).padLeft(15f).expandX().left()
        nameRightTable.add(upgradeMenuButton).width(150f).padRight(15f).expandX().right()
        table.add(pane).also {
            it.grow()
        }



        for (skillInfo in Global.assets.abilityInfoMap.values()) {

            // Only normal-spawn, non-passive abilities get a button; the others are left out of
            // both the grid and the focus list.
            if (skillInfo.spawnType == ESpawnType.Normal && skillInfo.slotType != EAbilitySlotType.Passive) {
                val i  =skillInfo.school.ordinal
                 val skillLevel =(skillInfo.skillLevel)
                    val skillInfoButton = SkillInfoButton()
                    skillInfoButton.drawSchoolLevel = true
                    skillInfoButton.skillInfo = skillInfo
                    skillInfoButton.drawShortName = false
                    skillButtons.add(skillInfoButton)
                    skillInfoButton.addListener(object : ClickListener() {
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            super.enter(event, x, y, pointer, fromActor)
                            TooltipManager.setTooltip(
                                skillInfoButton,
                                I18NManager.getAbName(skillInfo.name),
                                skillInfo.slotType.getName(),
                                skillInfo.getDesc(),
                                200f
                            )
                        }

                        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                            super.touchDown(event, x, y, pointer, button)
                            TooltipManager.releaseTooltip()
                            val skillInfoBuyWindow = Windows.skillInfoBuyWindow
                            skillInfoBuyWindow.unit = this@LibraryWindow.unit
                            skillInfoBuyWindow.skillInfo = skillInfo
                            skillInfoBuyWindow.buyAction = this@LibraryWindow.buyAction
                            this@LibraryWindow.info = skillInfo
                            skillInfoBuyWindow.goldPrice = 0
                            // Books cost souls only: the gold price is zeroed and the soul price
                            // depends on the skill level.
                            skillInfoBuyWindow.soulPrice = this@LibraryWindow.bookPrices.getBounded(skillLevel)
                            val model = this@LibraryWindow.building as? LibraryModel
                            // A building that is not a LibraryModel counts as school level 1, so
                            // only skills at level 1 or below show a buy button.
                            val schoolLevel = model?.getSchoolLevel(skillInfo.school) ?: 1
                            skillInfoBuyWindow.buyButton.info = skillInfo
                            // only skills the library's school level allows can be bought
                            if (schoolLevel < skillInfo.skillLevel) {
                                skillInfoBuyWindow.buyButton.isVisible = false
                            } else skillInfoBuyWindow.buyButton.isVisible = true
                            skillInfoBuyWindow.open()
                            // Returning false means the listener does not claim the touch, so no
                            // touchUp follows for this press.
                            return false
                        }

                        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                            super.exit(event, x, y, pointer, toActor)
                            TooltipManager.releaseTooltip()
                        }
                    })
                    lists[i][skillLevel].add(skillInfoButton)

            }

        }


        // Each pass builds one row holding a header and button grid per school for that level; for
        // example, schoolLevel 3 collects lists[i][3] for each school i.
        for (schoolLevel in 1 until 7) {
            for (i in 0 until (typeCount-1)) {
                val table = Table(Global.assets.uiSkin)
                table.background = Global.assets.concaveBackground
                val name = SchoolOfAbility.values()[i].getName() +" "+ (schoolLevel)
                val nameLabel = UnderlinedLabel(name, EFontSize.Medium)
                table.add(nameLabel).pad(5f).row()
                // The key is the enum name followed by the level, the same form update uses to
                // find the label.
                schoolLabels[  SchoolOfAbility.values()[i].name +schoolLevel.toString()] =nameLabel
                val orderTable = TintedTable()
                val skillButtons = lists[i][schoolLevel]
                skillButtons.forEachIndexed{ index, skillInfoButton ->
                    orderTable.add(skillInfoButton).size(35f).padBottom(16f).pad(2f)
                    // The grid wraps after every fourth button, so indexes 3, 7 and 11 each end a
                    // row.
                    if ((index + 1) % 4 == 0) orderTable.row()
                }
                table.add(orderTable).pad(2f).grow().row()
                contentTable.add(table).grow().space(5f)
                }

            contentTable.row()
        }
    }



    override fun addFocusableActors() {
        super.addFocusableActors()
        for (skillButton in skillButtons) {
            addFocusableActor(skillButton)
        }
        // Assumes at least one skill button exists, since get(0) throws on an empty list.
        setFirstFocuseActor(skillButtons.get(0))
    }

    override fun update() {
        super.update()
        val typeCount = SchoolOfAbility.values().size
        val model = building as? LibraryModel
        // Levels that never got a header find no label, and ?. skips them.
        for (k in 1 until 10) {
            for (j in 0 until typeCount) {
                val abilitySchool = SchoolOfAbility.values()[j]
                 val schoolLevel = model?.getSchoolLevel(abilitySchool)?:1
                // A header is dimmed when the library's level is below it; at school level 2,
                // headers 3 and up dim while 1 and 2 turn gold.
                if (schoolLevel < k) {
                    schoolLabels[ abilitySchool.name+k.toString()]?.setFontColor(EFontColor.Dimmed)
                } else schoolLabels[ abilitySchool.name+k.toString()]?.setFontColor(EFontColor.Gold)
            }
        }

        for (skillButton in skillButtons) {
            val skillSchool= model?.getSchoolLevel(skillButton.skillInfo?.school)?:1
            // A missing skillInfo counts as level 0 and so is never dimmed, while a level-4 skill
            // at school level 3 is dimmed.
            if ((skillButton.skillInfo?.skillLevel ?: 0) > skillSchool) {
                skillButton.dimmed = true
            } else skillButton.dimmed = false
        }

    }
}
