/*
 * Shows a shop grid built from two lists of item template names and lets the player buy one item
 * into a target slot set from outside. setCards runs once from init. For each entry it parses an
 * optional "name/count", creates the item from its template and wraps it in a Slot and a
 * SlotPresenter with a custom touch and hover listener, then lays the presenters out eight per
 * row. Each update call reprices every slot. A purchase needs party and itemSlot to be set first;
 * it deducts gold, writes a new item and count into itemSlot, hides the table and refreshes the
 * party selection window.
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
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.model.items.ScrollModel

class StartItemSelectionWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {
    /**
     * Destination of a purchase: the bought item and stack count are written here. When it is
     * null, gold is still deducted but nothing is stored.
     */
    var itemSlot: Slot? = null
    /**
     * Source of the gold checked and spent on purchase and of the debug flag used in update. When
     * it is null, update uses normal prices and a purchase does nothing.
     */
    var party: Party? = null
    /**
     * An entry may end in "/count" to set the stack size: "healing_potion/3" gives a slot with n =
     * 3, and an entry without a slash gives n = 1. setCards skips names with no template in
     * Global.assets.itemTemplateMap.
     */
    var itemNames = arrayOf<String>( "healing_potion/3","resurrection_potion", "mana_crystal/2",
        "large_healing_potion", "ap_potion/2", "dispel_potion/3", "thawing_potion/3", "antidote_potion/3",
        "protection_potion/2", "dark_potion/2", "magic_protection_potion/2",
        "lightning_potion", "flame_potion", "ice_potion", "poison_potion",
        "short_sword", "", "crude_shield", "crude_spear", "crude_gun",
        "short_bow", "leather_armor")

    /**
     * These names cost 100 instead of 50 in update, and setCards adds them after the regular
     * entries, so they fill the last cells of the grid.
     */
    var expensiveItemNames = arrayOf<String>(
        "sabre", "", "buckler", "hunters_bow", "musket",
        "mages_robe", "light_plate_armor")
    /**
     * Holds the presenters that setCards lays out.
     */
    var cardTable = Table()
    /**
     * Presenters in creation order; setCards, update and addFocusableActors all read this list.
     */
    var itemSlots = ArrayList<SlotPresenter>()

    init {
        table.add(cardTable).pad(10f).padTop(28f).grow()

        setCards()
    }

    /**
     * Prices are reassigned on every call, so any price set on these slots elsewhere is
     * overwritten. Example: with debug off, "sabre" gets 100 and "short_sword" gets 50; with debug
     * true, both get 0.
     */
    override fun update() {
        super.update()
        var debug=party?.debug
        for (slotPresenter in itemSlots) {
            if (debug==true) {

                slotPresenter.slot?.price=0
            } else {
                // A slot with no item model gives a null name, which the list never contains, so
                // that slot is priced at 50.
                if (!expensiveItemNames.contains(slotPresenter.slot?.itemModel?.name)) {

                    slotPresenter.slot?.price=50
                } else {
                    slotPresenter.slot?.price=100
                }
            }
            // Refreshes the presenter's shown price after the slot's price changes.
            slotPresenter.updatePrice()
        }
    }

    fun setCards() {
        itemSlots.clear()
        for (ss in itemNames) {

            // Entries may carry a stack size as "name/count"
            var n = 1
            var itemName: String? = ss
            // "mana_crystal/2" splits into ["mana_crystal", "2"], giving n = 2. A count that is
            // missing or not numeric falls back to 1.
            if (ss.contains('/')) {
                val splitName = ss.split("/")
                 itemName = splitName.getOrNull(0)
                n = splitName.getOrNull(1)?.toIntOrNull() ?: 1
            }

            if (itemName != null) {
                // An unknown name skips the entry, so the grid can end up with fewer cells than
                // there are list entries.
                val item = Global.assets.itemTemplateMap.get(itemName)?.createItem() ?: continue
                val slot = Slot()
                slot.itemModel = item
                slot.n = n
                slot.slotType = UnitInventory.EInventorySlots.SHOP
                item.matchView()

                val slotPresenter = SlotPresenter()

                // Replaces the presenter's default listener with one that buys on touch.
                slotPresenter.removeDefaultListener()
                slotPresenter.addListener(object : InputListener() {
                    override fun touchDown(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        // Returning true only while visible claims the touch for this listener; a
                        // hidden presenter returns false and lets the event pass on.
                        if (slotPresenter.isVisible) {
                                SoundManager.playSound("button_click2.wav")
                                var soundPlayed = false

                            val itemModel= slot.itemModel

                            if (itemModel!=null) {

                                // The price is read from the slot when the purchase runs, so it is
                                // whatever update last assigned. Example: with 60 gold and a price
                                // of 50, the party is left with 10 gold and gets the item; with 40
                                // gold, the party gets the not-enough-gold message and nothing
                                // changes.
                                fun executeFun() {
                                    val price = slotPresenter.slot?.price ?: 0
                                        party?.let {party->
                                            if (party.gold >= price) {
                                                var item: ItemModel? = null
                                                party.addGold(-price)
                                                // The party receives a new instance (a ScrollModel
                                                // rebuilt from the name, or a fresh item from the
                                                // template), so the shop slot keeps its own model
                                                // and can be bought from again.
                                                if (itemModel is ScrollModel) {
                                                     item = ScrollModel(itemModel.name)
                                                } else {
                                                    item = Global.assets.itemTemplateMap.get(itemModel.name)?.createItem()
                                                }
                                                itemSlot?.itemModel= item
                                                itemSlot?.n=slot.n
                                                // Closing this window and refreshing the party
                                                // selection window happen only when the purchase
                                                // succeeds.
                                                hideTable()
                                                Windows.partySelectionWindow.setPartyWindow()
                                            } else {
                                                MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                            }

                                    }



                                }

                                // On a touch-only HUD there is no hover, so the tooltip window
                                // opens with a "buy" action and executeFun as its callback, and
                                // the purchase runs only when it is confirmed there. Otherwise the
                                // item is bought at once.
                                if ( Global.isTouchOnlyHUD() ) {
                                    Windows.tooltipWindow.open(itemModel, bundle("buy"), ::executeFun)
                                } else {
                                    executeFun()
                                }
                            }

                            return true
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
                        // Clears the hover tooltip that enter set.
                        TooltipManager.releaseTooltip()
                    }

                    override fun enter(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        fromActor: Actor?
                    ) {
                        // Shows the localized name and description while the pointer is over the
                        // slot.
                        val itemModel = slot.itemModel
                        if (itemModel != null) {
                            TooltipManager.setTooltip(slotPresenter, I18NManager.getObjName(itemModel.name), null, I18NManager.getObjDesc(itemModel.name))
                        }
                    }


                })
                slotPresenter.slot=slot

                itemSlots.add(slotPresenter)
            }
        }
        // Builds the expensive entries in the same way as the regular ones; only the price rule in
        // update treats them differently.
        for (ss in expensiveItemNames) {

            var n = 1
            var itemNameStr= ss
            var itemName: String? = itemNameStr
            if (ss.contains('/')) {
                val splitName = itemNameStr.split("/")
                itemName = splitName.getOrNull(0)
                n = splitName.getOrNull(1)?.toIntOrNull() ?: 1
            }

            if (itemName != null) {
                val item = Global.assets.itemTemplateMap.get(itemName)?.createItem() ?: continue
                val slot = Slot()
                slot.itemModel = item
                slot.n = n
                slot.slotType = UnitInventory.EInventorySlots.SHOP
                item.matchView()

                val slotPresenter = SlotPresenter()

                slotPresenter.removeDefaultListener()
                slotPresenter.addListener(object : InputListener() {
                    override fun touchDown(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        if (slotPresenter.isVisible) {
                            SoundManager.playSound("button_click2.wav")
                            var soundPlayed = false

                            val itemModel= slot.itemModel

                            if (itemModel!=null) {

                                fun executeFun() {
                                    val price = slotPresenter.slot?.price ?: 0
                                    party?.let {party->
                                        if (party.gold >= price) {
                                            var item: ItemModel? = null
                                            party.addGold(-price)
                                            if (itemModel is ScrollModel) {
                                                item = ScrollModel(itemModel.name)
                                            } else {
                                                item = Global.assets.itemTemplateMap.get(itemModel.name)?.createItem()
                                            }
                                            itemSlot?.itemModel= item
                                            itemSlot?.n=slot.n
                                            hideTable()
                                            Windows.partySelectionWindow.setPartyWindow()
                                        } else {
                                            MessageManager.showBigMessage(bundle("not_enough_gold_message"))
                                        }

                                    }



                                }

                                if (  Global.isTouchOnlyHUD()) {
                                    Windows.tooltipWindow.open(itemModel, bundle("buy"), ::executeFun)
                                } else {
                                    executeFun()
                                }
                            }

                            return true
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
                        TooltipManager.releaseTooltip()
                    }

                    override fun enter(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        fromActor: Actor?
                    ) {
                        val itemModel = slot.itemModel
                        if (itemModel != null) {
                            TooltipManager.setTooltip(slotPresenter, I18NManager.getObjName(itemModel.name), null, I18NManager.getObjDesc(itemModel.name))
                        }
                    }


                })
                slotPresenter.slot=slot

                itemSlots.add(slotPresenter)
            }
        }

        // A new row starts after indices 7, 15, 23 and so on, giving rows of eight. If all 29
        // entries resolved, the grid would have three full rows and a fourth row of five.
        for ((i,cardTypePresenter) in itemSlots.withIndex()) {
            cardTable.add(cardTypePresenter).size(50f).pad(5f)
            if ((i+1) % 8 == 0) cardTable.row()
        }
    }

    /**
     * Registers for focus only the presenters that are attached to a parent, which here means
     * those placed in cardTable. The first one becomes the initial focus, and the initial focus
     * stays null if none are attached.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        var firstActor :SlotPresenter?=null
        for(actor in itemSlots) {
            if (actor.parent!=null){
                addFocusableActor(actor)
                if (firstActor==null){
                    firstActor=actor
                }
            }
        }
        firstFocuseActor = firstActor

    }
}
