/*
 * Ties a card button to PlayerInformationWindow. Hovering highlights targetButton, and leaving
 * clears the highlight and releases any tooltip. A press has applyButton fill the window's
 * cardInfoTable.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.CardButton
import com.jalnetor.game.managers.TooltipManager

class CardButtonListener(private val applyButton: CardButton, private val window: PlayerInformationWindow, private val targetButton: CardButton): InputListener() {

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Every press is claimed by returning true, but while Global.infoMode is set nothing is
        // shown.
        if (Global.infoMode) {
            return true
        }
        applyButton.setInfo(window.cardInfoTable)
        return true
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        targetButton.highlighted = true
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        targetButton.highlighted = false
        TooltipManager.releaseTooltip()
    }
}
