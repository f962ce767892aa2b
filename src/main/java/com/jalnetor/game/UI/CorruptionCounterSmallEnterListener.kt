/*
 * Shows a tooltip below the small corruption counter label while hovered and releases it on exit.
 * With the InvasionStartWeek difficulty element it uses the plain invasion strings, unlike the big
 * counter's invasion-week ones. Otherwise it uses the world turn limit strings. The tooltip has no
 * middle text.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Difficulty
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager

class CorruptionCounterSmallEnterListener(val label: Label): InputListener() {
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        val tooltipTitle: String
        val tooltipDescription: String

        // The difficulty is checked on every enter, so the text matches the difficulty at hover
        // time.
        if(Difficulty.has(Difficulty.EDifficultyElt.InvasionStartWeek)){
            tooltipTitle = bundle("invasion")
            tooltipDescription = bundle("invasion_desc")
        }
        else {
            tooltipTitle = bundle("world_turn_limit")
            tooltipDescription = bundle("world_turn_limit_desc")
        }

        TooltipManager.setTooltip(label, tooltipTitle,
            null, tooltipDescription, tooltipPos = TooltipManager.EPosition.Down)
    }
}
