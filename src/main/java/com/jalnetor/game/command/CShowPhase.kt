/*
 * Shows a banner label with a phase text on the UI stage and animates it according to the
 * turnMessageSpeed setting. Alongside the banner, the view controller's shared floatFadeOutAction
 * runs, then switches off casting-magic mode and bloom and plays the turn sound. The banner's own
 * timeline ends with floatFadeInAction, removes the table and calls onCommandDone, so the command
 * finishes only when that timeline completes. endMotion cancels the whole thing and puts the
 * shared view state back.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import ktx.actors.along
import ktx.actors.then

class CShowPhase : Command(){
    override var name = "CShowPhase"
    override var hasMotion: Boolean = true

    var text: String = ""
    /**
     * Optional tint for the label; null means the label is drawn white.
     */
    @Transient
    var color: Color? = null

    @Transient
    var label = Label("", Global.assets.uiSkin, "title_big", Color.WHITE)
    @Transient
    var labelTable = Table().apply{
        add(label).expand()
        setSize(450f, 65f)
        background = Global.assets.getPhaseFrameBackground()
    }

    override fun reset(){

    }
    override fun applyMotion(cm: CommandManager) {
        label.setText(text)
        // addActor returns early if the table already belongs to this stage, so detaching first
        // makes it the newest child and drawn on top of the other UI actors.
        labelTable.remove()
        Global.ui_stage.addActor(labelTable)
        // These actions are shared through Global.vc and keep their finished state from earlier
        // use; without a reset they would complete at once when reused.
        Global.vc.floatFadeOutAction.reset()
        Global.vc.floatFadeInAction.reset()

        if(color != null){
            label.setColor(color)
        }
        else{
            label.setColor(Color.WHITE)
        }

        // If Settings.setting is null, neither comparison matches and the medium branch runs.
        if (Settings.setting?.turnMessageSpeed == 3) {
            // super fast
            labelTable.setPosition(
                ViewController.UI_WIDTH / 2 - labelTable.width / 2,
                ViewController.centerUIY() - labelTable.height / 2
            )
            // Appear in place and fade out
            emblemAction = Global.vc.floatFadeOutAction.then(
                      ExtActions.execute {
                          LightingManager.castingMagicMode = false
                          Global.vc.setBloom(false)
                          SoundManager.playSound("turn_init.wav")
                        }
                ).along(Actions.fadeIn(0.1f).then(
                    Actions.delay(0.2f)).then(
                        Actions.fadeOut(0.1f)).then(
                            Global.vc.floatFadeInAction).then(
                            ExtActions.execute {
                                labelTable.remove()
                                this.onCommandDone()
                            }
                        ))
        }
        else if (Settings.setting?.turnMessageSpeed == 1) {
            // slow
            labelTable.setPosition(
                -labelTable.width - 2F,
                ViewController.centerUIY() - labelTable.height / 2
            )
            // Fly across and disappear
            emblemAction = Global.vc.floatFadeOutAction.then(
                ExtActions.execute {
                    LightingManager.castingMagicMode = false
                    Global.vc.setBloom(false)
                    SoundManager.playSound("turn_init.wav")
                }
            ).along(Actions.fadeIn(0.57f).along(
                Actions.moveTo(
                    ViewController.UI_WIDTH / 2 - labelTable.width / 2,
                    ViewController.centerUIY() - labelTable.height / 2,
                    0.75f,
                    Interpolation.exp5Out
                )).then(
                Actions.delay(1.2f)).then(
                Actions.fadeOut(0.75f).along(
                    Actions.moveTo(
                        ViewController.UI_WIDTH.toFloat(),
                        ViewController.centerUIY() - labelTable.height / 2,
                        0.75f,
                        Interpolation.exp5In
                    ))).then(
                        Global.vc.floatFadeInAction).then(
                            ExtActions.execute{
                               labelTable.remove()
                               this.onCommandDone()
                            }
                        ))
        }
        else{
            // medium
            labelTable.setPosition(
                -labelTable.width - 2F,
                ViewController.centerUIY() - labelTable.height / 2
            )
            // Fly across and disappear!
            emblemAction = Global.vc.floatFadeOutAction.then(
                ExtActions.execute {
                    LightingManager.castingMagicMode = false
                    Global.vc.setBloom(false)
                    SoundManager.playSound("turn_init.wav")
                }
            ).along(Actions.fadeIn(0.3f).along(
                Actions.moveTo(
                    ViewController.UI_WIDTH / 2 - labelTable.width / 2,
                    ViewController.centerUIY() - labelTable.height / 2,
                    0.3f,
                    Interpolation.exp5Out
                )).then(
                Actions.delay(0.6f)).then(
                Actions.fadeOut(0.3f).along(
                    Actions.moveTo(
                        ViewController.UI_WIDTH.toFloat(),
                        ViewController.centerUIY() - labelTable.height / 2,
                        0.3f,
                        Interpolation.exp5In
                    ))).then(
                Global.vc.floatFadeInAction).then(
                ExtActions.execute{
                    labelTable.remove()
                    this.onCommandDone()
                }
            ))
        }

        // The whole composite advances only through labelTable's act calls, so removing or
        // clearing the table stops every step, including the shared view actions.
        labelTable.addAction(emblemAction)

    }

    /**
     * Replaced on each applyMotion call; it holds the most recently built sequence.
     */
    @Transient
    var emblemAction: Action? = null

    /**
     * Clears the banner before it reaches its own cleanup and resets the shared fades and
     * brightness, so the view does not stay faded if floatFadeInAction never ran.
     */
    override fun endMotion() {
        super.endMotion()
        labelTable.clearActions()
        labelTable.remove()
        Global.vc.floatFadeOutAction.reset()
        Global.vc.floatFadeInAction.reset()
        Global.vc.resetBrightness()
    }

}
