/*
 * Lists fallen party members, each as a button showing a portrait beside text with name, class and
 * race info and death details. update() rebuilds the whole list from Global.outside.deadMembers
 * and leaves out summoned units. It then moves the close button and sets controller focus to the
 * member buttons. The list sits in a scroll pane in the left column of lowerTable, and
 * clearWindow() empties the same tables and the button list.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.UnitModel

/** 死亡したメンバーを一覧表示する墓場ウィンドウ。
 *
*/
class GraveYardWindow : BuildingWindow(true, true, EWindowSize.Half) {
    val leftInnerTable = Table(Global.assets.uiSkin)
    val rightTopTable = Table(Global.assets.uiSkin)
    val rightInnerTable = Table(Global.assets.uiSkin)
    val abilityTable = TintedTable()
    val abilityPane :  MyControllerScrollPane
    val traitsTable : TintedTable
    val knowledgeTable : TintedTable
    val lowerTable : Table
    val membersButtons : ArrayList<DeadMemberButton>
    val membersTable : TintedTable
    val membersPane : MyControllerScrollPane
    init {
        abilityPane = abilityTable.createScrollPane("no-background")
        abilityPane.setScrollingDisabled(true, false)
        traitsTable = TintedTable()
        knowledgeTable = TintedTable()
        lowerTable = Table()

        setHotKeyInfoTableY(20f)

        addNameTableCenter()


        table.add(lowerTable).grow().padTop(5f).padBottom(5f)
        val leftTable = Table(Global.assets.uiSkin)
        val rightTable = Table(Global.assets.uiSkin)
        leftTable.add(leftInnerTable).grow()
        rightTable.add(rightInnerTable).grow()
        leftInnerTable.setBackground(Global.assets.concaveBackground)
        rightInnerTable.setBackground(Global.assets.concaveBackground)
        // The left column has a fixed width of 295 and fills the available height.
        lowerTable.add(leftTable).width(295f).padRight(10f).growY()
        membersButtons = ArrayList()
        membersTable = TintedTable()
        membersPane = membersTable.createScrollPane("no-background")
        // Members scroll vertically only; horizontal scrolling is disabled.
        membersPane.setScrollingDisabled(true, false)
    }

    fun setPartyWindow() {
        setPrimaryScrollPane(membersPane)
        // Buttons and tables are cleared first, so each update rebuilds the rows instead of
        // appending duplicates.
        membersButtons.clear()
        nameLabel.setText(I18NManager.getBundle("graveyard"))
        leftInnerTable.clear()
        rightInnerTable.clear()
        nameRightTable.clear()
        membersTable.clearChildren()

        leftInnerTable.add(membersPane).grow().padLeft(5f).padRight(5f)

        Global.outside?.apply {
            // If Global.outside or its deadMembers is null, return@apply leaves only the apply
            // block; the list stays empty, but the filler cell and focus setup below still run.
            for (m in deadMembers ?: return@apply) {
                if (m.summonedType == ESummonType.Summon) {
                    continue
                }
                val button = DeadMemberButton()
                // mummify() is called on each listed member before it is handed to the button,
                // whose unit setter then fills in the portrait and text.
                m.mummify()
                button.unit = m
                membersTable.add(button).height(75f).space(2f).growX().row()
                membersButtons.add(button)
            }
        }
        // Empty cell that takes the remaining height, keeping the member rows packed at the top.
        membersTable.add().growY()

        addFocusableActors()
    }

    fun setPartyWindowFocusableActors() {
        for (a in membersButtons) {
            addFocusableActor(a)
        }
        // With no dead members, getOrNull gives null, and null is passed as the first focus actor.
        setFirstFocuseActor(membersButtons.getOrNull(0))
    }


    override fun update() {
        setPartyWindow()
        // Puts the button's right edge 7 short of x = 625 and its bottom at y = 7; for example, a
        // 40-wide button lands at x = 578.
        closeButton.setPosition(625f - closeButton.width - 7f, 7f)

        addFocusableActors()

    }

    /**
     * Does not call super, so focus covers only the member buttons.
     */
    override fun addFocusableActors() {
        setPartyWindowFocusableActors()
    }

    override fun clearWindow() {
        super.clearWindow()
        membersButtons.clear()
        leftInnerTable.clear()
        rightInnerTable.clear()
        nameRightTable.clear()
    }

    /**
     * One list row: a 70 by 70 portrait that draws the stand and an outline but no level, HP or
     * class name, beside a wrapping text label.
     */
    class DeadMemberButton : Button(Global.assets.uiSkin, "simple") {
        val potrait = PotraitTable().apply {
            drawStand = true
            drawOutline = true
            showLevel = false
            drawHp = false
            showClassName = false
        }
        val deathReasonLabel = Label("", Global.assets.uiSkin)
        init {
            add(potrait).size(70f)
            add(deathReasonLabel).grow()
            deathReasonLabel.setWrap(true)
        }
        var unit : UnitModel? = null
            set(value) {
                field = value
                potrait.unitModel = value
                if (value != null) {
                    deathReasonLabel.setText("${value.nameToShow ?: ""}: ${value.classRaceInfo}\n\n${value.parseDeathInfo()}")
                } else {
                    deathReasonLabel.setText("")
                }
            }
    }
}
