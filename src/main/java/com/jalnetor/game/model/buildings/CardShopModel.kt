/*
 * Stocks a building with six shop slots, filling each with a randomly picked card every time the
 * building updates and rebuilding the card views on request. updateBuilding writes into itemSlots,
 * whose slots each name this building as owner, and passes every new card to Global.vc so it gets
 * a view.
 */
package com.jalnetor.game.model.buildings

import com.jalnetor.game.Global
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.generators.CardGenerator
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.CardModel

class CardShopModel : BuildingModel {

    @Transient
    override var buildingPresenter: BuildingWindow? = Windows.cardShopPresenter

    override var destructible = true

    constructor(info: Dungeon.DungeonInfo?, level: Int) : this()

    constructor(){
        name = "card_shop"
        unitType = EUnitType.BUILDING
    }

    override fun updateBuilding(party: Party?) {
        super.updateBuilding(party)
        val l = buildingLevel
        for (s in itemSlots) {
            // A missing card list, a failed pick or a failed creation skips only that slot, so the
            // slot keeps whatever card it held before.
            val cardsForLevel = CardGenerator.cardsForLevel ?: continue
            val c = cardsForLevel.pickOneLevelOf(l) ?: continue
            CardGenerator.createCard(c) ?: continue
            val card = CardModel(c)
            // Cards never cost gold. Their soul price is 1 in Quest mode and 3 in every other
            // mode.
            if (Global.gameMode == Environment.EGameMode.Quest){
                card.price = 0
                card.soulPrice = 1
            }
            else{
                card.price = 0
                card.soulPrice = 3
            }
            s.itemModel = card
            Global.vc.createView(card)
        }
    }

    var itemSlots = Array(6) {
        val slot = Slot()
        slot.slotType = UnitInventory.EInventorySlots.SHOP
        slot.owner = this
        slot
    }

    override fun createViews() {
        // Only slots that hold a card get a view; empty slots are skipped.
        for (s in itemSlots) s.itemModel?.let{Global.vc.createView(it)}
    }
}
