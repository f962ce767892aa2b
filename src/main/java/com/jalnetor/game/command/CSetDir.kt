/*
 * Turns a model to face a fixed direction or another model in two phases: applyModelChange updates
 * the model and lists it in cm.modelsChanged, then applyMotion points the ActorView the same way
 * and signals completion. The facing before the change is kept in modelDirBefore so undo can put
 * it back. A model with fixDir set keeps its facing in both phases.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.view.ActorView

class CSetDir :Command {
    lateinit var model: Model
    override var name ="Set DIR"
    var modelDir= ModelDir.SOUTH
    var modelDirBefore= ModelDir.SOUTH
    override val hasMotion: Boolean = true
    /**
     * When set, the direction is worked out from the target in applyModelChange; the direction
     * constructor leaves it null.
     */
    var target:Model? =null
    constructor( model: Model, target : Model)
    {
        this.model= model
        this.target=target

    }
    constructor( model: Model, modelDir: ModelDir)
    {
        this.model= model
        this.modelDir=modelDir
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val target = target
        modelDirBefore= model.modelDir
        // The else below pairs with the target check, so fixDir skips both branches.
        if (!model.fixDir)
        if(target!=null)
        {
            // A target on the same coordinate gives no direction, so the facing is left as it is.
            if(model.coord!=target.coord)
            {
                modelDir= model.dirTo(target)
                modelDirBefore= model.modelDir
                if(model.modelDir!=modelDir) {
                    model.modelDir = modelDir
                    cm.modelsChanged.add(model)
                }
            }
        }
        else {
            if (model.modelDir != modelDir) {
                modelDirBefore=model.modelDir
                model.modelDir = modelDir
                cm.modelsChanged.add(model)
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (!model.fixDir) {
            val target = target
            if (target != null) {
                if (model.coord != target.coord) {
                    val view = model.view as? ActorView
                    if (view != null) {
                        if (!view.isVisible)
                            view.isVisible = true
                        view.dir = modelDir.toDir()
                    }
                }
            } else {
                val view = model.view as? ActorView
                if (view != null) {
                    view.dir = modelDir.toDir()
                    if (!view.isVisible)
                        view.isVisible = true
                }
            }
        }
        // Runs even when fixDir or a shared coordinate skipped the view update, so the command
        // still completes.
        onCommandDone()
    }

    override fun undo(): Boolean {
        if(model.coord!=target?.coord) {
            model.modelDir=modelDirBefore
            model.view?.match()
        }
        return false
    }

    override fun reset()
    {
    }
}
