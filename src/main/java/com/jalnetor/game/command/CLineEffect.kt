/*
 * Plays a one-shot line effect, drawn by a SpriteLineActor from a start point to the top of the
 * `to` model, then marks the command done once the effect's duration has passed. The caller sets
 * the fields first. applyMotion then builds a fresh VFXModel and actor, and picks the start point
 * in one of three ways. It places the actor in the current room view and schedules onCommandDone
 * on that view.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.SpriteLineActor
import ktx.actors.then
import ktx.math.minus
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class CLineEffect() : Command() {

    /**
     * Replaced by a new VFXModel on every applyMotion call, so settings put on the constructor's
     * instance are not carried over.
     */
    lateinit var effect: VFXModel

    var to: Model? = null
    var from: Model? = null
    var vuName: String? = null
    var duration: Float? = null
    var dZ = 0f

    lateinit var fromPos: Vector2
    var lightSize = 0f
    var lightColor: String? = null
    var linearLight = false
    var vertical = false
    var headVUName : String? = null
    /**
     * Read in applyMotion, where offset.z raises both ends, so it must be assigned before then.
     * When offsetF is used, its x and y are overwritten in place, which also changes the vector
     * passed to the constructor.
     */
    lateinit var offset : Vector3

    /**
     * When set, takes precedence over vertical and from, and starts the line near the current
     * target's temp0 view.
     */
    var fromTemp = false

    var offsetF = 0f

    fun setLight(lightSize: Float, color: String){
        this.lightSize = lightSize
        lightColor = color
    }

    constructor(vuName: String, from: Model?, to: Model, offset: Vector3) : this(){
        effect = VFXModel()
        effect.vuName = vuName
        this.vuName = vuName
        // `to` and `from` fall back to the model itself when it has no floor.
        this.to = to.floor() ?: to
        this.from = from?.floor() ?: from
        this.offset = offset
    }

    override var name: String = "Long line effect"

    var durationRatio = 1f
    override val hasMotion = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        if (to == null){
            onCommandDone()
            return
        }

        var fromZ: Float
        var fromX: Float
        var fromY: Float
        var toZ: Float

        effect = VFXModel()
        effect.vuName = vuName ?: "empty"

        val actor: SpriteLineActor = SpriteLineActor(Global.assets.getVU(vuName)!!, effect)

        fromZ = 0f
        fromX = 0f
        fromY = 0f
        val toX = ViewController.toX(to!!.xx, to!!.yy)
        val toY = ViewController.toY(to!!.xx, to!!.yy)
        toZ = ViewController.toZ(to!!.topHeight.h + 0.5f) + offset.z

        if (fromTemp) {
            // start from a random point around the view of the current target's temp0
            val td = Global.cm.currentTargetData
            val view = td?.temp0?.view as? ActorView
            // Without an ActorView there is no start point, so the command ends at once with
            // nothing drawn.
            if (view == null) {
                onCommandDone()
                return
            }
            // The start lies up to 30 units from the view in a random direction. sin drives x and
            // cos drives y, so angle 0 points along +y.
            val luckyDistance = Randomizer.static.nextFloatFromTo(0f, 30f)
            val randomAngle = Randomizer.static.nextFloatFromTo(0f, 2*PI.toFloat())
            fromX = view.x + sin(randomAngle)*luckyDistance
            fromY = view.logicalY + cos(randomAngle)*luckyDistance
            fromZ = view.logicalZ
        } else if (vertical) {
            fromX = toX
            fromY = toY - 16
            fromZ = toZ
            // the end point is lifted by dZ
            toZ += dZ
        } else {
            // If from is null, the start stays at (0, 0, 0).
            from?.let {
                fromX = ViewController.toX(it.xx, it.yy)
                fromY = ViewController.toY(it.xx, it.yy)
                fromZ = ViewController.toZ(it.topHeight.h + 0.5f) + offset.z + dZ
            }
        }

        fromPos = Vector2(fromX, fromY)
        val toPoint = Vector2(toX , toY)

        // Z is folded into screen y for both points, so direction and light length are measured in
        // the projected plane. For example, a start at (0, 0, z 10) and an end at (30, 0, z 50)
        // become (0, 10) and (30, 50), giving length 50.
        toPoint.add(0f, toZ)
        fromPos.add(0f, fromZ)

        headVUName?.let {
            actor.headVU = Global.assets.viewUnitsMap?.getOrNull(it)
        }

        val direction = toPoint - fromPos
        direction.nor()

        var startX = fromX
        var startY = fromY

        // Example: offsetF 10 with direction (0.6, 0.8) moves the start by (6, 8), while the end
        // point stays fixed.
        if (abs(offsetF) > 0.01){
            offset.x = offsetF * direction.x
            offset.y = offsetF * direction.y
            startX += offset.x
            startY += offset.y
        }

        actor.x = startX
        actor.logicalY = startY
        actor.logicalZ = fromZ
        actor.setEndPosition(Vector3(toX, toY, toZ))

        lightColor?.let {
            effect.setLightInfo(LightingManager.MyLight.ELightType.Line,  lightSize, (toPoint - fromPos).len(), it)
        }
        effect.view = actor
        actor.createLight(direction.angleDeg())

        Global.mc.currentRoom?.view?.addActor(actor)
        actor.start()
        actor.positionChanged()

        // animation
        duration?.let {
            effect.duration = it
            cm.modelsChanged.add(effect)
        }

        // The delay is effect.duration times durationRatio, so 0.5 with ratio 2 ends the command
        // after 1 second. It is scheduled only when a current room view exists.
        effect.duration.let {
            val time = it * durationRatio
            Global.mc.currentRoom?.view?.let {
                it.addAction(Actions.delay(time).then(ExtActions.execute { onCommandDone() }))
            }
        }
    }

    override fun reset() {
    }
}
