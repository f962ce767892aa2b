/*
 * Dims the current room's view as this command's motion, then switches lighting into casting-magic
 * mode, and signals completion only at the end of that chain. The two fade actions are shared
 * objects on Global.vc. The slow flag picks the slower fade, which also clears
 * LightingManager.litUnits and leaves bloom off.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import ktx.actors.then

class CInitiateLighting : Command() {
    override var name: String = "InitiateLight"
    override fun reset() {}
    lateinit var model: UnitModel
    var applied = false
    lateinit var modelDirAfter: ModelDir
    lateinit var modelDirBefore: ModelDir
    var slow = false

    override val hasMotion: Boolean = true
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // With dimming disabled the command completes at once and no lighting flag changes.
        if (Global.noDimming) {
            onCommandDone()
        } else {
            // Both shared fades are reset first, because an action that has already finished would
            // do nothing if it were added again.
            Global.vc.floatFadeOutAction.reset()
            Global.vc.floatFadeOutSlowAction.reset()
            val view = Global.mc.currentRoom?.view ?: return
            view.addAction(
                (if (slow)
                    Global.vc.floatFadeOutSlowAction.then(
                        ExtActions.execute {
                            LightingManager.litUnits = false
                        }
                    )
                else Global.vc.floatFadeOutAction).then(
                    ExtActions.execute {
                        LightingManager.castingMagicMode = true
                        if (!slow) Global.vc.setBloom(true)
                        onCommandDone()
                    }
                )
            )
        }
    }

}
