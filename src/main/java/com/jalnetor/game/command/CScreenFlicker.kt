/*
 * Flickers the screen by fading out and back in on the current room's view; the command ends only
 * once the fade-in has finished.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.Action
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel

import ktx.actors.then

class CScreenFlicker : Command() {
    override var name = "ScreenFlicker"

    override val hasMotion = true

    var applied = false
    lateinit var model: UnitModel
    lateinit var modelDirBefore: ModelDir
    lateinit var modelDirAfter: ModelDir

    var caster: Model? = null

    var slow = false

    /**
     * Kept out of serialized state, as it holds a live scene2d action.
     */
    @Transient
    var action: Action? = null

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // Below half brightness the flicker is skipped and the command ends at once.
        if(Global.vc.brightnessValue < 0.5f){
            onCommandDone()
        }else{
            action = Global.vc.floatFadeOutAction
                .then(Global.vc.floatFadeInAction)
                .then(ExtActions.execute {
                    onCommandDone()
                })

            Global.mc.currentRoom
                ?.view
                ?.addAction(action)
        }
    }

    override fun reset() {
    }
}
