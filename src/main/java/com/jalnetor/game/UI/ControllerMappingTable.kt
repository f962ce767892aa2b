/*
 * Places one ControllerMappingButton per ControllerButton value on a fixed, controller-shaped
 * layout, for either the menu mapping or the in-game mapping. The buttons are kept in
 * mappingButtons and positioned by absolute coordinates. A press passes the mode and the
 * controller button to the game input select window before opening it. Call update() after a
 * mapping changes so every button is rebuilt from InputManager.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.ControllerButton
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager

class ControllerMappingTable(menuButton: Boolean): Table() {
    /**
     * Holds every ControllerButton value, including the analogue entries that are never added in
     * menu mode, so update() still rebuilds those unattached buttons.
     */
    val mappingButtons: HashMap<ControllerButton,ControllerMappingButton> = hashMapOf()
    init {
        for (controllerButton in ControllerButton.values()) {
            val button = ControllerMappingButton(controllerButton, menuButton)
            button.onTouchDown {
                // Both window fields are set before open() so the window knows which mapping and
                // which controller button it is editing when it opens.
                Windows.controllerGameInputSelectWindow.isUIKey = menuButton
                Windows.controllerGameInputSelectWindow.controllerButton = controllerButton
                Windows.controllerGameInputSelectWindow.open()
                true
            }
            button.addListener(object : InputListener() {
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    // No tooltip appears when nothing is mapped or the button is not stripped;
                    // ControllerMappingButton.update() resets stripped to false.
                    button.gameInput?.let {
                        if (button.stripped)
                            TooltipManager.setTooltip(button, null, null, it.name, 100f)
                    }
                }
            })
            // The coordinates below assume this 100 by 22 size: a button at x 10 ends at 110,
            // which leaves a 5-unit gap before the column at 115.
            button.setSize(100f,22f)
            mappingButtons[controllerButton] = button
        }
        
        // addActor is used rather than add, so the Table puts these buttons in no cells and each
        // keeps the absolute position set below.
        addActor(mappingButtons[ControllerButton.LEFTBUMPER])
        addActor(mappingButtons[ControllerButton.LEFTTRIGGER])
        
        addActor(mappingButtons[ControllerButton.RIGHTBUMPER])
        addActor(mappingButtons[ControllerButton.RIGHTTRIGGER])
        
        addActor(mappingButtons[ControllerButton.LEFTSTICK])
        // The analogue buttons are left out of the menu layout, but their positions are still set
        // below.
        if (!menuButton)
            addActor(mappingButtons[ControllerButton.LEFTANALOGUE])
        
        addActor(mappingButtons[ControllerButton.RIGHTSTICK])
        if (!menuButton)
            addActor(mappingButtons[ControllerButton.RIGHTANALOGUE])
        
        addActor(mappingButtons[ControllerButton.DPAD_UP])
        addActor(mappingButtons[ControllerButton.DPAD_DOWN])
        addActor(mappingButtons[ControllerButton.DPAD_LEFT])
        addActor(mappingButtons[ControllerButton.DPAD_RIGHT])
        
        addActor(mappingButtons[ControllerButton.BACK])
        addActor(mappingButtons[ControllerButton.START])
        
        addActor(mappingButtons[ControllerButton.X])
        addActor(mappingButtons[ControllerButton.Y])
        addActor(mappingButtons[ControllerButton.A])
        addActor(mappingButtons[ControllerButton.B])
        
        // The left half uses x 10, 70 and 115 and the right half mirrors it at 240, 300 and 345;
        // each trigger sits 25 above its bumper.
        mappingButtons[ControllerButton.LEFTBUMPER]?.setPosition(70f, 140f)
        mappingButtons[ControllerButton.LEFTTRIGGER]?.setPosition(70f, 165f)

        mappingButtons[ControllerButton.LEFTSTICK]?.setPosition(10f, 115f)
        mappingButtons[ControllerButton.LEFTANALOGUE]?.setPosition(115f, 115f)

        mappingButtons[ControllerButton.DPAD_UP]?.setPosition(70f, 80f)
        mappingButtons[ControllerButton.DPAD_DOWN]?.setPosition(70f, 30f)
        mappingButtons[ControllerButton.DPAD_LEFT]?.setPosition(10f, 55f)
        mappingButtons[ControllerButton.DPAD_RIGHT]?.setPosition(115f, 55f)

        mappingButtons[ControllerButton.BACK]?.setPosition(115f, 5f)

        mappingButtons[ControllerButton.RIGHTBUMPER]?.setPosition(300f, 140f)
        mappingButtons[ControllerButton.RIGHTTRIGGER]?.setPosition(300f, 165f)

        mappingButtons[ControllerButton.RIGHTSTICK]?.setPosition(345f, 115f)
        mappingButtons[ControllerButton.RIGHTANALOGUE]?.setPosition(240f, 115f)

        mappingButtons[ControllerButton.Y]?.setPosition(300f, 80f)
        mappingButtons[ControllerButton.A]?.setPosition(300f, 30f)
        mappingButtons[ControllerButton.X]?.setPosition(240f, 55f)
        mappingButtons[ControllerButton.B]?.setPosition(345f, 55f)

        mappingButtons[ControllerButton.START]?.setPosition(240f, 5f)
    }

    /**
     * Updates all controller mapping buttons in this table.
     */
    fun update() {
        // Entries come in HashMap order, which does not matter because each button only rebuilds
        // its own children.
        for (button in mappingButtons)
            button.value.update()
    }
}
