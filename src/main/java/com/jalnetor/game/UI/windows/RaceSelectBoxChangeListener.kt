/*
 * Applies a race picked in the select box to the party's default race, and refreshes the window
 * only when updateRace reports a change.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.ControllerSelectBox
import kotlin.jvm.internal.Ref

 class RaceSelectBoxChangeListener (
    private val thisBox: Ref.ObjectRef<ControllerSelectBox<String>>,
    private val window: SkirmishPartyCompositionWindow) : ChangeListener() {
    override fun changed(event: ChangeEvent, actor: Actor) {
        // The box's selected index indexes possibleRaces, so both must list races in the same
        // order.
        val s = window.possibleRaces[thisBox.element.selectedIndex]
        if (window.party?.defaultRaceName != s) {
            window.party?.defaultRaceName = s
            if (window.updateRace(s)) {
                window.update()
            }
        }
    }
}
