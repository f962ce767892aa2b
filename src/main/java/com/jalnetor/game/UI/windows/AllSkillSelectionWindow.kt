/*
 * Full-screen picker for leader skills, laid out as a scrollable grid with one row per school
 * level and one panel per school. init sorts the ability map, keeps normal non-passive abilities,
 * and buckets their buttons by school ordinal and school level before building the panels.
 * Touching a button loads the shared skill buy window with this window's buyAction, a price and
 * the buy button's visibility, and stores the chosen skill here. buyAction later appends that
 * skill to the party's leader skills. update recolours the labels and dims the buttons by
 * comparing each school's stat on the leader against its level.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.ESpawnType
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getBounded
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class AllSkillSelectionWindow: BaseWindow(true, true, EWindowSize.FillScreen, EWindowPosition.Center)  {
    var party: Party? = null
    var skillInfo: SkillInfo? = null

    val skillButtons = ArrayList<SkillInfoButton>()

    var schoolLabels = hashMapOf<String, UnderlinedLabel>()
    /**
     * Gold price per school level, read through getBounded with the ability's schoolLevel.
     */
    var bookPrices = intArrayOf(25, 50, 100, 125)

    lateinit var buyAction: () -> Boolean

    lateinit var pane: MyControllerScrollPane


    init {

        // Returns false when no skill has been chosen. Otherwise the name is recorded first, so
        // the list already holds it when the leader is removed and re-added with the flag set.
        // After that the leader skill window's list is refreshed and the windows are hidden.
        buyAction = {
            if(skillInfo != null) {

                if(party?.leaderSkills == null) {
                    party?.leaderSkills = ArrayList()
                }
                party?.leaderSkills?.add(skillInfo!!.name)


                val leader: UnitModel? = party?.leader
                party?.removeMember(leader)
                party?.addMember(leader, true)

                Windows.leaderSkillInfoWindow.setSkills()

                hideTable()
                Windows.skillInfoBuyWindow.hideTable()
                hideTable()

                true
            } else {
                false
            }
        }

        hotKeyInfoTableY = 3f

        // This local table shadows the window's own table, which is why the next lines use
        // this.table explicitly.
        val table = Table()
        table.background = Global.assets.patternBackGround
        pane = table.createScrollPane()
        primaryScrollPane = pane
        addNameTableCenter()
        this.table.add().height(15f).row()
        this.table.add(pane).grow()
        nameLabel.setText(bundle("skill_selection_window"))

        val schoolCount = SchoolOfAbility.values().size
        val skillCount = 4
        val skillLists = Array(schoolCount) { Array(skillCount) {ArrayList<SkillInfoButton>() } }



        // The sort key groups by school first, then by skillLevel: school ordinal 2 with
        // skillLevel 5 gives 205. Buttons therefore keep that order inside each bucket.
        Global.assets.abilityInfoMap.values().sortedBy { it.school.ordinal * 100 + it.skillLevel }.forEach { it ->
            if(it.spawnType == ESpawnType.Normal && it.slotType != EAbilitySlotType.Passive) {

                val i = it.school.ordinal
                // schoolLevel indexes an array of size 4, so a value outside 0 to 3 would throw
                // here.
                val j = it.schoolLevel

                val skillButton = SkillInfoButton().apply {
                    skillInfo = it
                    drawShortName = false
                }
                skillButtons.add(skillButton)

                // Inside apply, the bare names resolve to the buy window first. Only the
                // this@-qualified line stores the choice on this window, where buyAction reads it.
                skillButton.onTouchDown {
                    TooltipManager.releaseTooltip()

                    Windows.skillInfoBuyWindow.apply {
                        unit = party?.leader
                        skillInfo = it
                        buyAction = this@AllSkillSelectionWindow.buyAction
                        soulPrice = 0
                        // Debug parties pay nothing. Otherwise the price comes from bookPrices by
                        // school level, so level 2 gives 100.
                        goldPrice = if(party?.debug == true) 0 else bookPrices.getBounded(it.schoolLevel)
                        this@AllSkillSelectionWindow.skillInfo = it
                        val leaderLevel = party?.leader?.get(it.school.stat) ?: 0
                        buyButton.info = it
                        // The buy button is hidden while the leader's stat for the ability's
                        // school is below the ability's school level. The details still open.
                        if(leaderLevel < it.schoolLevel) {
                            buyButton.isVisible = false
                        } else {
                            buyButton.isVisible = true
                        }
                        open()
                    }
                    true
                }

                skillButton.addListener(object : InputListener() {
                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        TooltipManager.releaseTooltip()
                    }

                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        if(it != null) {
                            TooltipManager.setTooltip(skillButton, I18NManager.getAbName(it.name), it.slotType.getName(), it.getDesc(), 200f)
                        }
                    }
                })


                skillLists[i][j].add(skillButton)

            }

        }

        // Rows cover school levels 1 to 3, so any bucket at level 0 is built but never shown.
        for(schoolLevel in 1 until skillCount) {
            for(schoolIndex in 0 until schoolCount - 1) {

                val schoolTable = Table(Global.assets.uiSkin)
                schoolTable.background = Global.assets.concaveBackground

                val school = SchoolOfAbility.values()[schoolIndex]
                val label = UnderlinedLabel(school.getName() + " " + schoolLevel, EFontSize.Medium)
                schoolTable.add(label).pad(5f).row()
                // The key is the enum constant's name followed by the level number. update looks
                // labels up by the same key.
                schoolLabels[school.name + schoolLevel] = label

                val buttonTable = TintedTable()
                skillLists[schoolIndex][schoolLevel].forEachIndexed { index, skillInfoButton ->
                    buttonTable.add(skillInfoButton).size(35f, 35f).padBottom(16f).pad(2f)
                    // A row break follows every fourth button: indices 3 and 7 end rows, giving
                    // rows of four.
                    if((index + 1) % 4 == 0) {
                        buttonTable.row()
                    }
                }

                schoolTable.add(buttonTable).pad(2f).grow().row()

                table.add(schoolTable).grow().space(5f)
            }

            table.row()

        }
    }

    override fun update() {
        super.update()

        val schoolCount = SchoolOfAbility.values().size

        for(schoolLevel in 1 until 4) {
            for(schoolIndex in 0 until schoolCount) {
                val school = SchoolOfAbility.values()[schoolIndex]
                val leaderLevel = party?.leader?.get(school.stat)?: 0

                // Labels turn gold once the leader's stat for that school reaches the level and
                // stay dimmed below it. A key with no label is skipped by the safe call.
                if(leaderLevel < schoolLevel) {
                    schoolLabels[school.name + schoolLevel]?.setFontColor(EFontColor.Dimmed)
                } else {
                    schoolLabels[school.name + schoolLevel]?.setFontColor(EFontColor.Gold)
                }
            }
        }

        skillButtons.forEach {
            val leaderLevel = party?.leader?.get(it.skillInfo?.school?.stat)?: 0
            // The elvis binds tighter than <=, so a button without skill info compares level 0 and
            // is never dimmed.
            if(it.skillInfo?.schoolLevel?: 0 <= leaderLevel) {
                it.dimmed = false
            } else {
                it.dimmed = true
            }
        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        skillButtons.forEach {
            addFocusableActor(it)
        }

        // This needs at least one qualifying ability, because indexing an empty list throws.
        firstFocuseActor = skillButtons[0]
    }

}
