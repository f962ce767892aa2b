/*
 * Plays a line effect with a LongLineActor between the tops of the floors under from and to, then
 * finishes the command after the effect's duration. Setup mirrors the sprite line command: fields
 * are set first, then applyMotion builds a fresh VFXModel and actor, computes both ends and
 * schedules onCommandDone on the current room view. Unlike that command, the actor creates child
 * actors that are added to the room view one by one. Both ends must also resolve.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.view.LongLineActor
import ktx.actors.then
import ktx.math.minus
import kotlin.math.abs

class CLongLineEffect() : Command() {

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
    lateinit var offset : Vector3

    var offsetF = 0f

    fun setLight(lightSize: Float, color: String){
        this.lightSize = lightSize
        lightColor = color
    }

    /**
     * Stores floor() of each model with no fallback, so if either has no floor, the command later
     * ends without drawing.
     */
    constructor(vuName: String, from: Model, to: Model, offset: Vector3) : this(){
        effect = VFXModel()
        effect.vuName = vuName
        this.vuName = vuName
        this.to = to.floor()
        this.from = from.floor()
        this.offset = offset
    }

    override var name: String = "Long Line effect"

    var durationRatio = 1f
    override val hasMotion = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // Both ends are required, and there is no random-start mode here.
        if (to == null || from == null){
            onCommandDone()
            return
        }

        val fromZ: Float
        val fromX: Float
        val fromY: Float
        var toZ: Float

        // models
        effect = VFXModel()
        effect.vuName = vuName ?: ""

        val actor: LongLineActor = LongLineActor(Global.assets.getVU(vuName)!!, effect)

        var toX = ViewController.toX(to!!.xx, to!!.yy)
        var toY = ViewController.toY(to!!.xx, to!!.yy)
        toZ = ViewController.toZ(to!!.topHeight.h + 0.5f) + offset.z

        // toPoint is built before the vertical branch lifts toZ, so dZ does not enter the
        // direction or the light length. Example: in vertical mode fromPos sits 16 below toPoint,
        // so direction is (0, 1) and the light length is 16.
        var toPoint = Vector2(toX , toY)
        toPoint.add(0f, toZ)

        if (vertical){
            fromX = toX
            fromY = toY - 16
            fromZ = toZ
            // the end point is lifted by dZ
            toZ += dZ
        }else{
            fromX = ViewController.toX(from!!.xx, from!!.yy)
            fromY = ViewController.toY(from!!.xx, from!!.yy)
            fromZ = ViewController.toZ(from!!.topHeight.h + 0.5f) + offset.z + dZ
        }

        fromPos = Vector2(fromX, fromY)
        fromPos.add(0f, fromZ)

        if (headVUName != null)
            actor.headVU = Global.assets.viewUnitsMap[headVUName!!]

        val direction = toPoint - fromPos
        direction.nor()

        var startX = fromX
        var startY = fromY

        // Same start shift as the sprite line: offset x and y are overwritten in place with
        // offsetF times the unit direction.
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

        // Children are created after the end position is set and before the loop below adds each
        // of them to the room view alongside the parent.
        actor.createChildren()

        if (lightColor != null) {
            effect.setLightInfo(LightingManager.MyLight.ELightType.Line,  lightSize, (toPoint - fromPos).len(), lightColor!!)
        }
        effect.view = actor
        actor.createLight(direction.angleDeg())

        Global.mc.currentRoom?.view?.addActor(actor)

        actor.children.forEach {
            Global.mc.currentRoom?.view?.addActor(it)
        }

        actor.ffModifier = 1f
        actor.start()
        actor.positionChanged()

        // animation
        duration?.let {
            effect.duration = it
            cm.modelsChanged.add(effect)
        }

        // The delay is effect.duration times durationRatio, run on the room view. For example, 0.8
        // with ratio 0.5 ends the command after 0.4 seconds.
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
