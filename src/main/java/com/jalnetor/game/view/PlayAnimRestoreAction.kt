/*
 * Runs after a played animation to switch the view back to its idle animation and clear the
 * model's running-animation entry.
 */
package com.jalnetor.game.view

import com.jalnetor.game.Global
import com.jalnetor.game.model.EAnim

private class PlayAnimRestoreAction(
    private val restore: Boolean,
    private val view: UnitView,
    private val anim: EAnim
) : () -> Unit {
    override fun invoke() {
        if (restore &&
            !view.model.ignoreState() &&
            view.vu == view.anims[anim]
        ) {
            view.setAnim(view.model.idleAnim)
            view.stateTime = 0f
        }
        // Runs whether or not idle was restored.
        Global.cm.modelsAnimRunning.remove(view.model)
    }
}
