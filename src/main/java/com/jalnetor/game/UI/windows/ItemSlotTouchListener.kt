/*
 * Reacts to presses and hovering on one item slot of the party selection window's party inventory.
 * A press plays a click sound. When the party is unlocked and custom editing is on, a press clears
 * a filled slot or opens the item picker for an empty one; on touch-only HUDs, clearing waits for
 * a button in the tooltip window. In every other case, a press only shows the item tooltip on
 * touch-only HUDs. Hovering shows a tooltip for the item at enterSlotIndex, and leaving releases
 * it.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager

class ItemSlotTouchListener internal constructor(
    /** Actor receiving the input events.  */
    private var thisActor: Actor,
    var soundPlayed: Boolean, private val window: PartySelectionWindow, private val slotIndex: Int, private val presenter: SlotPresenter,
    private val enterSlotIndex: Int, private val thisPresenter: SlotPresenter
) : InputListener() {

    /**
     * A hidden actor returns false, so the press is not claimed. The slot is looked up with
     * getOrNull, so a missing party or an index past the slot list yields null and nothing
     * happens.
     */
    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        if (thisActor.isVisible) {
            SoundManager.playSound("button_click2.wav")
            soundPlayed = false
            //Pressing the slot does something if the party is not locked and custom party is possible
            val slotPressed = window.party?.inventory?.slots?.getOrNull(slotIndex)
            if (window.party?.isUnlocked() == true && window.customParty) {
                if (slotPressed != null) {
                    val itemModel = slotPressed.itemModel
                    if (itemModel != null) {
                        val remove = ItemSlotClearAction(slotPressed, presenter, window, itemModel)
                        if (Global.isTouchOnlyHUD()) {
                            Windows.tooltipWindow.open(I18NManager.getObjName(itemModel.name), null, I18NManager.getObjDesc(itemModel.name), true, bundle("remove"), remove)
                        } else {
                            remove()
                        }
                    } else {
                        // The picker receives the party and the empty slot before open is called.
                        Windows.startItemSelectionWindow.party = window.party
                        Windows.startItemSelectionWindow.itemSlot = slotPressed
                        Windows.startItemSelectionWindow.open()
                    }
                }
            } else {
                if (Global.isTouchOnlyHUD()) {
                    val itemModel = slotPressed?.itemModel
                    if (itemModel != null) {
                        Windows.tooltipWindow.open(itemModel)
                    }
                }
            }
            return true
        }
        return false
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }

    /**
     * Uses enterSlotIndex and thisPresenter rather than the slotIndex and presenter used by
     * touchDown. An absent party or an empty slot returns without a tooltip.
     */
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        val slotPressed = window.party?.inventory?.slots?.getOrNull(enterSlotIndex)
        val itemModel = slotPressed?.itemModel ?: return
        TooltipManager.setTooltip(thisPresenter, I18NManager.getObjName(itemModel.name), null, I18NManager.getObjDesc(itemModel.name))
    }
}
