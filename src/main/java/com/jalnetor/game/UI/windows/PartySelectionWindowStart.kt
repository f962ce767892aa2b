/*
 * Starts a run with the chosen party, blocking UI input while a sound plays and the view fades out
 * over suspended delays.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.Global
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Party

import kotlinx.coroutines.delay

suspend fun PartySelectionWindow.startParty(party: Party) {
    Global.ui_stage.root.touchable = Touchable.disabled
    SoundManager.playSound("positive_blip.wav")
    delay(200)
    Global.vc.fadeOut()
    delay(600)
    // Parties are cleared only if start returns true; input is re-enabled either way.
    if (start(party, Windows.controllerSaveFileSelectionWindow.saveIndex)) parties.clear()
    Global.ui_stage.root.touchable = Touchable.enabled
}
