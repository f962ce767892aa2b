/*
 * Turns a change in the biome select box into the window's dungeon biome type, then refreshes the
 * window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.model.World
import kotlin.jvm.internal.Ref

class BiomeTypeChangeListener(private val box: Ref.ObjectRef<ControllerSelectBox<String>>, val window: SkirmishWindow) : ChangeListener() {
  override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
    // The Ref's element must be set before any change event arrives, or the !! throws; the index
    // is mapped through World.EDungeonBiomeType.skirmishIndex.
    val index = box.element!!.selectedIndex
    window.biomeType = World.EDungeonBiomeType.skirmishIndex(index)
    window.update()
  }
}
