/*
 * Without any motion, removes the view of every changed model from the scene when that view is a
 * VFXActor, and skips other views.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.view.VFXActor

class CRemoveVFX : Command() {
    override var hasMotion = false
    override var name = "Remove VFX"

    override fun reset() {
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        for (m in cm.modelsChanged){
            (m.view as? VFXActor)?.remove()
        }
    }
}
