/*
 * Handles one inventory slot of the skirmish party window. A touch on a filled slot removes the
 * item and refunds gold, and a touch on an empty slot opens the start item selection window so the
 * player can fill it. Hovering shows the item's localized name and description as a tooltip, and
 * leaving the slot releases it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import kotlin.jvm.internal.Ref

class ItemSlotListener(
    private val thisActor: Ref.ObjectRef<*>,
    private val soundPlayed: Ref.BooleanRef,
    private val window: SkirmishPartyCompositionWindow,
    private val slotIndex: Int,
    private val itemSlot: SlotPresenter,
    partyCompositionWindow: SkirmishPartyCompositionWindow,
    private val tooltipSlotIndex: Int,
    private val slot: SlotPresenter
) : InputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Touches on a hidden actor return false, so the listener leaves them unhandled; visible
        // ones always return true.
        if ((thisActor.element as Actor).isVisible) {
            SoundManager.playSound("button_click2.wav")
            soundPlayed.element = false
            // The local slot shadows the slot presenter property. getOrNull makes an out-of-range
            // slotIndex, or a missing party or inventory, do nothing. Items can only be changed in
            // an unlocked custom party.
            val slot = window.party?.inventory?.slots?.getOrNull(slotIndex)
            if (window.party?.isUnlocked() == true && window.customParty && slot != null) {
                if (slot.itemModel != null) {
                    val item = slot.itemModel
                    // Both the inventory slot and its presenter are cleared, so the view stops
                    // showing the removed item.
                    slot.clearItem()
                    itemSlot.slot = null
                    if (!window.debugMode) {
                        // Items offered in the start selection list refund 50 gold, any other item 100
                        val price = if (item != null && Windows.startItemSelectionWindow.itemNames.any { it.startsWith(item.name) }) 50 else 100
                        window.party?.addGold(price)
                    }
                    window.updateResources()
                }
                else {
                    // The party and target slot are set before opening so that the selection is
                    // stored into this slot.
                    Windows.startItemSelectionWindow.party = window.party
                    Windows.startItemSelectionWindow.itemSlot = slot
                    Windows.startItemSelectionWindow.open()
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
        // The tooltip reads tooltipSlotIndex, not slotIndex, and anchors to the slot presenter; an
        // empty slot shows no tooltip.
        val item = window.party?.inventory?.slots?.getOrNull(tooltipSlotIndex)?.itemModel
        if (item != null) {
            val name = item.name
            TooltipManager.setTooltip(slot, I18NManager.getObjName(name), null, I18NManager.getObjDesc(name))
        }
    }
}
