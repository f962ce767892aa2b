/*
 * Input listener that sets a tooltip on a mapping button when the pointer enters it and releases
 * the tooltip on exit. The button name comes from the mouse button matching applyButton's key
 * code, while the text comes from thisButton's game input.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.UI.MouseButtonMappingButton
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.managers.TooltipManager

class MouseButtonTooltipListener(
    private val applyButton: MouseButtonMappingButton, private val thisButton: MouseButtonMappingButton
) : InputListener() {
    override fun exit(
        event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?
    ) {
        TooltipManager.releaseTooltip()
    }

    override fun enter(
        event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?
    ) {
        val mouseButtons = MouseButtons.numberToEnum(applyButton.keyCode)

        // A key code with no matching mouse button gives an empty name instead of null.
        val buttonName = mouseButtons?.name ?: ""

        val gameInputName = thisButton.gameInput?.name ?: ""
        val gameInputDesc = thisButton.gameInput?.desc ?: ""
        // With a game input, the button name is passed as the second argument and "name: desc" as
        // the text; without one, the button name alone becomes the text.
        if (gameInputName != "") {
            TooltipManager.setTooltip(
                thisButton,
                buttonName,
                null,
                "$gameInputName: $gameInputDesc"
            )
        } else TooltipManager.setTooltip(
            thisButton,
            null,
            null,
            buttonName
        )
    }
}
