/*
 * Shows a shop of cards that a party can buy into one card slot. setCards builds a SlotPresenter
 * for each name in cardNames and then in expensiveCardNames, and lays them out in a grid. Each
 * presenter's touch listener charges the slot's price to party, creates the card into cardSlot,
 * hides the table and refreshes the party selection window. update re-prices every slot from the
 * party's debug flag and from whether the card is in expensiveCardNames. A touch buys nothing
 * until both cardSlot and party are set.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.CardModel

class StartCardSelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {
    /**
     * Receives the bought card; while null, a touch on a card only plays the click sound.
     */
    var cardSlot: CardGenerator.CardSlot? = null
    /**
     * Pays for purchases from its gold; when its debug flag is true, update makes every card free.
     */
    var party: Party? = null
    /**
     * Standard cards; setCards gives them no price, so their price of 50 is set by update.
     */
    var cardNames = arrayOf(
        "tactician",
        "heal", "rain", "stop_rain", "cold", "hot", "transmute", "sylph", "golem",
        "fire_trap", "ice_trap", "lightning_trap", "poison_trap",
        "move_object", "move_char", "cleanse_ally", "rearrange_enemies", "invert_position",
        "increase_grass"
    )

    /**
     * Costlier cards, priced at 75 both when built and by update's membership test on the card
     * name.
     */
    var expensiveCardNames = arrayOf(
        "heal_all",
        "reverse_terrain",
        "create_water",
        "drought",
        "flood",
        "burn_all",
        "wild_fire",
        "lightning_rnd",
        "poison_clouds"
    )

    var cardTable: Table = Table()
    /**
     * Holds the standard cards first and then the expensive ones, and that order decides each
     * card's grid position.
     */
    var cardSlots = ArrayList<SlotPresenter>()

    init {
        table.add(cardTable).pad(10f).padTop(28f).grow()
        // Runs during construction, before party can be assigned, so the expensive cards start at
        // 75 even for a debug party until update re-prices them.
        setCards()
    }

    override fun update() {
        super.update()
        val debug = party?.debug
        cardSlots.forEach {
            // For example, "flood" costs 75, "heal" costs 50, and both cost 0 when party.debug is
            // true. A null party counts as not debug.
            if (debug == true) {
                it.slot?.price = 0
            } else {
                val cardName = (it.slot?.itemModel as? CardModel)?.cardName
                if (cardName != null && expensiveCardNames.contains(cardName)) {
                    it.slot?.price = 75
                } else {
                    it.slot?.price = 50
                }
            }
            // Refreshes the price the presenter shows after the slot's price has changed.
            it.updatePrice()
        }
    }

    fun setCards() {
        cardSlots.clear()
        cardNames.forEach { cardName ->
            val model = CardModel(cardName)
            val slot = Slot()
            slot.itemModel = model
            slot.slotType = UnitInventory.EInventorySlots.SHOP
            model.matchView()
            val presenter = SlotPresenter()
            // Drops the slot's normal inventory handling so that a touch buys the card instead.
            presenter.removeDefaultListener()
            var soundPlayed = false
            presenter.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (presenter.isVisible) {
                        SoundManager.playSound("button_click2.wav")
                        soundPlayed = false
                        if (cardSlot != null) {
                            // Reads the price when the purchase runs, so it uses the latest value
                            // from update. The check allows spending down to zero: 50 gold buys a
                            // 50 card and leaves 0. If party is null, nothing happens.
                            val function: () -> Unit = {
                                val price = presenter.slot?.price ?: 0
                                party?.let {
                                    if (it.gold >= price) {
                                        it.addGold(-price)
                                        cardSlot?.card = CardGenerator.createCard(model.card?.name ?: "")
                                        // Closes the shop and then rebuilds the party window so it
                                        // shows the new card in its slot.
                                        hideTable()
                                        Windows.partySelectionWindow.setPartyWindow()
                                    } else {
                                        MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                    }
                                }
                            }
                            // On a touch-only HUD the purchase is confirmed from a tooltip window
                            if (Global.isTouchOnlyHUD()) {
                                // Shows the card's name and description with a buy button that
                                // runs the purchase; no gold is taken until that button is
                                // pressed.
                                Windows.tooltipWindow.open(
                                    I18NManager.getCardName(model.card?.name ?: ""),
                                    null, I18NManager.getCardDesc(model.card?.name ?: ""), true, bundle("buy"), function
                                )
                            } else {
                                function()
                            }
                        }
                        // Consumes the touch whenever the card is visible, even with no cardSlot.
                        // A hidden card returns false so the event is not handled here.
                        return true
                    }
                    return false
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    // Removes the hover tooltip set in enter.
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    // Shows the card's localized name and description while the pointer is over
                    // it; nothing is shown if the model has no card.
                    model.card?.let {
                        TooltipManager.setTooltip(
                            presenter,
                            I18NManager.getCardName(it.name),
                            null,
                            I18NManager.getCardDesc(it.name)
                        )
                    }
                }
            })
            presenter.slot = slot
            cardSlots.add(presenter)
        }

        // Builds these the same way as the standard cards, except that the slot gets a starting
        // price.
        expensiveCardNames.forEach { cardName ->
            val model = CardModel(cardName)
            val slot = Slot()
            slot.itemModel = model
            slot.slotType = UnitInventory.EInventorySlots.SHOP
            // party is still null when init calls this, so this branch gives 75 at construction.
            if (party?.debug == true) {
                slot.price = 0
            } else {
                slot.price = 75
            }
            model.matchView()
            val presenter = SlotPresenter()
            presenter.removeDefaultListener()
            var soundPlayed = false
            presenter.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (presenter.isVisible) {
                        SoundManager.playSound("button_click2.wav")
                        soundPlayed = false
                        if (cardSlot != null) {
                            val function: () -> Unit = {
                                val price = presenter.slot?.price ?: 0
                                party?.let {
                                    if (it.gold >= price) {
                                        it.addGold(-price)
                                        cardSlot?.card = CardGenerator.createCard(model.card?.name ?: "")
                                        hideTable()
                                        Windows.partySelectionWindow.setPartyWindow()
                                    } else {
                                        MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                    }
                                }
                            }
                            // On a touch-only HUD the purchase is confirmed from a tooltip window
                            if (Global.isTouchOnlyHUD()) {
                                Windows.tooltipWindow.open(
                                    I18NManager.getCardName(model.card?.name ?: ""),
                                    null, I18NManager.getCardDesc(model.card?.name ?: ""), true, bundle("buy"), function
                                )
                            } else {
                                function()
                            }
                        }
                        return true
                    }
                    return false
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    model.card?.let {
                        TooltipManager.setTooltip(
                            presenter,
                            I18NManager.getCardName(it.name),
                            null,
                            I18NManager.getCardDesc(it.name)
                        )
                    }
                }
            })
            presenter.slot = slot
            cardSlots.add(presenter)
        }

        // Six cards per row
        cardSlots.forEachIndexed { index, presenter ->
            cardTable.add(presenter).size(50f).pad(5f)
            // Ends a row after every sixth card, since index 5 is the sixth card. The 19 standard
            // and 9 expensive cards give four full rows and a last row of four.
            if ((index + 1) % 6 == 0) {
                cardTable.row()
            }
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        var firstElement: SlotPresenter? = null
        cardSlots.forEach {
            // Only presenters already placed in a table take part in focus navigation.
            if (it.parent != null) {
                it.addFocusableActor()
                if (firstElement == null)
                    firstElement = it
            }
        }
        // The first placed card gets the initial focus; this is null if none was placed.
        setFirstFocuseActor(firstElement)
    }
}
