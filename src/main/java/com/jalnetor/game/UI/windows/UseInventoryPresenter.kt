/*
 * Shows a small window where the player picks an item from a grid of eighteen slot presenters,
 * then performs the action chosen by useType: using or throwing a quick-slot item, throwing an
 * inventory item, or handing the slot to an ability. Callers set useType and then fill the grid
 * through setParty or one of the setItems overloads. setParty calls update, which picks the prompt
 * text and, for card use, shows the cards already used. Hovering a slot records it in
 * selectedSlotPresenter and fills the tooltip pane, and releasing a click acts on that recorded
 * slot and hides the window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.TooltipTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Slot
import com.jalnetor.game.perks.PlayingCardDeck

class UseInventoryPresenter : BaseWindow(true, true, EWindowSize.Small) {
    /**
     * Set on pointer enter and cleared on exit, so touchUp acts only on the slot currently under
     * the pointer.
     */
    var selectedSlotPresenter : SlotPresenter? = null
    /**
     * Should be set before setParty, which fills slots only for EQuick and EThrow, and before
     * update, which picks the prompt and the card row from it.
     */
    var useType : UseType = UseType.Undef
    var usedCardTable : Table = Table()
    /**
     * Receives setSkill calls for EChoose and ECard, and the chosen item for ECard; its level also
     * sets the archetype level in setItems(StatChangeInfo), defaulting to 1 when null.
     */
    var ability: Ability? = null
    lateinit var tooltipTable : TooltipTable

    init {
        tooltipTable = TooltipTable()
        // Transparent background, no outline and no resource table, so the tooltip sits inside the
        // right-hand pane.
        tooltipTable.bckColor = Color(1f, 1f, 1f, 0f)
        tooltipTable.drawOutline = false
        tooltipTable.removeResourceTable()
    }

    enum class UseType {
        EThrow,
        EQuick,
        EChoose,
        ECard,
        Undef
    }

    private var party : Party? = null

    lateinit var usedCardPresenters : ArrayList<SlotPresenter>
    lateinit var slotPresenters : ArrayList<SlotPresenter>
    val slotTable = Table()

    init {
        // Three presenters with empty slots for the cards already used; update fills their items
        // from PlayingCardDeck.cardUsed in ECard mode.
        usedCardPresenters = ArrayList()
        for (i in 0 until 3) {
            val presenter = SlotPresenter()
            presenter.slot = Slot()
            presenter.removeDefaultListener()
            usedCardPresenters.add(presenter)
        }
        slotPresenters = ArrayList()
        // Eighteen pickable presenters whose default listener is replaced by the one below, which
        // drives the tooltip and the use action.
        for (i in 0 until 18) {
            val presenter = SlotPresenter(true, false)
            presenter.showName = true
            presenter.removeDefaultListener()
            presenter.addListener(object : ClickListener() {
                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    super.enter(event, x, y, pointer, fromActor)

                    presenter.entered = true
                    selectedSlotPresenter = presenter

                    if (presenter.slot != null && presenter.slot!!.itemModel != null && !presenter.hide) {
                        // A non-empty nameToShow wins; an empty one falls back to the localized
                        // name of the item's internal name.
                        val name =
                            if (presenter.slot!!.itemModel!!.nameToShow != "") presenter.slot?.itemModel!!.nameToShow
                            else I18NManager.getObjName(
                                presenter.slot?.itemModel?.name
                            )
                        val type = presenter.slot?.itemModel?.itemType?.getName() ?: ""
                        val desc = presenter.slot?.itemModel!!.getTooltipString().trimEnd()
                        tooltipTable.setText(
                            name, type, desc,
                            false
                        )
                    } else if (presenter.slot != null && presenter.slot!!.secondSlot && !presenter.hide) {

                    }
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)

                    presenter.entered = false
                    selectedSlotPresenter = null

                    tooltipTable.releaseText()
                }

                override fun touchUp(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ) {
                    super.touchUp(event, x, y, pointer, button)

                    // Reads selectedSlotPresenter rather than presenter, so a release after the
                    // pointer has left the slot, which cleared it in exit, does nothing.
                    if (presenter.isClickable) {
                        val slot = selectedSlotPresenter?.slot
                        if (slot?.itemModel != null) {
                            when (useType) {
                                UseType.EQuick -> {
                                    // Acts on the main character's selected model: a throwable
                                    // slot is thrown near it, otherwise the item is used on it if
                                    // usable; the window hides only when a model is selected.
                                    val item = Global.mc?.selectedModel
                                    if (item != null) {
                                        if (slot != null && slot.isThrowable()) {
                                            slot.throwNearItem(item)
                                        } else if (slot != null && slot.isUsable(
                                                item
                                            )
                                        ) {
                                            slot.use(
                                                item
                                            )
                                        }
                                        hideTable()
                                    }
                                }
                                UseType.EThrow -> {
                                    // Throws from this presenter's own slot toward unit.
                                    presenter.slot?.throwItem(unit)
                                    hideTable()
                                }
                                UseType.EChoose -> {
                                    // Stores the chosen slot in Global.cm.tempSlot before setSkill
                                    // runs.
                                    if (slot?.itemModel != null) {
                                        Global.cm.tempSlot = slot
                                        ability?.setSkill(unit)
                                    }
                                    hideTable()
                                }
                                UseType.ECard -> {
                                    val itemModel = slot?.itemModel
                                    if (itemModel != null) {
                                        Global.cm.tempSlot = slot
                                        // Card use also hands the item model to the ability before
                                        // setSkill.
                                        ability?.itemModel = itemModel
                                        ability?.setSkill(unit)
                                    }
                                    hideTable()
                                }
                                else -> {}
                            }
                        }
                    }
                }

                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // Returning true claims the touch, so scene2d delivers the matching touchUp to
                    // this listener.
                    return true
                }
            })
            slotPresenters.add(presenter)
        }

        fadeIn = false

        // Layout: prompt across both columns, then the used-card row above the slot grid on the
        // left and the 160-wide tooltip pane on the right.
        this.table.add(descLabel).pad(15f).colspan(2).row()
        val leftTable = Table()
        val table = TintedTable()

        leftTable.add(usedCardTable).row()
        leftTable.add(slotTable).row()

        this.table.add(leftTable).space(5f).grow()
        this.table.add(table).pad(5f).grow()

        table.add(tooltipTable).width(160f).grow().top()

        for ((i, presenter) in slotPresenters.withIndex()) {
            val cell3 = slotTable.add(presenter).size(35f, 40f).pad(4f).padTop(12f)
            // Breaks the row after indices 5, 11 and 17, giving three rows of six.
            if ((i + 1) % 6 == 0) {
                cell3.row()
            }
        }
    }

    fun setParty(party: Party?) {
        // Counts filled presenters; every presenter from i onward is cleared afterwards.
        var i = 0
        if (party != null) {
            this.party = party
            if (useType == UseType.EQuick) {
                // Quick mode mirrors the HUD quick slots in order, sharing their Slot objects.
                val quickSlots = Global.hud?.quickSlots
                if (quickSlots != null) {
                    for (presenter in quickSlots) {
                        // Stops once all 18 presenters are filled.
                        if (i >= slotPresenters.size) {
                            break
                        }
                        slotPresenters[i].slot = presenter.slot
                        i++
                    }
                }
            } else if (useType == UseType.EThrow) {
                // Throw mode keeps only throwable inventory slots, packed to the front; for
                // example, throwable slots at inventory positions 2 and 5 land in presenters 0 and
                // 1.
                val inventory = party.inventory
                if (inventory != null) {
                    for (slot in inventory.slots) {
                        if (i >= slotPresenters.size) {
                            break
                        }
                        if (slot.isThrowable()) {
                            slotPresenters[i].slot = slot
                            i++
                        }
                    }
                }
            }

        }
        // clear the presenters that were not filled
        for (j in i until slotPresenters.size) {
            // Other use types, or a null party, leave every presenter empty.
            slotPresenters[j].slot = null
        }
        if (party != null) {
            update()
        }

        // Stored even when null; update is skipped in that case.
        this.party = party
    }

    fun getParty(): Party? {
        return party
    }

    fun setItems(info: StatChangeInfo) {
        // Fresh empty Slots come first so itemModel can be assigned below; a null conditionalArgs
        // returns with every slot left empty.
        for (presenter in slotPresenters) {
            presenter.slot = Slot()
        }

        var i = 0
        for (potionEthName in info.conditionalArgs?.keys() ?: return) {
            // Unresolved names are skipped without advancing i, so found items stay packed;
            // getOrNull drops any beyond the eighteenth.
            val item = Global.assets.getItemArcheoType(potionEthName!!, this.ability?.level ?: 1) ?: continue
            slotPresenters.getOrNull( i)?.slot?.itemModel = item
            i++
        }
    }

    fun setItems(slots: MutableList<Slot>?) {
        // Clears all presenters, then assigns slots in order; the list must hold at most eighteen
        // entries, since indexing past the last presenter throws.
        for (presenter in slotPresenters) {
            presenter.slot = null
        }
        if (slots != null) {
            for ((i, slot) in slots.withIndex()) {
                slotPresenters[i].slot = slot
            }
        }
    }

    override fun update() {
        Windows.playerInformationWindow.equipSlotsPresenter.update()

        // Every type other than EQuick, including EChoose and ECard, shows the throw prompt.
        descLabel.setText(
            if (useType == UseType.EQuick) {
                I18NManager.getBundle("select_an_item_to_use_message")
            } else {
                I18NManager.getBundle("select_an_item_to_throw_message")
            }
        )

        usedCardTable.clearChildren()
        // The card row is rebuilt on each update; for ECard all three presenters are added,
        // showing cardUsed entries by index and an empty item where fewer cards were used.
        if (useType == UseType.ECard) {
            val perk = unit?.findPerk { it is PlayingCardDeck } as? PlayingCardDeck
            if (perk != null) {
                for ((i, presenter) in usedCardPresenters.withIndex()) {
                    val item = perk.cardUsed.getOrNull(i)
                    presenter.slot?.itemModel = item
                    item?.matchView()
                    usedCardTable.add(presenter).size(35f, 40f)
                }
            }
        }

        for (presenter in slotPresenters) {
            presenter.update()
            presenter.slot?.itemModel?.matchView()
        }
    }

    override fun onWindowClosed() {
        // Refreshes the HUD so quick slots reflect items used or thrown here.
        Global.hud?.update()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (presenter in slotPresenters) {
            Global.ui_stage.addFocusableActor(presenter)
            // The first slot presenter becomes the initial focus unless the base class already set
            // one.
            if (firstFocuseActor == null) {
                firstFocuseActor = presenter
            }
        }
    }
}
