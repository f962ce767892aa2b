/*
 * A grid of the party's non-leader members, plus a button that hires a new member for 50 gold. The
 * party, the debug flag and the member buttons all belong to Windows.partySelectionWindow, and
 * this window only places those buttons in its own table. A successful hire refreshes the party
 * window first and then rebuilds this grid. update also rebuilds the grid, and addFocusableActors
 * focuses only buttons that are currently placed in a table.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MemberSelectButton
import com.jalnetor.game.UI.SmallStatTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.stats.EStat
import ktx.actors.KtxInputListener

class MemberSelectionWindow : BaseWindow(true, true, EWindowSize.Small) {
    val unitTable: Table = Table()
    var addMemberGoldStat: SmallStatTable
    var addMemberButton: TextButton

    init{
        // Displays a cost of 50, the same amount the hire handler checks and deducts.
        addMemberGoldStat = SmallStatTable(EStat.Gold, 50)
        addMemberGoldStat.setTouchable(Touchable.disabled)
        addMemberButton = TextButton(bundle("add_member"), Global.assets.uiSkin, "simple")
        // TextButton is a Table, so starting a new row puts the cost display below the button
        // text.
        addMemberButton.row()
        addMemberButton.add<SmallStatTable>(addMemberGoldStat)
        addMemberButton.label.setTouchable(Touchable.disabled)
        addMemberButton.addListener(object : KtxInputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                val partySelectionWindow = Windows.partySelectionWindow
                val party = partySelectionWindow.party
                val isDebug = partySelectionWindow.debugMode

                if (party != null) {
                    party.members?.size
                }
                // A hire needs hasEnoughHire and also, outside debug mode, at least 50 gold. A
                // party with 49 gold is refused. A refusal shows the not-enough-gold message even
                // when hasEnoughHire is the check that failed.
                if (party?.hasEnoughHire() == true && (isDebug || party.gold >= 50)) {
                    // In debug mode the member is added without any gold being deducted.
                    if (!isDebug) party.addGold(-50)
                    party.addMember(UnitGenerator.createUnit("Human/NoviceWarrior/1/Male"))
                    // The party window is refreshed before setUnits, because setUnits reuses that
                    // window's member buttons.
                    Windows.partySelectionWindow.setPartyWindow()
                    setUnits()
                } else {
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                }
                return true
            }
        })

        table.add(unitTable).pad(10f).grow()
    }

    fun setUnits() {
        unitTable.clearChildren()
        val partySelectionWindow = Windows.partySelectionWindow
        val party = partySelectionWindow.party
        // ind counts every member, the leader included, so ind - 1 is the member's position in
        // party.members. For members [A, leader, B], A uses button 0, the leader is skipped, and B
        // uses button 2.
        var ind = 0
        var addedCount = 0
        if (party != null) {
            for (unit in party.members) {
                ind++
                if (unit == party.leader) continue
                val memberSelectButton = partySelectionWindow.memberSelectButtons[ind - 1]
                memberSelectButton.setUnit(unit!!, true)
                memberSelectButton.leaderButton = false
                memberSelectButton.setButtonSize(2)
                unitTable.add<MemberSelectButton>(memberSelectButton).size(65f, 75f)
                addedCount++
                if (addedCount % 8 == 0) {
                    unitTable.row()
                }
            }
        }
        // The add button always comes last, even when there is no party.
        unitTable.add<TextButton>(addMemberButton).size(65f, 75f)
    }

    override fun update() {
        super.update()
        setUnits()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        var focusedActor: MemberSelectButton? = null
        for (memberSelectButton in Windows.partySelectionWindow.memberSelectButtons) {
            // Buttons with no parent are not placed in any table, so they are left out of focus
            // navigation.
            if (memberSelectButton.parent == null) continue
            addFocusableActor(memberSelectButton)
            if (focusedActor == null) focusedActor = memberSelectButton
        }
        // Focus starts on the first placed button in memberSelectButtons order, or null when none
        // are placed.
        setFirstFocuseActor(focusedActor)
    }
}
