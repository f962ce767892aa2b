/*
 * Shows a graveyard list of the members of `rankingElts` in a half-size window, one button per
 * member with a portrait and death details. `setPartyWindow` clears the left panel and the member
 * list, then rebuilds them and registers the buttons as focusable actors. `update` runs that
 * rebuild, places the close button and registers focus again. `rankingElts` must be set before
 * `update` or `setPartyWindow`; while it is null the list stays empty.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.RankingElt
import com.jalnetor.game.model.UnitModel

class RankingUnitsWindow : BaseWindow(true, true, EWindowSize.Half) {

    var rankingElts: RankingElt? = null

    val membersButtons: ArrayList<DeadMemberButton>
    val membersTable: TintedTable
    val abilityTable: TintedTable = TintedTable()
    val traitsTable: TintedTable = TintedTable()
    val abilityPane: MyControllerScrollPane
    val membersPane: MyControllerScrollPane

    val knowledgeTable: TintedTable = TintedTable()
    val lowerTable: Table = Table()

    val leftInnerTable: Table = Table(Global.assets.uiSkin)
    val rightTopTable: Table = Table(Global.assets.uiSkin)
    val rightInnerTable: Table = Table(Global.assets.uiSkin)

    init {
        abilityPane = createScrollPane(abilityTable, "no-background").apply { setScrollingDisabled(true, false) }
        hotKeyInfoTableY = 20F
        addNameTableCenter()

        table.add(lowerTable).grow().padTop(5F).padBottom(5F)

        val leftInnerWrapper = Table(Global.assets.uiSkin)
        val rightInnerWrapper = Table(Global.assets.uiSkin)

        leftInnerWrapper.add(leftInnerTable).grow()
        rightInnerWrapper.add(rightInnerTable).grow()

        leftInnerTable.setBackground(Global.assets.concaveBackground)
        rightInnerTable.setBackground(Global.assets.concaveBackground)

        lowerTable.add(leftInnerWrapper).width(295F).padRight(10F).growY()

        membersButtons = ArrayList()
        membersTable = TintedTable()
        membersPane = createScrollPane(membersTable, "no-background").apply { setScrollingDisabled(true, false) }
    }

    fun setPartyWindow() {
        primaryScrollPane = membersPane
        // The buttons are cleared before the rebuild so that buttons from an earlier list do not
        // stay focusable.
        membersButtons.clear()
        nameLabel.setText(I18NManager.getBundle("graveyard"))

        leftInnerTable.clear()
        rightInnerTable.clear()
        nameRightTable.clear()

        membersTable.clearChildren()
        leftInnerTable.add(membersPane).grow().padLeft(5F).padRight(5F)
        // Summoned units are not listed among the dead members
        rankingElts?.members?.forEach {
            if (it.summonedType != ESummonType.Summon) {
                val deadMemberButton = DeadMemberButton()
                // This writes to the unit model itself, so each listed member keeps `onRoom` as
                // false after the window is built.
                it.onRoom = false
                deadMemberButton.unit = it
                membersTable.add(deadMemberButton).height(75F).space(2F).growX().row()
                membersButtons.add(deadMemberButton)
            }
        }
        // An empty cell that grows vertically takes the spare height, so a short list stays at the
        // top of the pane.
        membersTable.add().growY()
        addFocusableActors()
    }

    fun setPartyWindowFocusableActors() {
        membersButtons.forEach { addFocusableActor(it) }
        // `getOrNull` gives null when no buttons were built, for example when `rankingElts` is
        // null or every member is a summon.
        setFirstFocuseActor(membersButtons.getOrNull(0))
    }

    override fun update() {
        setPartyWindow()
        // Keeps the button 7 units inside the right edge of a 625-unit span: with a width of 40 it
        // lands at x = 578.
        closeButton.setPosition(625f - closeButton.width - 7f, 7f)
        addFocusableActors()
    }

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
     * One row of the graveyard list: the unit's portrait at 70 by 70, next to a wrapping label
     * that fills the rest of the row.
     */
    class DeadMemberButton : Button(Global.assets.uiSkin, "simple") {
        var unit: UnitModel? = null
            set(value) {
                field = value
                potrait.unitModel = value
                if (value != null)
                    // With `nameToShow` null, the text starts with ": " and is followed by the
                    // class and race info, a blank line, then the parsed death info.
                    deathReasonLabel.setText("${value.nameToShow ?: ""}: ${value.classRaceInfo}\n\n${value.parseDeathInfo()}")
                else
                    deathReasonLabel.setText("")
            }
        val potrait: PotraitTable
        val deathReasonLabel: Label

        init {
            potrait = PotraitTable().apply {
                drawStand = true
                drawOutline = true
                showLevel = false
                drawHp = false
                showClassName = false
            }
            deathReasonLabel = Label("", Global.assets.uiSkin)
            add(potrait).size(70F)
            add(deathReasonLabel).grow()
            // Wrapping works because the cell grows, which gives the label a width to wrap
            // against.
            deathReasonLabel.wrap = true
        }
    }
}
