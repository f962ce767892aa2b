/*
 * Change listener that loads the bound perk info into the CrawlPedia perk info table, passing 1
 * and the button's icon. It then gives the perk pane the stage's scroll focus, so scroll input
 * moves the perk details.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.PerkInfoButton
import com.jalnetor.game.perks.CustomPerk
import ktx.actors.setScrollFocus

class PerkInfoChangeListener(private val thisOnChange: Actor,
                                private val window: CrawlPediaWindow,
                                private val info: CustomPerk.PerkInfo,
                                private val thisButton: PerkInfoButton) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as PerkInfoButton
        window.perkInfoTable.setInfo(info, 1, thisButton.icon)
        window.perkPane.setScrollFocus(true)
    }
}
