/*
 * Lets the player pick a party member from a grid of portrait panels and hands the choice back to
 * the CharChangeTable that opened it. Assigning a non-null party resets the selection and
 * refreshes the grid. setUnitButtons binds a fixed pool of 40 panels to the eligible members in
 * order. Touching a panel sets that unit on the parent table and its window, refreshes the window
 * and hides this one.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CharChangeTable
import com.jalnetor.game.UI.CharPanel
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager.getBundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class SelectMemberWindow
    : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {


    var parentCharChangeTable: CharChangeTable? = null



    // Assigning null only stores it, with no refresh, so the grid keeps the previous members until
    // the next update.
    var party: Party? = null
        set(party) {
            if (party != null) {
                field = party
                selected = null
                update()
            }
            field = party
        }
    var selected: UnitModel? = null
    var unitButtons: ArrayList<CharPanel>
    val buttonTable = Table()

    init {

        val buttons = ArrayList<CharPanel>()
        // The panels are created once and reused; a party with more than 40 eligible members shows
        // only the first 40.
        for (i in 0 until 40) {
            val charPanel: CharPanel = CharPanel()
            val inputListener = object : InputListener() {
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    val text = charPanel.unit?.nameToShow
                    if (text != null) {
                        TooltipManager.setTooltip(charPanel, str = text, width = 80f)
                    }

                }
            }
            // The parent window is given the unit before the table's own unit is set, and is
            // refreshed after both, so its redraw sees the new choice.
            charPanel.onTouchDown {
                this.parentCharChangeTable?.parentWindow?.setUnit(charPanel?.unit)
                this.parentCharChangeTable?.unit = charPanel?.unit
                this.parentCharChangeTable?.parentWindow?.update()
                hideTable()
                true
            }

            charPanel.addListener(inputListener)


            charPanel.addListener(object : InputListener() {
                override fun exit(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    toActor: Actor?
                ) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {

                }
            })
            buttons.add(charPanel)
        }
        this.unitButtons = buttons
        table.add(descLabel).pad(10f).padTop(15f).padTop(35f).padBottom(5f).row()
        table.add(buttonTable).pad(10f).row()
    }


    fun setUnitButtons() {


        buttonTable.clearChildren()
        // Clearing every panel first keeps units from a previous party out of panels that are not
        // filled again.
        unitButtons.forEach {
            it.unit = null
        }
        var i = 0

        this.party?.members?.forEach {
            if (it != null) {
                // When the parent table has onlyActable set to true, canAct() is required.
                // Openable inventory is always required.
                if (it.isInventoryOpenable() && (parentCharChangeTable?.onlyActable != true || it.canAct())) {


                    val tabButton = this.unitButtons.getOrNull(i)
                    if (tabButton != null) {
                        tabButton.unit = it
                        buttonTable.add(tabButton).size(35f).padBottom(20f).space(2f)
                    }
                    // Counts eligible members even past the pool size, and a new row starts after
                    // every eighth one: the eighth member makes i equal 8, so the ninth sits on
                    // the second row.
                    i++
                    if (i % 8 == 0) {
                        buttonTable.row()
                    }
                }
            }
        }


    }


    override fun update() {
        descLabel.setText(getBundle("select_a_member_message"))
        setUnitButtons()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        // Only panels bound to a member are registered for controller focus; the first panel holds
        // the first listed member when any member qualified.
        unitButtons.forEach {
            if (it.unit != null) {
                Global.ui_stage.addFocusableActor(it)
            }
        }
        setFirstFocuseActor(if (unitButtons.size > 0) unitButtons[0] else null)
    }

    override fun onWindowClosed() {
        Global.hud?.update()
    }
}
