/*
 * Shows and clears the hover tooltip for the end-turn button. Entering picks one of two wordings
 * and widths, and leaving releases the tooltip.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment

class EndTurnButtonEnterListener(private val thisButton: UnitButton) : InputListener() {
    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        TooltipManager.releaseTooltip()
    }
    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        val isQuestTown = Global.gameMode == Environment.EGameMode.Quest && Global.mc.metaState == Environment.EMetaState.Town
        val text = if (isQuestTown) bundle("end_turn_quest_town") else bundle("end_turn_button")
        val desc = if (isQuestTown) bundle("end_turn_quest_town_desc") else bundle("end_turn_button_desc")
        // A quest game whose metagame state is Town gets the quest-town wording and a 160-wide
        // description. Every other case gets the plain end-turn wording at 100 wide.
        val descWidth = if (isQuestTown) 160f else 100f
        TooltipManager.setTooltip(thisButton, text, null, desc, descWidth, TooltipManager.EPosition.Upper)
    }

}
