/*
 * Plays a small step of a unit's view in relative direction dir without changing any model state,
 * since applyModelChange only defers to the base class.
 */
package com.jalnetor.game.command

import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

import ktx.actors.plusAssign
import ktx.actors.then

class CMoveLittle(model: UnitModel, var dir: EUnitRelativeDirection) : Command() {
    override var name: String = "Move little"
    override val hasMotion: Boolean = true
    lateinit var model: UnitModel

    init {
        this.model = model
    }

    override fun reset() {

    }
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc,cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        (model.view as? UnitView)?.let { unitView ->
            unitView += unitView.moveLittle(dir).then(
                    ExtActions.execute { }
            )
        }

        // Completion is reported as soon as the action is queued, not when it ends; a view that is
        // not a UnitView gets no animation, and the trailing empty execute adds nothing.
        onCommandDone()
    }
}
