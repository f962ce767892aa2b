/*
 * Change listener for a monster race button. It plays a click sound, scrolls the class info pane
 * back to the top-left, and shows the race in the class info table with the first and third
 * arguments null. It then rebuilds focus starting from this button.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.UnitModel

class MonsterRaceChangeListener(private val thisOnChange: Actor,
                                      private val window: CrawlPediaWindow,
                                      private val race: UnitModel.Race,
                                      private val thisButton: CrawlPediaWindow.CrawlPediaClassButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as CrawlPediaWindow.CrawlPediaClassButton

        SoundManager.playSound("button_click2.wav")
        window.classInfoPane.scrollPercentX = 0f
        window.classInfoPane.scrollPercentY = 0f
        window.classInfoTable.setInfo(null, race, null, true, true)

        window.apply {
            addClassWindowFocusableActors()
            setFirstFocuseActor(thisButton)
        }
    }
}
