/*
 * Turns a unit to face whoever it dodged, then plays a swoosh sound and a sideways dodge
 * animation. applyModelChange records the old facing and sets the new one, and must run before
 * undo, because modelDirBefore is lateinit and only assigned there. applyMotion finishes the
 * command right after queuing the animation.
 */
package com.jalnetor.game.command

import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EUnitRelativeDirection
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign

class CDodge(model: UnitModel, caster: Model?, var info: StatChangeInfo?) : Command() {
    var model: UnitModel = model
    lateinit var modelDirBefore: ModelDir
    lateinit var modelDir: ModelDir
    override var name: String = "Dodge"
    override val hasMotion: Boolean = true

    var caster: Model? = caster

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // With a caster the unit faces it; with none, modelDir equals the current facing, so the
        // change check below is false and nothing is marked changed.
        modelDir = if (caster != null) model.dirTo(caster!!) else model.modelDir
        // Read before the facing is overwritten on the next lines; undo restores this value.
        modelDirBefore = model.modelDir

        // Only a real change of facing adds the model to modelsChanged.
        if (model.modelDir != modelDir) {
            model.modelDir = modelDir
            cm.modelsChanged.add(model)
        }
        model.onDodge(caster, info)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // With no view, the command still calls onCommandDone so the command sequence can
        // continue.
        if (model.view != null) {
            SoundManager.playSound("swoosh.wav")
            super.applyMotion(cm)
            val view = model.view as? UnitView
            if (view != null) {
                // onCommandDone is called just after this action is added, so completion does not
                // wait for the animation.
                view += view.dodge(EUnitRelativeDirection.Left, 0.08f)
            }
            onCommandDone()
        } else {
            onCommandDone()
        }
    }

    /**
     * Only the facing is restored and the view re-synced; this method does not touch what onDodge
     * did.
     */
    override fun undo(): Boolean {
        model.modelDir = modelDirBefore
        model.view?.match()
        return true
    }

    override fun reset() {
    }

}
