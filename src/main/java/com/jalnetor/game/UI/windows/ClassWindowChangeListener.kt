/*
 * Change listener for a class button in the CrawlPedia window. It looks up the class archetype by
 * name, fills the class info table, then rebuilds focus with this button first.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.Global
import com.jalnetor.game.model.UnitModel

class ClassWindowChangeListener(private val thisOnChange: Actor,
                                private val unitClass: UnitModel.UnitClass,
                                private val window: CrawlPediaWindow,
                                private val unlocked: Boolean,
                                private val needCheck: Boolean,
                                private val text: String,
                                private val thisButton: CrawlPediaWindow.CrawlPediaClassButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as CrawlPediaWindow.CrawlPediaClassButton
        val info = Global.assets.getClassArcheoType(unitClass.name)
        window.apply {
            // The scroll is reset before the new content goes in, so the next entry is shown from
            // its start.
            classInfoPane.scrollPercentX = 0f
            classInfoPane.scrollPercentY = 0f
            classInfoTable.setInfo(info, unlocked)
        }
        if (needCheck)
            // If mpm is null, the check and the removal of the new marker are both skipped;
            // otherwise the marker is cleared only when the check on the stored text passes.
            Global.mpm?.apply {
                if (check(text))
                    thisButton.removeNew()
            }
        window.apply {
            addClassWindowFocusableActors()
            setFirstFocuseActor(thisButton)
        }
    }
}
