/*
 * Rewrites the party's "StartFrom/<biome>" parameter when a biome is picked in a
 * PartySelectionWindow's select box. Outside debug mode, switching to Town costs 50 gold and
 * switching away from it refunds 50. The previous biome is read from the parameter before it is
 * replaced. Every path refreshes the window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.World

class SelectBoxChangeListener(private val thisBox: ControllerSelectBox<String>, private val window: PartySelectionWindow) : ChangeListener(){
    override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
        val index = thisBox.selectedIndex
        // The selected index is mapped through EDungeonBiomeType.get, so the box's item order must
        // match that mapping.
        val biome = World.EDungeonBiomeType.get(index)
        // Takes the text after the first '/' of the StartFrom parameter, and falls back to Ruin
        // when it is absent or names no biome. Example: "StartFrom/Town" gives Town.
        val previousBiome = window.party?.findParamStarts("StartFrom/")?.split('/')?.getOrNull(1)?.let { bName -> World.EDungeonBiomeType.values().firstOrNull { it.name == bName } } ?: World.EDungeonBiomeType.Ruin
        if (previousBiome == World.EDungeonBiomeType.Town && biome != World.EDungeonBiomeType.Town) {
            window.party?.removeParam("StartFrom")
            window.party?.setParam("StartFrom/${biome.name}")
            if (!window.debugMode) window.party?.addGold(50)
        } else if (previousBiome != World.EDungeonBiomeType.Town && biome == World.EDungeonBiomeType.Town) {
            // Example: with 40 gold the box is reset to the previous biome and the parameter is
            // left unchanged.
            if (!window.debugMode && (window.party?.gold ?: 0) < 50) {
                thisBox.selected = previousBiome.name
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_messsage"))
                window.update()
                return
            }
            if (!window.debugMode) window.party?.addGold(-50)

            window.party?.removeParam("StartFrom")
            window.party?.setParam("StartFrom/${biome.name}")
        } else {
            window.party?.removeParam("StartFrom")
            window.party?.setParam("StartFrom/${biome.name}")
        }
        window.update()
    }
}
