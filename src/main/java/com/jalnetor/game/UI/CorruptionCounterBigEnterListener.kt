/*
 * Shows a tooltip below the big corruption counter label while the pointer is over it and releases
 * it on exit. With the InvasionStartWeek difficulty element, it uses the invasion-week title and
 * description. Otherwise it uses the world turn limit strings. The tooltip has no middle text and
 * sits Down.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Difficulty
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager

class CorruptionCounterBigEnterListener(val label: Label): InputListener() {
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        val tooltipTitle: String
        val tooltipDescription: String

        // The difficulty is checked on every enter, so the text follows the current difficulty at
        // hover time.
        if(Difficulty.has(Difficulty.EDifficultyElt.InvasionStartWeek)){
            tooltipTitle = bundle("invasion_week")
            tooltipDescription = bundle("invasion_week_desc")
        }
        else {
            tooltipTitle = bundle("world_turn_limit")
            tooltipDescription = bundle("world_turn_limit_desc")
        }

        TooltipManager.setTooltip(label, tooltipTitle,
            null, tooltipDescription, tooltipPos = TooltipManager.EPosition.Down)
    }
}
