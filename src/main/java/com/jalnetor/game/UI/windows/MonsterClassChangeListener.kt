/*
 * Change listener for a monster class button. It resets the class info pane's scroll to the
 * top-left and fills the class info table from the unit class itself, passing null for the first
 * two arguments. It then rebuilds the window's focusable actors with this button focused first.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.Global
import com.jalnetor.game.model.UnitModel

class MonsterClassChangeListener(private val thisOnChange: Actor,
                                      private val unitClass: UnitModel.UnitClass,
                                      private val window: CrawlPediaWindow,
                                      private val thisButton: CrawlPediaWindow.CrawlPediaClassButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as CrawlPediaWindow.CrawlPediaClassButton
        val info = Global.assets.getClassArcheoType(unitClass.name)
        window.apply {
            classInfoPane.scrollPercentX = 0f
            classInfoPane.scrollPercentY = 0f
            classInfoTable.setInfo(null, null, unitClass, true, true)
        }
        window.apply {
            addClassWindowFocusableActors()
            setFirstFocuseActor(thisButton)
        }
    }
}
