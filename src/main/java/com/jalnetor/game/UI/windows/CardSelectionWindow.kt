/*
 * Shows the party's available cards as a scrollable five-column grid for choosing what goes into
 * one card slot. Setting cardSlot, after party and cardSlotButton, builds the grid. Touching a
 * card moves it from the party's list into the slot. The remove button moves the equipped card
 * back to the list. Both actions hide the window and refresh the calling slot button so the
 * organization window shows the result.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CardButton
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party

import java.util.ArrayList

import ktx.actors.isShown

class CardSelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center){
    var cardTable : TintedTable
    var abilityPane : MyControllerScrollPane
    /**
     * Assigning a non-null slot rebuilds the grid at once from party's cards, so party must
     * already be set. Assigning null only stores the value.
     */
    var cardSlot : CardGenerator.CardSlot? = null
        set(value) {
            field = value

            if(value != null) {
                addCardButtons()
            }
        }
    /**
     * The organization window's button for the slot being edited; it is redrawn after each change.
     */
    var cardSlotButton : CardOrganizationWindow.CardSelectionPresenter? = null

    /**
     * Only buttons for real cards, in grid order; padding cells are not included.
     * addFocusableActors uses this list.
     */
    var cardButtons = ArrayList<CardButton>()

    var party : Party? = null

    lateinit var removeButton : TextButton

    init {
        cardTable = TintedTable()
        abilityPane = createScrollPane(cardTable, "no-background")

        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("card_available"))
        descLabel.setText(I18NManager.getBundle("choose_a_card_to_equip"))
        addNameTableCenter()

        table.add(Table(Global.assets.uiSkin).apply {
            background = Global.assets.getInnerFrameBackground()

            add(abilityPane).grow()
        }).grow().pad(10f).row()

        removeButton = TextButton(I18NManager.getBundle("remove_card"), Global.assets.uiSkin.get("text_large", TextButton.TextButtonStyle::class.java)).apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                // Return the equipped card to the party before emptying the slot
                if(cardSlot?.card != null) {
                    party?.cards?.add(cardSlot!!.card!!)
                    if(cardSlot != null)
                        cardSlot!!.card = null
                }
                // The window hides, and the slot button refreshes, even when the slot was already
                // empty.
                hideTable()

                cardSlotButton?.update()
                true
            }
        }.apply {
            addTooltip(I18NManager.getBundle("remove_card_tooltip"), TooltipManager.EPosition.Upper, 180f)
        }

        // MENU_DELETE triggers the same action as touching the remove button.
        enrollHotKey(GameInput.MENU_DELETE, removeButton)

        table.add(removeButton).size(160f, 40f).pad(5f)
    }

    /**
     * Returns before clearing when the party has no card list, so the previous grid stays on
     * screen.
     */
    fun addCardButtons() {
        val cards = party?.cards
        val selectedCard = cardSlot?.card

        if(cards == null)
            return

        cardTable.clear()
        cardButtons.clear()
        val numCards = cards.size
        // Fill the grid up to complete rows of five cells
        val paddedCount = ((numCards + 4) / 5) * 5

        // Cells run from 0 to paddedCount. With 7 cards paddedCount is 10, giving 7 card buttons
        // and 3 empty 100x125 cells, with row breaks after the 5th and 10th cells. With 0 cards no
        // cells are added.
        for(i in 0 until paddedCount) {
            val card = cards.getOrNull(i)
            if(card != null) {
                val button = CardButton(card).apply {
                    addListener(object : ClickListener() {
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            highlighted = true
                        }

                        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                            highlighted = false
                        }

                        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                            // In info mode the touch is consumed without changing the slot.
                            if(Global.infoMode) {
                                return true
                            }

                            // Swap the chosen card into the slot and give the previous one back
                            val prevCard = cardSlot?.card
                            cardSlot?.card = card
                            cards.remove(card)
                            if(prevCard != null && !cards.contains(card)) {
                                cards.add(prevCard)
                            }
                            hideTable()
                            cardSlotButton?.update()
                            return true
                        }
                    })
                }
                cardButtons.add(button)
                cardTable.add(button).size(100f, 125f).pad(5f)
            } else {
                cardTable.add().size(100f, 125f).pad(5f)
            }

            if((i+1) % 5 == 0) {
                cardTable.row()
            }
        }

        // Remove is offered only while the slot holds a card.
        if(cardSlot?.card != null) {
            removeButton.isVisible = true
        } else {
            removeButton.isVisible = false
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        // Only card buttons currently shown on stage become focusable, in grid order.
        for(button in cardButtons) {
            if(button.isShown())
                addFocusableActor(button)
        }

        if(removeButton.isVisible) {
            addFocusableActor(removeButton)
        }
        addFocusableActor(removeButton)
        // Focus starts on the first card, or on the remove button when there are no cards.
        setFirstFocuseActor(if (cardButtons.size > 0) cardButtons.get(0) else removeButton)
    }

    /**
     * Drops the grid buttons on close. The cardSlot and party fields keep their values until they
     * are reassigned.
     */
    override fun clearWindow() {
        super.clearWindow()

        cardTable.clear()
        cardButtons.clear()
    }
}
