/*
 * Plays a visual effect for a command. applyMotion builds a VFXModel and its VFXActor, then sets
 * color, direction, attachment, light, scale actions and sound, adds the actor to the current
 * room's view, and schedules onCommandDone. Callers set the fields through the constructor or
 * directly before applyMotion runs; vuName, from and offset must be assigned, and floor as well
 * when attachToFloor is true. When to is set, applyMotion first rewrites offset.x and offset.y,
 * and endMotion removes the actor again.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.UI.SkillIconViewUnit
import com.jalnetor.game.extendedAction.ExtActions.Companion.execute
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager.MyLight
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.VFXActor
import ktx.actors.then

class CShowEffect : Command {

    constructor()

    var effect: VFXModel? = null
    lateinit var from: Model
    var to: Model? = null
    lateinit var floor: FloorModel
    /**
     * applyMotion overwrites x and y when to is set, then hands this vector to the effect as
     * attachOffset.
     */
    lateinit var offset: Vector3
    var alpha: Float? = null
    var duration: Float? = null
    /**
     * Multiplies the effect duration to give the delay before the command reports done. The
     * no-argument constructor leaves it at 0, which makes a continuous effect finish at once.
     */
    var durationRatio = 0f
    override val hasMotion = true
    constructor(vuName: String, model: Model, perk: Perk?, offset: Vector3, durationRatio: Float = 1f, onFloor: Boolean = false) {
        this.vuName = vuName
        this.onFloor = onFloor
        this.offset = offset
        this.from = model
        this.durationRatio = durationRatio
        this.perk = perk
    }

    lateinit var vuName: String
    var onTop = false
    var onFloor = false

    var perk: Perk? = null

    var effectColor: Color? = null

    var lightType: MyLight.ELightType? = null
    var lightSize = 0f
    var lightColor: String? = null

    var castShadow = true

    var soundName: String? = null

    var dir: ModelDir? = null

    var afterShock = false

    var drawUpper = false

    /**
     * Distance the effect is pushed along the direction from the floor under from to the floor
     * under to; it is used only when to is set.
     */
    var offsetF = 0f

    var rotation: Float? = null
    var isActivationEffect = false
    var setDir = false

    /**
     * VersionFieldSerializer reads this and the following annotated fields only from data written
     * at this version or later. Older data keeps the default false.
     */
    @VersionFieldSerializer.Since(260301)
    var rotate = false

    @VersionFieldSerializer.Since(260301)
    var scaleUpStart = false

    @VersionFieldSerializer.Since(260301)
    var scaleDownEnd = false

    @VersionFieldSerializer.Since(260301)
    var scalePerDist = false

    @VersionFieldSerializer.Since(260301)
    var attachToFloor = false

    override var name = "Show effect"

    /**
     * A null lightType is later drawn as a point light.
     */
    fun setLight(lightSize: Float, color: String, lightType: MyLight.ELightType? = null){
        this.lightType = lightType
        this.lightSize = lightSize
        this.lightColor = color
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun reset() {

    }

    override fun endMotion() {
        super.endMotion()
        (effect?.view as? VFXActor)?.remove()
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", "Showing $vuName effect")

        to?.let {
            // If to has no floor, the command completes without creating any effect.
            val model = it.floor() ?: run{
                onCommandDone()
                return
            }

            val endX = ViewController.toX(model.xx, model.yy)
            val endY = ViewController.toY(model.xx, model.yy)
            var endZ = ViewController.toZ(0.5f + model.topHeight.h)
            endZ += offset.z

            val sourceModel = from.floor() ?: model
            val startX = ViewController.toX(sourceModel.xx, sourceModel.yy)
            val startY = ViewController.toY(sourceModel.xx, sourceModel.yy)
            var startZ = ViewController.toZ(0.5f + sourceModel.topHeight.h)
            startZ += offset.z

            // Screen Y and height are folded into one axis. Example: a start at (0,0,0) and an end
            // at (3,0,4) give (3,4), normalized to (0.6,0.8). With offsetF 10, that makes offset.x
            // 6 and offset.y 8.
            val dirVector = Vector2(endX - startX, endY - startY + endZ - startZ).nor()

            offset.x = dirVector.x * offsetF
            offset.y = dirVector.y * offsetF
        }

        effect = VFXModel()
        effect?.run {
            // Both set gives the effect color with the given alpha, for example red with 0.5
            // becoming (1,0,0,0.5). Alpha alone tints white.
            if (effectColor != null && alpha != null) {
                color = Color(effectColor!!.r, effectColor!!.g, effectColor!!.b, alpha!!)

            } else if (effectColor != null){
                color = Color(effectColor)
            } else if (alpha != null){
                color = Color(1f, 1f,1f, alpha!!)
            }

            if (dir != null)
                modelDir = dir!!
            else
                modelDir = from.modelDir
            this.vuName = this@CShowEffect.vuName
            modelToAttach = if (this@CShowEffect.attachToFloor) floor.floor() else from
            attachOffset = offset
            // Names missing from the view-unit map fall back to a SkillIconViewUnit built from the
            // same name.
            val vu = Global.assets.viewUnitsMap[this@CShowEffect.vuName]
                ?: SkillIconViewUnit(this@CShowEffect.vuName)
            view = VFXActor(vu, this)
            (view as? VFXActor)?.run {
                this.rotate = this@CShowEffect.rotate
                this.drawUpper = this@CShowEffect.drawUpper
                if (setDir)
                    dir = modelDir.toDir()

                // onFloor sets compareIndex to 1, but onTop is checked afterwards, so it wins with
                // -1 when both are true.
                if (this@CShowEffect.onFloor) {
                    model.modelHeight = Height.zero()
                    viewHeight = 0f
                    compareIndex = 1
                }
                if (this@CShowEffect.onTop) {
                    compareIndex = -1
                }
                this@CShowEffect.rotation?.let { this.rotation = it }
            }

            view?.match()// after onFloor
            val actor = view as VFXActor

            // Effects tied to a perk start unlit and are recorded in the perk's effect list. When
            // isActivationEffect is true, the effect also becomes the perk's activation effect.
            perk?.let { perk ->
                lit = false
                perk.effectModels?.add(this)
                if (this@CShowEffect.isActivationEffect)
                    perk.activationEffect = this
            }

            soundName?.let { actor.addAction(execute { SoundManager.playSoundRandomPitch(it) }) }

            // The command's duration replaces the effect's own before showDuration is taken.
            // Example: a duration of 2 and a ratio of 0.5 give a 1-second wait.
            this@CShowEffect.duration?.let { duration = it }

            val showDuration = duration * durationRatio

            actor.attach()

            this@CShowEffect.lightColor?.let { lightColor ->
                // no light type set falls back to a point light
                when (lightType) {
                    MyLight.ELightType.Line -> {
                        // A line light is as tall as the view unit, or three times that when
                        // drawUpper is set.
                        val height = vu.sizeY * if (drawUpper) 3 else 1

                        setLightInfo(MyLight.ELightType.Line, lightSize, height, lightColor)
                        actor.createLight(90f, castShadow)
                    }
                    MyLight.ELightType.Ground -> {
                        setLightInfo(MyLight.ELightType.Ground, lightSize, lightSize, lightColor)
                        actor.createLight(0f, castShadow)
                    }
                    MyLight.ELightType.Point, null -> {
                        setLightInfo(MyLight.ELightType.Point, lightSize, lightSize, lightColor)
                        actor.createLight(0f, castShadow)
                    }
                }
            }

            if (this@CShowEffect.scalePerDist){
                // The scale grows by 0.3 per tile of distance from the caster. A distance of 1
                // gives 0.7, 2 gives 1.0 and 3 gives 1.3, and with no caster, r is 0 and the scale
                // is 0.4.
                val r = cm.currentTargetData?.caster?.dist1(from) ?: 0
                val s = 0.7f + 0.3f * (r - 1)
                actor.scaleX = s
                actor.scaleY = s
            }

            // The scale starts at 0 and grows to 1 over the first third of the duration, so this
            // replaces any per-distance scale.
            if (this@CShowEffect.scaleUpStart){
                actor.scaleX = 0f
                actor.scaleY = 0f
                actor.addAction(Actions.scaleTo(1f, 1f, duration / 3f))
            }

            // The scale holds for two thirds of the duration and then shrinks to 0 over the last
            // third. For a duration of 3, that is a 2-second wait and a 1-second shrink.
            if (this@CShowEffect.scaleDownEnd){
                val delay = Actions.delay(duration * 2f / 3f)
                val scaleToAction = Actions.scaleTo(0f, 0f, duration / 3f)
                val seq = delay then scaleToAction
                actor.addAction(seq)
            }

            actor.start()
            actor.positionChanged()
            Global.mc.currentRoom?.view?.addActor(actor)

            // The completion is scheduled on the room view, not on the actor. In the
            // non-continuous case, the actor is left in place and only the optional shockwave
            // fires at its position.
            if (!continuous) {
                Global.mc.currentRoom?.view?.run {
                    val delay = Actions.delay(showDuration)
                    val doneAction = execute {
                        if (afterShock) {
                            Global.vc.setShockWave(actor.x, actor.y)
                        }
                        onCommandDone()
                    }
                    addAction(delay then doneAction)
                }
            } else {
                // A continuous effect is removed when the wait ends only if its own duration has
                // run out. With a ratio of 0 or less, the command completes at once and the actor
                // keeps playing.
                if (durationRatio > 0) {
                    Global.mc.currentRoom?.view?.run {
                        val delay = Actions.delay(showDuration)
                        val doneAction = execute {
                            if (actor.duration <= 0)
                                actor.remove()
                            onCommandDone()
                        }
                        addAction(delay then doneAction)
                    }
                } else {
                    onCommandDone()
                }
            }
        }
    }
}
