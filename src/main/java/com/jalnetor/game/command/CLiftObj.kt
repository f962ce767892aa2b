/*
 * Slides one unit's view onto another unit's view and then completes the command. If either model
 * lacks a UnitView, it completes at once without animating.
 */
package com.jalnetor.game.command

import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.then

class CLiftObj(var from: UnitModel,
               var to: UnitModel
) : Command() {
	override var name: String = "Lift Obj"
	override fun reset() {}

    override val hasMotion: Boolean = true
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val fromView = from.view as? UnitView
        val toView = to.view as? UnitView
        if (fromView == null || toView == null) {
            onCommandDone()
            return
        }
        val targetView = toView
        fromView.apply {
            addAction(
                ExtActions.moveTo(targetView.x, targetView.logicalY-1,
                        targetView.logicalZ +25f, 0.1f)
                    .then(
                        ExtActions.execute {
                            onCommandDone()
                        }
                    )
            )
        }
    }


}
