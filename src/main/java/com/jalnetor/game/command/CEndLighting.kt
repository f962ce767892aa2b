/*
 * Ends magic-casting lighting by fading room brightness back in, then clearing lights, marking
 * units lit and leaving casting mode. applyMotion builds a scene2d action in one of two timings
 * chosen by slow and attaches it to the current room's view. endMotion skips to the same end state
 * at once, and also resets the fade actions and brightness and turns bloom off.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import kotlin.jvm.Transient
import ktx.actors.along
import ktx.actors.then

class CEndLighting : Command() {
    override val hasMotion: Boolean = true

    var applied = false
    var caster: Model? = null
    lateinit var model: UnitModel
    /**
     * Selects the timing in applyMotion: parallel fade with a quick finish, or a delay followed by
     * the fade.
     */
    var slow = false

    /**
     * Transient, so it is not serialized; it is only set by applyMotion, which lets endMotion tell
     * whether motion was started.
     */
    @Transient var action: Action? = null

    override fun endMotion() {
        super.endMotion()
        if (action != null) {
            LightingManager.castingMagicMode = false
            LightingManager.litUnits = true
            LightingManager.clearLights()
            Global.vc.currentRoomView?.removeAction(action)
            Global.vc.resetBrightness()
            // Resetting both shared fade actions lets later commands run them again from the
            // start.
            Global.vc.floatFadeInSlowAction.reset()
            Global.vc.floatFadeInAction.reset()
            Global.vc.setBloom(false)
        }
    }

    override var name: String = "InitiateLight"

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (slow) {
            // along runs the fade and the delay in parallel, so the end state and onCommandDone
            // happen about 0.015s in while the fade keeps running.
            action = Global.vc.floatFadeInSlowAction.along(
                    Actions.delay(0.015f).then(ExtActions.execute {
                        LightingManager.castingMagicMode = false
                        LightingManager.litUnits = true
                        LightingManager.clearLights()
                        onCommandDone()
                    })
            )
            Global.mc.currentRoom?.view?.addAction(action)
        } else {
            // In sequence: 0.4s pause, the full fade, then the end state, so completion comes only
            // after the fade.
            action = Actions.delay(0.4f)
                    .then(Global.vc.floatFadeInAction)
                    .then(ExtActions.execute {
                        LightingManager.castingMagicMode = false
                        LightingManager.litUnits = true
                        LightingManager.clearLights()
                        onCommandDone()
                    })
            // Bloom goes off at once, before the delay; the slow branch does not change bloom
            // here.
            Global.vc.setBloom(false)
            Global.mc.currentRoom?.view?.addAction(action)
        }
    }


    override fun reset() {
    }

}
