/*
 * Lets the player reorder party members. The window keeps forty PositionButton slots, and each
 * update() refills them from the current party. Each slot pairs a CharPanel with an arrow button.
 * Pressing the arrow swaps that member one place towards the front through
 * Party.swapMemberPosition, then refreshes the HUD, the player information window and this window.
 * Guests and summoned units get no slot, so the slots follow party order with those members
 * skipped.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CharPanel
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class UnitOrderWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {

    class PositionButton(first: Boolean = false, var parentWindow: UnitOrderWindow) : Table() {
        var prevButton: UnitButton = UnitButton("arrow_exchange_button", "simple",
                GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        var panel = CharPanel()

        init {
            panel.drawLevel = false
            prevButton.onTouchDown {
                // indexOf searches the full members list, including guests and summons, so this
                // index can differ from the slot's position in the grid.
                val memberIndex = parentWindow.party?.members?.indexOf(unit)
                if(memberIndex != null) {
                    // move this member one slot towards the front
                    parentWindow.party?.swapMemberPosition(memberIndex - 1)
                    Global.hud?.update()
                    Windows.playerInformationWindow.update()
                    // The refresh goes through the shared Windows.unitOrderWindow instance. Focus
                    // is then put back on the arrow just pressed, because update() rebuilds the
                    // focus list.
                    Windows.unitOrderWindow.update()
                    parentWindow.setFocusedActor(prevButton)
                }
                true
            }
            if(!first) {
                // Touch-only HUDs get a 32x32 cell and others 16x25. The placeholder below uses
                // the same size so the columns line up.
                this.add(prevButton).size(if(Global.isTouchOnlyHUD()) 32f else 16f, if(Global.isTouchOnlyHUD()) 32f else 25f).space(2f)
            } else {
                // the first slot cannot move further up, so it shows a placeholder instead
                val space = TextButton("*", Global.assets.uiSkin, "simple")
                space.label.setTouchable(Touchable.disabled)
                this.add(space).size(if(Global.isTouchOnlyHUD()) 32f else 16f, if(Global.isTouchOnlyHUD()) 32f else 25f).space(2f)
            }

            this.add(panel).size(if(Global.isTouchOnlyHUD()) 32f else 25f).space(2f)
        }

        var unit: UnitModel? = null
            set(value) {
                field = value
                panel.unit = value
            }
    }

    var unitButtons = ArrayList<PositionButton>()

    val buttonTable = Table()

    var party: Party? = null
        set(value) {
            // Assigning null stores it without calling update(), so the buttons keep showing the
            // old members until the next update.
            if(value != null) {
                field = value
                field?.setBackInvisibleMembers()
                this.update()
            }
            field = value
        }

    override fun update() {
        super.update()
        this.descLabel.setText(I18NManager.getBundle("member_position_button_name"))

        setUnitButtons()
        addFocusableActors()
    }

    fun setUnitButtons() {
        buttonTable.clearChildren()

        unitButtons.forEach { button ->
            button.unit = null
        }

        var nr = 0

        party?.members?.forEach { member ->
            if(!member.isGuest && member.summonedType != ESummonType.Summon) {
                val button = unitButtons.getOrNull(nr)
                button?.also { btn ->
                    btn.unit = member
                    buttonTable.add(btn).space(2f)
                    btn.prevButton.isVisible = true
                }
                nr++

                if(nr % 10 == 0) {
                    buttonTable.row()
                }
            }
        }

        // Hiding slot 0's arrow keeps it out of addFocusableActors. That button is never added to
        // the table anyway.
        unitButtons.getOrNull(0)?.prevButton?.isVisible = false
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        unitButtons.forEach { btn ->
            if(btn.unit != null && btn.prevButton.isVisible) {
                addFocusableActor(btn.prevButton)
            }
        }

        // Focus starts on slot 1, the first slot with a usable arrow.
        setFirstFocuseActor(unitButtons.getOrNull(1)?.prevButton)
    }

    init {
        unitButtons.add(PositionButton(true, this))
        // One leading slot plus 39 more gives forty slots, at most four rows of ten.
        for(i in 0 until 39) {
            unitButtons.add(PositionButton(false, this))
        }

        this.table.add(descLabel).pad(10f).padTop(20f).padBottom(10f).row()
        this.table.add(buttonTable).pad(10f).row()
    }
}
