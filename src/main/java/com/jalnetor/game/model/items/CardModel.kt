/*
 * A stackable, disposable item wrapping one action card, built either from a card name passed to
 * the card generator or from an existing card. Its names and tooltip are localized from the card's
 * name. Using it hands the card to the unit's party, or to the player party when the unit has
 * none.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel

class CardModel(var cardName: String? = null) : ItemModel() {
    var card: CardGenerator.ActionCard? = null

    override val shortName: String
        get() {
            val card = card
            return if (card != null)
                card.shortName ?: ""
            else
                ""
        }

    override var nameToShow: String = ""
        get() {
            // A card built through the secondary constructor leaves cardName null, so the name
            // falls back to the card's own name.
            val cardName = cardName ?: card?.name.orEmpty()

            return I18NManager.getCardName(cardName) + " " + I18NManager.getBundle("card")
        }

    override fun getTooltipString(): String
        {
            val card = card
            val cardName = card?.name.orEmpty()

            return "- " + I18NManager.getCardDesc(cardName) + "\n\n" +
                    "${if (Global.gameMode == Environment.EGameMode.Quest) "card_use_quest_desc".bundle() else "pre_battle_card_message".bundle()}\n"
        }

    override fun getTooltipStringWithDiff(item: ItemModel?, showUpgrade: Boolean): String = getTooltipString()

    /**
     * Delegates to the primary constructor with a null cardName, so init creates no card, and this
     * card is attached only after init has run.
     */
    constructor(card: CardGenerator.ActionCard?) : this() {
        this.card = card
        this.name = card?.name.orEmpty() + "_card"
    }

    init {
        if (cardName != null) {
            // cardName is a mutable property and cannot be smart-cast, so the !! restates the null
            // check above.
            card = CardGenerator.createCard(cardName!!)
            name = cardName + "_card"
        }
        useOnPickup = true
        itemType = EItemType.DISPOSABLE
        // With no useAbility the price is 50 * 1 + 15 = 65; a school level of 2 gives 115.
        price = 50 * (useAbility?.info?.schoolLevel ?: 1) + 15
        stackable = true
    }

    override fun getInfoTable(showUpgrade: Boolean, prefWidth: Float?, owner: UnitModel?, toCompare: ItemModel?): Table {
        val table = Table()
        val otherLabel = Label(getTooltipString().trimEnd(), Global.assets.uiSkin)
        otherLabel.touchable = Touchable.disabled
        otherLabel.setWrap(true)
        otherLabel.setAlignment(Align.topLeft)
        table.add(otherLabel).pad(2f).grow()

        return table
    }

    override fun useItem(unit: UnitModel?, floor: FloorModel?): Boolean {
        card?.let {
            var party:Party? = unit?.party
            // Falls back to the player party when the unit or its party is null; the method
            // returns true even when there is no card to add.
            if(party == null)
                party = Global.mc.playerParty

            party?.addCard(it)
        }
        return true
    }
}
