/*
 * Change listener that fills the CrawlPedia skill info table with the button's ability info and
 * icon, allowing level changes, showing knowledge info and following the window's current
 * upgrade-info setting. It then gives the skill pane the stage's scroll focus.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.SkillInfoButton2
import ktx.actors.setScrollFocus

class SkillInfoChangeListener(private val thisOnChange: Actor,
                                 private val window: CrawlPediaWindow,
                                 private val thisButton: SkillInfoButton2) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as SkillInfoButton2
        window.skillInfoTable.setInitialInfo(null, thisButton.abilityInfo, null, thisButton.icon,
                allowChangeLevel = true, showUpgradeInfo = window.showUpgradeInfo, showKnowledgeInfo = true)

        window.skillPane.setScrollFocus(true)
    }
}
