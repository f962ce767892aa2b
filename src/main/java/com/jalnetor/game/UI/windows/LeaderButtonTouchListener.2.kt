package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.MemberSelectButton
import ktx.actors.KtxInputListener

class LeaderButtonTouchListener(private val actor: Actor,
                                private val memberSelectButton: MemberSelectButton
): KtxInputListener() {
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // A locked button does nothing but still consumes the touch.
        if (memberSelectButton.unlocked) {
            Windows.startUnitInfoWindow.unit = memberSelectButton.classUnit
            Windows.startUnitInfoWindow.open()
            // Hidden after open(), so the leader view offers no remove action.
            Windows.startUnitInfoWindow.removeButton.isVisible = false
        }
        return true
    }
}
