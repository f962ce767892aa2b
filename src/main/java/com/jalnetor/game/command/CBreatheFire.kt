/*
 * Animates a fire breath from one model's floor tile toward another's. It uses a row of VFX actors
 * that spread along the screen-space direction, hold, then pull back to the start. The secondary
 * constructor creates the effect models and sets the offset, and optional light, tint, sound,
 * offsetF and wDir settings are assigned before applyMotion runs. Completion is reported from the
 * final step of effect 0, and endMotion removes any actors still present.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.view.VFXActor
import ktx.actors.then
import ktx.math.minus
import ktx.math.plus
import ktx.math.times
import java.util.ArrayList

class CBreatheFire() : Command(){
    override var name = "CBreath"
    var to: Model? = null
    var from: Model? = null
    var fromPos: Vector2? = null
    var vuName: String? = null
    var effects: ArrayList<VFXModel> = ArrayList()
    var effectColor: Color? = null
    var lightSize: Float = 0f
    var lightColor: String? = null
    var duration: Float = 0.8f
    var tint: Color? = null
    var wDir: Boolean = true
    var spriteLength: Float = 5f
    override val hasMotion: Boolean = true
    /**
     * Its z is added to both endpoint heights; x and y are overwritten in applyMotion when offsetF
     * is positive.
     */
    lateinit var offset: Vector3


    constructor(vuName: String, from: Model, to: Model, offset: Vector3):this() {
        // Two effect models per unit of from.dist1(to), so a result of 3 gives six segments; a
        // result of 0 leaves the list empty and applyMotion finishes at once.
        for (i in 0 until from.dist1(to)*2) {
            effects.add(VFXModel().apply { this.vuName = vuName })
        }
        this.vuName = vuName
        this.to = to
        this.from = from
        this.offset = offset


    }

    fun setLight(lightSize: Float, color: String) {
        this.lightSize = lightSize
        this.lightColor = color
    }

    override fun reset() {
        super.reset()
        vuName = null
        effectColor = null
        lightSize = 0f
        lightColor = null
        duration = 0.8f
        soundName = null
        tint = null
        wDir = true
        spriteLength = 5f
        directionMoveAmount = 0f
        offsetF = 0f
    }
    var soundName: String? = null
    var directionMoveAmount = 0f
    var offsetF = 0f

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun endMotion() {
        super.endMotion()
        effects.forEach{
            (it.view as? VFXActor)?.remove()
        }
    }
    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        soundName?.let{ SoundManager.playSound(it)}
        val ff = from?.floor()
        val ft = to?.floor()
        // Without both floor tiles there are no endpoints, so the command completes immediately
        // with no visuals.
        if (ff == null || ft == null) {
            onCommandDone()
            return
        }
        var fromX = ViewController.toX(ff.xx, ff.yy)
        var fromY = ViewController.toY(ff.xx, ff.yy)
        val fromZ = ViewController.toZ(ff.topHeight.h + 0.5f) + offset.z
        var fromPos = Vector2(fromX, fromY + fromZ)
        val toX = ViewController.toX(ft.xx, ft.yy)
        val toY = ViewController.toY(ft.xx, ft.yy)
        val toZ = ViewController.toZ(ft.topHeight.h + 0.5f) + offset.z
        var toPos = Vector2(toX, toY + toZ)
        var difference = (toPos - fromPos).nor()
        // shift the start point along the breath direction
        if (offsetF > 0) {
            // Example: offsetF 10 with a direction of (0.6, 0.8) moves fromX by 6 and fromY by 8.
            offset.x = difference.x * offsetF
            offset.y = difference.y * offsetF

            fromX += offset.x
            fromY += offset.y
        }
        // fromPos was built before the shift, so this direction, used for the rotation, runs tile
        // to tile regardless of offsetF.
        var difference2 = (toPos - fromPos).nor()

        if (effects.isEmpty()) {
            onCommandDone()
            return
        }
        var effectModel = effects[0]
        tint?.let {
            effectModel.color = Color(it)
        }
        // Applied after the tint, so effectColor wins when both are set; only effect 0 gets the
        // color and the light.
        effectColor?.let {
            effectModel.color = Color(it)
        }
        var vu = Global.assets.getVU(vuName)
        for ((i,e) in effects.withIndex()) {
            var effect =VFXActor(vu!!, e)
            effect.x = fromX
            effect.logicalY = fromY - i
            effect.logicalZ = i + fromZ
            e.view = effect
        }
        lightColor?.let {
            effectModel.setLightInfo(LightingManager.MyLight.ELightType.Point,
                    lightSize, lightSize, it)
        }
        (effectModel.view as VFXActor).createLight()

        // This is the part of the sprite above its anchor, and subtracting it from the path length
        // keeps the last sprite from overshooting the target.
        spriteLength = vu!!.sizeY - vu.anchorY
        val from = Vector3(fromX, fromY, fromZ)
        val to = Vector3(toX, toY, toZ)
        var distance = (to - from).len() - spriteLength
        // Example: a path of 100 with spriteLength 20 and 8 effects gives 10 per effect, so effect
        // 3 moves 30 units along fireDirection.
        var distancePerEffect = distance/effects.size
        var fireDirection = (to-from).nor()

        effects.forEachIndexed { i, e ->
            var view = (e.view as VFXActor)
            var room = Global.mc.currentRoom
            room?.view?.addActor(view)
            var targetLoc = from + Vector3(fireDirection)*(i*distancePerEffect)
            // Effect i starts 0.02*i seconds late, reaches its target (5*i lower in y, higher in
            // z) in a quarter of duration, holds for 0.75*duration minus 0.1*i, then returns in
            // 0.25 seconds. With duration 0.8, effect 0 ends at 1.05 seconds and effect 1 at 0.97.
            view.addAction(
                    Actions.delay(0.02f * i *1f).then(
                            ExtActions.moveTo( targetLoc.x, targetLoc.y-i*5f,
                                    targetLoc.z+i*5f, duration*0.25f*1f)).then(
                            Actions.delay(duration*0.75f-i*0.1f*1f)).then(
                                    ExtActions.moveTo(from.x, from.y, from.z, 0.25f)).then(
                            ExtActions.execute {
                                // Effect 0 has the longest total timeline, so completion is
                                // reported when the last effect finishes.
                                if (i == 0) {
                                    onCommandDone()
                                }
                                (e.view as VFXActor).remove()
                            })
            )
            (e.view as VFXActor).rotation = if (wDir) {
                // angle() gives the direction in degrees, so each sprite points at the target when
                // wDir is true.
                difference2.angle()
            } else 0f
            (e.view as VFXActor).start()

            (e.view as VFXActor).model.continuous = true

        }




    }


}
