/*
 * Suspends for 50 ms and then calls pressButton(true) on the button, so it can only be called from
 * a coroutine.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.UI.pressButton
import kotlinx.coroutines.delay

internal suspend fun moveToTheResultPosition(actor: Button) {
    delay(50)
    actor.pressButton(true)
}
