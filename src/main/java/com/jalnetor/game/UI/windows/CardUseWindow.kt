/*
 * Shows up to four of the player party's card slots in a two-column grid on the left, with the
 * picked card's details and a use button on the right. The init block builds the layout and four
 * reusable card buttons once. Each update() refills them from the party's cardSlots and drops any
 * earlier pick. Clicking a usable card stores it in cardSelected and fills cardInfoTable. The use
 * button, also bound to MENU_PROCEED, then hides the window, hands the card to CardActionState and
 * makes that the current game state.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.CardActionState
import com.jalnetor.game.UI.CardButton
import com.jalnetor.game.UI.CardInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import ktx.actors.isShown

class CardUseWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {
    /**
     * Set only by a card button's touchDown when its card is usable, cleared by update(), and read
     * by the use button.
     */
    var cardSelected: CardGenerator.ActionCard? = null

    /**
     * Size of the party's card slot list at the last update(), or 0 when the party or its slots
     * are null.
     */
    var cardSize = 0

    var party: Party? = null

    var leftTable = TintedTable()

    var rightTable = Table(Global.assets.uiSkin)

    var cardInfoTable = CardInfoTable()


    /**
     * Built once in init; update() only swaps each button's card, so the listeners are attached a
     * single time.
     */
    var cardButtons = arrayListOf<CardButton>()

    lateinit var useButton: TextButton

    init {
        useButton = TextButton(I18NManager.getBundle("use"), Global.assets.uiSkin, "text_large")

        // With the label ignoring touch, presses always reach the button itself.
        useButton.label.touchable = Touchable.disabled

        setHotKeyInfoTableY(20f)

        nameLabel.setText(bundle("select_a_card_to_use"))
        descLabel.setText(bundle("card_use_desc"))
        addNameTableCenter()

        val myTable = Table()
        table.add(myTable).grow()

        leftTable.background = Global.assets.concaveBackground
        myTable.add(leftTable).size(260f, 280f).pad(10f)
        myTable.add(rightTable).size(300f, 280f).pad(5f)
        myTable.row()

        val infoTable = TintedTable()
        infoTable.background = Global.assets.innerFrameBackground
        rightTable.add(infoTable).pad(5f).grow().row()
        infoTable.add(cardInfoTable).grow()

        rightTable.add(useButton).height(40f).pad(5f).growX()

        val thisWindow = this

        // With a selection that passes isAvailable(true), the window hides before the state
        // changes. A selected card that fails the check does nothing. With no selection, a message
        // shows for two seconds.
        useButton.onTouchDown {
            val selected = cardSelected
            if (selected != null) {
                if (selected.isAvailable(true)) {
                    thisWindow.hideTable()
                    // Short-circuits, so onCardSelected is asked only while the tutorial runs, and
                    // a false answer leaves the state unchanged.
                    if (!TutorialManager.isRunning || TutorialManager.onCardSelected(selected)) {
                        CardActionState.cardSelected = selected
                        Global.gsm?.currentState = CardActionState
                    }
                }
            } else {
                MessageManager.showBigMessage(bundle("select_a_card_use_message"), 2F)
            }
            true
        }

        enrollHotKey(GameInput.MENU_PROCEED, useButton)

        // Exactly four buttons, matching the four cells that update() lays out.
        for (i in 0..3) {
            val thisButton = CardButton(null)

            thisButton.addListener(object : InputListener() {
                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    thisButton.highlighted = true
                }

                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // Returning false leaves the touch unclaimed by this listener, so it gets no
                    // touchUp or drag for it.
                    if (thisButton.card != null && thisButton.card!!.usable) {
                        cardSelected = thisButton.card
                        thisButton.setInfo(cardInfoTable)
                    } else {
                        MessageManager.showBigMessage(I18NManager.getBundle("already_used_card_message"))
                    }
                    return false
                }

                override fun exit(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    toActor: Actor?
                ) {
                    thisButton.highlighted = false
                }
            })

            cardButtons.add(thisButton)
        }
    }

    override fun update() {
        nameLabel.setText(bundle("select_a_card_to_use"))
        if (Global.gameMode == Environment.EGameMode.Quest) {
            descLabel.setText(bundle("card_use_quest_desc"))
        } else {
            descLabel.setText(bundle("card_use_desc"))
        }

        // Reset on every refresh so a card picked in an earlier opening cannot be used after the
        // slots change.
        cardSelected = null
        cardSize = 0
        leftTable.clear()
        cardInfoTable.clear()

        // Cleared before refilling so a party with fewer slots leaves no stale cards on the
        // buttons.
        cardButtons.forEach { it.card = null }

        val cardSlots = Global.mc.playerParty?.cardSlots

        if (cardSlots != null) {
            cardSize = cardSlots.size

            // An empty slot list leaves leftTable empty, with no placeholder cells.
            if (cardSlots.isNotEmpty()) {
                for (i in 0..3) {
                    // getOrNull turns slots past the list's end into empty cells; slots beyond
                    // index 3 are never shown.
                    val slot = cardSlots.getOrNull(i)
                    if (slot != null && slot.card != null) {
                        cardButtons[i].card = slot.card
                    } else {
                        cardButtons[i].card = null
                    }
                }

                // Lay the cards out two per row; empty slots keep their place
                for ((idx, button) in cardButtons.withIndex()) {
                    if (button.card != null) {
                        leftTable.add(button).size(100f, 125f).pad(5f)

                        // Odd indices close a row: indices 0 and 1 form the first row, 2 and 3 the
                        // second.
                        if (idx % 2 == 1) {
                            leftTable.row()
                        }
                    } else {
                        // An empty cell of the same size holds the grid position.
                        leftTable.add().size(100f, 125f).pad(5f)

                        if (idx % 2 == 1) {
                            leftTable.row()
                        }
                    }
                }
            }
        }
    }

    override fun onWindowClosed() {
        // Refreshes the unit info window each time this one closes.
        Windows.unitInfoWindow.update()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        Global.ui_stage.addFocusableActor(useButton)

        // The use button gets the first focus even though the card buttons are registered after
        // it.
        this.firstFocuseActor = useButton

        for (cardButton in cardButtons) {
            // Buttons for empty slots were never added to leftTable, so they are not shown and are
            // not focus targets.
            if (cardButton.isShown()) {
                Global.ui_stage.addFocusableActor(cardButton)
            }
        }
    }
}
