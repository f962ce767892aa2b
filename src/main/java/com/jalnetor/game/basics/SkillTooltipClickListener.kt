/*
 * Shows the ability's skill tooltip at tooltipPos relative to actor when the pointer enters, and
 * releases it on exit.
 */
package com.jalnetor.game.basics

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TooltipManager.EPosition

class SkillTooltipClickListener(
    private val actor: Actor,
    private val skill: Ability,
    private val tooltipPos: EPosition
): ClickListener() {
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        TooltipManager.setSkillTooltip(actor, skill, tooltipPos)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        // Releases on every exit without checking toActor, so moving onto a child actor also
        // clears the tooltip.
        TooltipManager.releaseTooltip()
    }
}
