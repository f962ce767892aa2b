/*
 * Plays one animation on a unit's view as a motion command and finishes the command after the
 * animation's length, scaled by delayRatio. applyMotion runs the animation in parallel with a
 * timer that calls back at the end. endMotion stops any running actions and snaps the view back to
 * the model. model and anim are lateinit, so they must be set before applyMotion runs.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.along
import ktx.actors.plusAssign
import ktx.actors.then

class CPlayAnim(): Command(){
    lateinit var model: UnitModel
    override var name = "ANIM";
    lateinit var anim: EAnim
    lateinit var animBefore: EAnim;
    var restore = true
    override val hasMotion = true;
    var delayRatio = 0f
    /**
     * The defaults here (restore false, delayRatio 1f) apply only through this constructor; the
     * no-arg constructor keeps restore true and delayRatio 0f.
     */
    constructor(model:UnitModel, anim: EAnim, restore: Boolean = false, delayRatio: Float = 1f):this(){
        this.model =model
        this.anim= anim
        this.restore= restore
        this.delayRatio = delayRatio
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun endMotion() {
        super.endMotion()
        (model.view as? UnitView)?.apply {
            // Clearing actions also drops the pending callback scheduled in applyMotion.
            clearActions()
            match()
        }
    }

    override fun applyMotion(cm: CommandManager){
        super.applyMotion(cm)

        val unitView = model.view as? UnitView
        // For example, an animation of 0.8s with delayRatio 0.5 gives a 0.4s wait; when there is
        // no UnitView the duration is 0.
        var duration = (unitView?.getAnimDuration(anim)?:0f) * delayRatio

        // a near-zero duration finishes the command right away
        val immediate = duration < 0.0001
        if(immediate){
            onCommandDone()
        }

        if(unitView != null) {
            if(Gdx.app.logLevel >= Application.LOG_DEBUG)
                Gdx.app.debug("DEBUG", "Anim name:"+anim)
            // The "along" call runs the animation and the delay-then-callback sequence at the same
            // time, so finishing does not wait for the animation beyond the scaled duration.
            unitView += (unitView.playAnimAction(anim, restore, !immediate) along (Actions.delay(duration) then ExtActions.execute {
                cm.modelsAnimRunning.remove(model)
                // When immediate, onCommandDone was already called above, so this guard stops it
                // from being signalled twice.
                if(!immediate) onCommandDone()
            }))
        } else if(!immediate) {
            onCommandDone()
        }
    }

    override fun reset() {

    }
}
