/*
 * Change listener that fills the CrawlPedia window's equipment info table with the bound item's
 * details whenever its button changes, laid out at a preferred width of 340.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.model.items.ItemModel

class EquipItemChangeListener(private val thisOnChange: Actor,
                                private val window: CrawlPediaWindow,
                                private val item: ItemModel) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        val tbutton = thisOnChange as TextButton
        window.equipInfoTable.setInfo(item, prefWidth = 340f)
    }
}
