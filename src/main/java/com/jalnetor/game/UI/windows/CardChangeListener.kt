/*
 * On every change event from the actor it listens to, puts its fixed text into the window's card
 * info table, replacing what that table showed.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class CardChangeListener(private val thisOnChange: Actor,
                               private val window: CrawlPediaWindow,
                               private val text: String) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // thisOnChange must be a TextButton; the cast throws ClassCastException otherwise.
        val tbutton = thisOnChange as TextButton
        window.cardInfoTable.setInfo(text)
    }
}
