/*
 * Runs the skirmish start as a coroutine: input is locked, a blip plays, the view fades, both
 * parties are set and the skirmish begins.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.Global
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay

suspend fun startSkirmishSequence(window: SkirmishWindow) {
   Global.ui_stage.root.touchable = Touchable.disabled
   SoundManager.playSound("positive_blip.wav")
   delay(200)
   
   Global.vc.fadeOut()
   
   // The parties are set 800 ms after the start (200 + 600), once the fade is under way.
   delay(600)
   window.setParty1()
   window.setParty2()
   window.startSkirmish()
   Global.ui_stage.root.touchable = Touchable.enabled
}
