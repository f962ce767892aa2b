/*
 * Shows the use-card tooltip, anchored to the given UnitButton, while the pointer hovers it, and
 * releases the tooltip once the pointer leaves.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment

class UseCardTooltipListener(private val button: UnitButton) : InputListener() {

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // Quest mode gets its own description; every other game mode shares the general
        // use_card_desc text, with the same title and arguments otherwise.
        if (Global.gameMode == Environment.EGameMode.Quest) {
            TooltipManager.setTooltip(
                    button, bundle("use_card_tooltip_name"),
                    type = null, bundle("card_use_quest_desc"), 120F
            )
        } else TooltipManager.setTooltip(
                button, bundle("use_card_tooltip_name"),
                type = null, bundle("use_card_desc"), 120F
        )
    }
}
