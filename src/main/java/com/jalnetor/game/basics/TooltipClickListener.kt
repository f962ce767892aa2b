/*
 * Shows a text tooltip built from title, type, description and width at tooltipPos beside actor
 * while the pointer hovers, and releases it on any exit.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TooltipManager.EPosition

class TooltipClickListener(
    private val actor: Actor,
    private val title: String?,
    private val type: String?,
    private val description: String,
    private val width: Float,
    private val tooltipPos: EPosition
) : ClickListener() {
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // title and type may be null while description may not; all are passed through to
        // TooltipManager as they are.
        TooltipManager.setTooltip(actor, title, type, description, width, tooltipPos)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
}
