/*
 * Shows the demolish tooltip over a UnitButton, but only while the game state is TownState.
 * Leaving the button releases any tooltip whatever the state.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager

class DemolishBuildingEnterListener(private val button: UnitButton): InputListener() {
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        // In any other state enter does nothing, so hovering shows no tooltip there.
        if(Global?.gsm?.currentState == TownState){
            TooltipManager.setTooltip(button, bundle("demolish_button"),
                null, bundle("demolish_desc"))
        }
    }
}
