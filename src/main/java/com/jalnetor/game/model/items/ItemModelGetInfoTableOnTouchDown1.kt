/*
 * On touch or click, opens the skill info window for the item's equip ability.
 */
package com.jalnetor.game.model.items

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.jalnetor.game.UI.windows.Windows
import ktx.actors.KtxInputListener

class ItemModelGetInfoTableOnTouchDown1(
    private val actor: Actor,
    private val model: ItemModel
) : KtxInputListener() {
    /**
     * Returning true marks the touch-down handled, so scene2d sends the rest of this touch to this
     * listener.
     */
    override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
        Windows.skillInfoWindow.setAndOpen(model.equipAbility, null, false, false, false, false, null)


        return true
    }
}
