/*
 * Drives the pie menu skill wheel from presses on its button. Each press sets the OPEN_PIE_MENU
 * input and records where it landed. When the holdSkillWheel setting is on, the menu enters drag
 * mode, a drag hovers the skill found for the offset from that point, and release applies the
 * chosen skill or closes the menu. Drag mode and the drag cursor are reset on every release,
 * whatever the setting.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager

class PieMenuButtonListener : InputListener() {

    /**
     * Touch-down point; touchDragged measures offsets from it.
     */
    var downX = 0f
    var downY = 0f

    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        downX = x
        downY = y
        InputManager.setKey(GameInput.OPEN_PIE_MENU)
        if (Settings.setting?.holdSkillWheel == true) {
            Global.hud?.pieMenu?.buttonDragMode = true
            val skillButton = Global.hud?.pieMenu?.getDragSkillButton(0f, 0f)
            Global.hud?.pieMenu?.highlightSkill(skillButton)
        }
        return true
    }

    override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
        if (Settings.setting?.holdSkillWheel == true) {
            val deltaX = x - downX
            val deltaY = y - downY

            val skillIndex = Global.hud?.pieMenu?.getDragSkillButtonIndex(deltaX, deltaY)
            if (skillIndex != null) Global.hud?.pieMenu?.hoverSkill(skillIndex)
        }
    }

    override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
        super.touchUp(event, x, y, pointer, button)
        if (Settings.setting?.holdSkillWheel == true) {
            val skill = Global.hud?.pieMenu?.getSkill()
            if (skill != null) {
                // An unavailable skill shows its message and closes the menu instead.
                if (skill.isAvailable(Global.mc.selectedModel, showMessage = true)) {
                    skill.setPlayerSkill()
                } else Global.hud?.pieMenu?.close()
            } else Global.hud?.pieMenu?.close()
        }

        Global.hud?.pieMenu?.buttonDragMode = false
        Global.hud?.pieMenu?.dragCursor?.remove()
    }
}
