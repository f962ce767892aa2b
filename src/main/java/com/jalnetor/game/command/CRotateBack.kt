/*
 * Turns a model to face the opposite of the direction it held when the command was built, then
 * spins its unit view to match. applyModelChange writes the new direction and keeps the old one,
 * applyMotion plays the spin and reports completion through onCommandDone, and undo writes the
 * kept direction back and resyncs the view with match().
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.view.UnitView

import ktx.actors.then

class CRotateBack : Command {
    lateinit var model: Model
    override var name = "Set DIR"

    override val hasMotion = true

    lateinit var modelDirBefore : ModelDir

    var target: Model? = null

    constructor(model: Model, modelDir: ModelDir? = null) {
        this.model = model
        this.target = target
        // The opposite is taken here, at construction, so a model turned again before the command
        // applies still goes to this fixed direction.
        this.modelDir = model.modelDir.opposite()
    }

    lateinit var modelDir: ModelDir

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // When the model already faces modelDir, nothing is recorded and the model is not reported
        // in modelsChanged.
        if (model.modelDir != modelDir) {
            modelDirBefore = model.modelDir
            model.modelDir = modelDir

            cm.modelsChanged.add(model)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        var modelDir = model.modelDir
        val view = model.view
        // Views other than UnitView get no animation, and the command ends at once.
        if(view is UnitView){
            // Each step turns the view a quarter clockwise, the last a half, with 0.05 seconds
            // between steps (0.2 seconds of delay in all).
            view.addAction(
                ExtActions.execute {
                    view.dir = view.dir.rotateCW90(1)
                }
                    .then(delay(0.05f))
                    .then(ExtActions.execute {
                        view.dir = view.dir.rotateCW90(1)
                    })
                    .then(delay(0.05f))
                    .then(ExtActions.execute {
                        view.dir = view.dir.rotateCW90(1)
                    })
                    .then(delay(0.05f))
                    .then(ExtActions.execute {
                        view.dir = view.dir.rotateCW90(1)
                    })
                    .then(delay(0.05f))
                    .then(ExtActions.execute {
                        // Four quarter turns and a half turn make one and a half turns, so the
                        // view ends opposite where it started; the command finishes only with this
                        // last step.
                        view.dir = view.dir.rotateCW90(2)

                        onCommandDone()
                    })
            )
        } else {
            onCommandDone()
        }
    }

    /**
     * Restores the direction held before the change,
     * unless the model stands on the target's coordinate.
     */
    override fun undo(): Boolean {
        if (model.coord != target?.coord) {
            model.modelDir = modelDirBefore

            model.view?.match()
        }
        return true
    }

    override fun reset() {
    }
}
