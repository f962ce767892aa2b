/*
 * Lets the player review the party's card slots before the party is sent into a dungeon. The card
 * slots are shown as one row of slot buttons, and a proceed button starts the dungeon. update()
 * rebuilds the slot buttons from the player party's slots. Touching a slot hands that button, this
 * window's party field and its slot to the card selection window, which calls the button's
 * update() after a change. Proceed clears the members from their room, hides the window and runs
 * CSetDungeon.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CardButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.command.CSetDungeon
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party

import java.util.ArrayList

class CardOrganizationWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal){
    var cardSlotTable = Table()
    /**
     * Holds one presenter per card slot, in slot order. update() rebuilds this list, and
     * addFocusableActors reads it to set controller focus.
     */
    var cardPresenters = ArrayList<CardSelectionPresenter>()
    var cardSelected : CardGenerator.ActionCard? = null
    var proceedButton : TextButton
    var party : Party? = null
    var title : Label

    init {
        proceedButton = TextButton( I18NManager.getBundle("proceed"), Global.assets.uiSkin,"text_large").apply {
            // Stops the label child from being the touch target, so hit detection returns the
            // button that owns the onTouchDown handler.
            label.touchable = Touchable.disabled
        }
        title = Label("", Global.assets.uiSkin)

        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("card_organization"))
        descLabel.setText(I18NManager.getBundle("card_equip_desc"))
        addNameTableCenter()

        val tt2 = TintedTable().apply { background = Global.assets.getInnerFrameBackground() }
        table.add(tt2).grow().pad(5f).row()

        tt2.add(cardSlotTable).pad(10f).grow().row()

        // Each party member leaves its room, and the window hides, before the dungeon command
        // runs.
        proceedButton.onTouchDown {
            Global.mc.playerParty?.members?.forEach {
                it.removeFromRoom()
            }
            hideTable()
            Global.cm.runCommand(CSetDungeon().apply {
                // In Quest mode the guild window's pending dungeon is moved into the command and
                // then cleared, so one chosen dungeon is used once. In other modes the command
                // runs without a dungeon set here.
                if (Global.gameMode == Environment.EGameMode.Quest) {
                    dungeon = Windows.guildWindow.dungeon
                    Windows.guildWindow.dungeon = null

                    Global.mc.playerParty?.reserveAndSetMembersToQuest()
                }
            })
            true
        }
    }

    /**
     * Clears the selection, the presenters and the table cells before rebuilding, so reopening
     * never duplicates slots. initCardSlots runs before cardSlots is read. With no player party
     * the table stays empty. For example, 3 slots give 3 cells of 120x140 on one row, because
     * row() is never called.
     */
    override fun update() {
        cardSelected = null
        cardPresenters.clear()
        cardSlotTable.clear()

        Global.mc.playerParty?.initCardSlots()
        val slots = Global.mc.playerParty?.cardSlots
        if (slots != null) {

            for ((i, slot) in slots.withIndex()) {
                cardPresenters.add(CardSelectionPresenter(slot))
            }

            for ((i, pre) in cardPresenters.withIndex()) {
                cardSlotTable.add(pre).size(120f, 140f).pad(5f)
            }
        }
    }

    /**
     * Refreshes the unit info window so it reflects any card changes made here.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        cardPresenters.forEach {
            Global.ui_stage.addFocusableActor(it)
        }
        // getOrNull passes null when there are no slots, instead of throwing.
        setFirstFocuseActor(cardPresenters.getOrNull(0))
    }


    /**
     * A slot-styled button that shows the slot's card image when a card is equipped and an
     * "un_equipped" label otherwise.
     */
    class CardSelectionPresenter(cardSlot: CardGenerator.CardSlot) : TextButton("", Global.assets.uiSkin.get("slot", TextButton.TextButtonStyle::class.java)) {
        var cardSlot: CardGenerator.CardSlot? = cardSlot
        var cardImage : CardButton
        var emptyLabel : Label

        init {
            cardImage = CardButton(null)
            emptyLabel = Label(I18NManager.getBundle("un_equipped"), Global.assets.uiSkin)

            // cardSlotButton and party are assigned before cardSlot, because the cardSlot setter
            // builds the card grid from party immediately. The window opens only after all three
            // are set.
            onTouchDown {
                Windows.cardSelectionWindow.cardSlotButton = this@CardSelectionPresenter
                Windows.cardSelectionWindow.party = Windows.cardOrganizationWindow.party
                Windows.cardSelectionWindow.cardSlot = cardSlot
                Windows.cardSelectionWindow.open()
                true
            }

            update()
        }

        /**
         * Replaces the single child on each call. The same CardButton is reused with its card
         * reassigned, so repeated updates don't create new image actors.
         */
        fun update() {
            clearChildren()
            val card = cardSlot?.card

            if(card != null) {
                add(cardImage).size(cardImage.WIDTH, cardImage.HEIGHT)

                cardImage.card = card

            } else {
                add(emptyLabel)
            }
        }
    }
}
