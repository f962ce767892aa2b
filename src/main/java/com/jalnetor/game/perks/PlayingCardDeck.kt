/*
 * A passive perk holds a thirteen-card deck of item slots, deals random hands of up to four, and
 * grants a Lucky7 perk with duration 2 when three picks have levels summing to seven or include
 * the joker. The deck is rebuilt on dungeon init, but on attach only if it was never built.
 * getDrawnCards discards slots whose item is gone and deals a new hand only when none are left.
 * pickCard collects picks in cardUsed and clears both the picks and the hand after every third
 * pick.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.items.ItemModel

class PlayingCardDeck: Perk() {
    override var name: String = "PlayingCardDeck"
    override var perkType: EPerkType = EPerkType.Passive
    override var statusEffectType: EStatusEffectType = EStatusEffectType.None;
    override var iconName: String = "card"
    override var oneForModel: Boolean = true

    /**
     * Cards still undealt; draw pops from it, so dealt cards come back only when createDeck
     * rebuilds it.
     */
    var deck = ArrayList<Slot>()
    var drawnCards = ArrayList<Slot>()
    var cardUsed = ArrayList<ItemModel>()

    var deckCreated = false

    override fun onAttached(model: Model) {
        super.onAttached(model)

        // Reattaching keeps a deck already in progress, since createDeck sets deckCreated.
        if (deckCreated == false) {
            createDeck()
            cardUsed.clear()
            clearDrawnCards()
        }
    }

    override fun onDungeonInit() {
        super.onDungeonInit()

        createDeck()
        cardUsed.clear()
        clearDrawnCards()
    }

    fun clearDrawnCards() {
        drawnCards.clear()
    }

    fun createDeck() {
        deck.clear()
        // Three cards per suit plus a joker fill indices 0 to 12; a missing template leaves that
        // slot's itemModel null.
        repeat(13) { deck.add(Slot()) }

        deck.get(0).itemModel = Global.assets.getItemTemplate("spade1")?.createItem(level)
        deck.get(1).itemModel = Global.assets.getItemTemplate("spade2")?.createItem(level)
        deck.get(2).itemModel = Global.assets.getItemTemplate("spade3")?.createItem(level)

        deck.get(3).itemModel = Global.assets.getItemTemplate("heart1")?.createItem(level)
        deck.get(4).itemModel = Global.assets.getItemTemplate("heart2")?.createItem(level)
        deck.get(5).itemModel = Global.assets.getItemTemplate("heart3")?.createItem(level)

        deck.get(6).itemModel = Global.assets.getItemTemplate("diamond1")?.createItem(level)
        deck.get(7).itemModel = Global.assets.getItemTemplate("diamond2")?.createItem(level)
        deck.get(8).itemModel = Global.assets.getItemTemplate("diamond3")?.createItem(level)

        deck.get(9).itemModel = Global.assets.getItemTemplate("club1")?.createItem(level)
        deck.get(10).itemModel = Global.assets.getItemTemplate("club2")?.createItem(level)
        deck.get(11).itemModel = Global.assets.getItemTemplate("club3")?.createItem(level)

        deck.get(12).itemModel = Global.assets.getItemTemplate("joker")?.createItem(level)

        deckCreated = true;
    }

    fun draw(): List<Slot> {
        // Appends without clearing drawnCards, so each call grows the hand; with two cards left,
        // only two are dealt.
        repeat(4) {
            if (deck.size > 0) {
                val card = deck.popRandom()
                if (card != null) {
                    drawnCards.add(card)
                }
            }
        }

        return drawnCards
    }

    fun getDrawnCards(): List<Slot> {
        // Iterates a copy so removing from drawnCards does not disturb the loop; slots whose item
        // was taken out drop from the hand.
        val iterator = drawnCards.toList().iterator()
        while (iterator.hasNext()) {
            val card = iterator.next()

            if (card.itemModel == null) {
                drawnCards.remove(card)
            }
        }

        // A new hand comes only when the current one is fully spent and the deck still holds
        // cards.
        if (drawnCards.size <= 0) {
            if (deck.size > 0) {
                draw()
            }
        }



        return drawnCards
    }

    fun pickCard(card: ItemModel?) {
        if (card == null) {
            return
        }

        cardUsed.add(card)

        // Example: levels 1, 2 and 4 sum to 7 and grant Lucky7, while 1, 1 and 1 grant nothing
        // unless one is the joker. The list is cleared below, so it never grows past three.
        if (cardUsed.size >= 3) {

            // levels summing to 7 or any joker among the picked cards grants Lucky7
            var count = cardUsed.sumBy { item -> item.level }
            var lucky7 = false

            if (count == 7 || cardUsed.firstOrNull() { item -> item.name.equals("joker") } != null) {
                lucky7 = true
            }

            if (lucky7) {
                var perkLucky7 = PerkGenerator.createPerk("Lucky7", level)
                if (perkLucky7 != null) {
                    // The duration is set only when the perk was created.
                    perkLucky7.duration = 2
                }

                modelAttached?.addPerk(perkLucky7)
            }

            // Clearing both lists ends the round, so the next getDrawnCards deals a fresh hand
            // from what remains.
            cardUsed.clear()
            drawnCards.clear()

        }


    }
}
