/*
 * Fills the window's stat info table with this listener's fixed stat whenever the watched button
 * changes, then gives the stat pane scroll focus so wheel scrolling reaches the details.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.StatInfoButton
import com.jalnetor.game.stats.EStat
import ktx.actors.setScrollFocus

class StatInfoChangeListener(private val thisOnChange: Actor,
                                private val window: CrawlPediaWindow,
                                private val stat: EStat) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The cast throws unless the watched actor is a StatInfoButton.
        val tbutton = thisOnChange as StatInfoButton
        // Focusable actors are added after setInfo so they match the new stat content.
        window.statInfoTable.apply {
            setInfo(stat)
            addFocusableActors()
        }
        window.statPane.setScrollFocus(true)
    }
}
