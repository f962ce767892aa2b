/*
 * Turns a unit toward its attacker, triggers its guard reaction and plays a shield animation.
 * applyModelChange saves the old facing before turning. onGuard runs when stat info is given;
 * without stat info, it runs only for a ShieldSynergy unit outside derived targeting. Undo
 * restores the saved facing and rematches the view. applyMotion skips everything when the unit
 * ignores state; otherwise it may play a sound and finishes shortly after the shield action
 * starts.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.along
import ktx.actors.plusAssign
import ktx.actors.then

class CGuard(model: UnitModel,
             caster: Model?,
             val playSound: Boolean = true,
             var info: StatChangeInfo?) : Command() {
    override val hasMotion: Boolean
        get() = true
    override var name = "Guard"

    lateinit var model: UnitModel
    var attacker: Model? = caster

    /**
     * Both facing fields are assigned only when an attacker exists.
     */
    lateinit var modelDirAfter: ModelDir
    lateinit var modelDirBefore: ModelDir

    init {
        this.model = model
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // Without an attacker the facing fields stay unset, and undo leaves the facing as it is.
        val attacker1 = attacker ?: return

        modelDirAfter = model.dirTo(attacker1)
        modelDirBefore = model.modelDir
        // The model is added to the changed set only when the facing actually differs.
        if (model.modelDir != modelDirAfter) {

            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "Model dir ${model.modelDir} to $modelDirAfter (${model.modelDir.toDir()} to ${modelDirAfter.toDir()})")

            model.modelDir = modelDirAfter
            cm.modelsChanged.add(model)
        }
        // Without stat info, only a shield synergy on a non-derived target triggers the guard
        if (info == null) {
            if (!model.hasPerk("ShieldSynergy"))
                return

            val targetData = cm.currentTargetData
            if (targetData != null && targetData.derived)
                return
        }
        // Runs with the attacker and the possibly null info once the checks above pass.
        model.onGuard(attacker1, info)

    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        val view = model.view as UnitView
        // When ignoreState is true, neither sound nor animation plays.
        if (model.ignoreState()) {
            this@CGuard.onCommandDone()
            return
        }
        if (playSound)
            SoundManager.playSound("guard.wav")
        // along runs the shield action and the delay together, so completion is signalled 0.1
        // after the start, whatever the shield action's length.
        view += view.shieldGuardAction().along(Actions.delay(0.1f).then(ExtActions.execute {
            this@CGuard.onCommandDone()
        }))
    }

    override fun undo(): Boolean {
        // Without an attacker the field was never assigned, so the current facing is kept.
        if (::modelDirBefore.isInitialized)
            model.modelDir = modelDirBefore
        model.view?.match()
        return true
    }

    override fun reset() {
    }


}
