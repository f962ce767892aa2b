/*
 * Plays a visual effect sprite from a ViewUnit, one-shot or looping, with an optional light whose
 * intensity is pulsed by scene2d actions. The constructor copies duration and looping from the
 * ViewUnit into the VFXModel. createLight builds the light and its action, and start() queues that
 * action and marks the model started, so createLight must run before start for the light to
 * animate. Each act() removes finished one-shot effects, advances rotation or trail state and
 * moves the light onto the actor. draw() and drawTint() stack one to three sprite copies through
 * drawSubMethod, while the nested TemporalAction classes shape light radius or intensity along
 * sine curves.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.model.VFXModel
import java.util.LinkedList
import ktx.actors.then
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model

/**
 * The mode flags below are set by callers and read by act() and drawSubMethod; ghostRotation takes
 * priority over the trail modes, and within those rotAnchored takes priority over rotate in
 * drawing.
 */
open class VFXActor : ViewUnitActor {
    final override val model: VFXModel
    var rotAnchorX = 0.0f
    var rotAnchorY = 0.0f
    var rotAnchored =false
    var headVU: ViewUnit? = null
    var ghostEffect = false
    var ghostRotation = false
    var rotate = false
    var innerRot = 0f
    var outlined = false

    var fromRot= 0f
    var toRot = 0f
    /**
     * With interval 0.01, a starting rotElapsed of 0.175 puts the first ghost index at floor(17.5)
     * = 17, already late in a sweep of about 20 steps.
     */
    var rotElapsed = 0.175f
    var interval = 0.01f

    var drawUpper = false
        set(value) {
            field = value
            // drawn three tiles tall
            if (value) viewHeight = 20f
        }

    constructor(vu: ViewUnit) : this(vu, VFXModel())

    constructor(vu: ViewUnit, model: VFXModel) : super(vu, model) {
        this.model = model
        model.duration = vu.animationDuration
        stateTime = 0f
        model.continuous = vu?.continuous ?: false
        // Maps a preferred height to a view height: preferedHeight 1 gives (13 - 1) / 40 = 0.3; a
        // negative value keeps the inherited height.
        if (vu.preferedHeight >= 0) this.viewHeight = (13 * vu.preferedHeight - 1f) / 40
    }

    /**
     * Does nothing unless the model asks for a light wider or longer than 0.01; the light is only
     * stored and given an action here, and nothing animates until start() adds lightSizeAction.
     */
    open fun createLight(direction: Float = 0f, castShadow: Boolean = true) {
        vu?.let { vu ->
            if (model.lightSize > 0.01f || model.lightLength > 0.01f) {
                val light = LightingManager.MyLight()
                light.castShadow = castShadow
                light.type = model.lightType ?: LightingManager.MyLight.ELightType.Point
                light.distance = model.lightLength
                light.lightColor = model.lightColor ?: Color.WHITE
                light.rotation = direction
                light.x = x
                light.y = logicalY
                light.z = logicalZ
                light.radius = model.lightSize
                // Prefers the ViewUnit's animation length and falls back to the model's duration
                // when that is zero or negative.
                var duration = vu.animationDuration
                if (duration <= 0) duration = model.duration
                // A continuous effect only ramps intensity up to 0.5 over half the duration and
                // then holds it; a one-shot effect ramps up and then back down, so the pulse spans
                // the whole duration.
                if (model.continuous) {
                    lightSizeAction = IncreaseLightIntensityAction(light, 0.5f, duration * 0.5f)
                } else {
                    lightSizeAction = IncreaseLightIntensityAction(light, 0.5f, duration * 0.5f)
                        .then(DecreaseLightIntensityAction(light, 0.5f, duration * 0.5f))
                }
                this.light = light
            }
        }
    }

    open fun start() {
        // Fills in a missing duration so that act() has a positive limit to compare stateTime
        // against.
        if (model.duration <= 0) model.duration = vu?.animationDuration ?: 0f
        stateTime = 0f
        lightSizeAction?.let {
            addAction(it)
        }
        model.started = true
    }

    /**
     * Clearing started first stops drawSubMethod from drawing anything while a continuous effect's
     * light fades.
     */
    override fun remove(): Boolean {
        model.started = false
        val light = this.light
        if (model.continuous) {
            // continuous effects fade their light out before being removed
            if (light != null) {
                // The fade lasts 15% of the model duration, and only after it ends are the light
                // and the actor removed.
                addAction(
                DecreaseLightSizeAction(light, light.radius, model.duration * 0.15f).then(ExtActions.execute {
                    light.remove()
                    super.remove()
                }))
            } else {
                return super.remove()
            }
            // Returns false because the actor stays on stage until the queued fade action
            // finishes.
            return false
        } else {
            if (light != null) {
                light.remove()
            }
            return super.remove()
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
        if (model.started) {
            // A continuous effect is never removed here and leaves only through an explicit
            // remove().
            if (stateTime >= model.duration && !model.continuous) {
                remove()
            }

            // Only one state advances per frame, in the priority order ghostRotation, ghostEffect,
            // rotate; innerRot grows by 1000 degrees per second of frame time.
            if (ghostRotation) {
                rotElapsed+=Gdx.graphics.deltaTime
            } else {
                if(ghostEffect) {
                    storePos()
                } else {
                    if (rotate) {
                        innerRot += Gdx.graphics.deltaTime*1000
                    }
                }
            }

        }
        // The light tracks the actor on every frame, even before start() or during a fade-out.
        light?.let { light  ->
            light.x = x
            light.y = logicalY
            light.z = logicalZ
        }
    }

    var duration: Float = 0.2f
        get() = field
        set(value: Float) {
            // Setting duration recomputes the sweep step count n and resets the ghost count p to
            // match.
            field = value
            n = (value / interval).toInt()
            p = n
        }

    /**
     * Number of interpolation steps in a rotation sweep: 0.2 / 0.01 gives about 20, truncated by
     * toInt.
     */
    var n: Int = (duration / interval).toInt()

    var p: Int = n

    /**
     * Each entry holds x, y, rotation and stateTime, oldest first, and drawSubMethod replays the
     * entries as fading copies.
     */
    public var posBefores: LinkedList<FloatArray> = LinkedList()

    var storeTime = 0f

    var light: LightingManager.MyLight? = null
    var lightSizeAction: Action? = null

    // keeps the last few positions for the trailing ghost images
    fun storePos() {
        // Samples at most once per 5 ms of frame time; the modulo keeps only the leftover, so a
        // long frame still adds a single sample.
        storeTime = storeTime + Gdx.graphics.deltaTime
        if (storeTime > 0.005f) {
            storeTime = storeTime % 0.005f
            posBefores.add(floatArrayOf(x, y, rotation, stateTime))
            // Caps the trail at six entries by dropping the oldest.
            if (posBefores.size > 6) {
                posBefores.removeFirst()
            }
        }
    }

    /**
     * Draws the current frame in the fixed DL direction at the given spot, with no trail, rotation
     * or tint.
     */
    fun draw(batch: Batch, x: Float, y: Float) {
        if (model.started) {
            vu?.draw(batch, stateTime, Dir.DL, 0, x, y, 0f, null, null)
        }
    }

    var linear=false
    open fun drawTint(batch: Batch, color: Color) {
        val vu = this.vu ?: return

        // Everything drawn until the shader is reset below is tinted with the given color.
        ShaderLoader.setTintShader(batch, 1024f, 1024f, color)

        // With drawUpper the sprite is repeated two and then one vu.sizeY above the base, topmost
        // first, covering the three tiles that the 20 view height implies.
        val tall = drawUpper
        if (tall) {
            drawSubMethod(batch, x, y + 2 * vu.sizeY)
            drawSubMethod(batch, x, y + 1 * vu.sizeY)
        }
        drawSubMethod(batch, x, y)
        batch.shader = null
        batch.setColor(Color.WHITE)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val vu = this.vu ?: return
        // GL_ONE_MINUS_DST_COLOR with GL_ONE gives a screen-style brightening blend; the usual
        // alpha blend is restored after drawing.
        if (vu.additive) {
            batch.setBlendFunction(GL20.GL_ONE_MINUS_DST_COLOR, GL20.GL_ONE)
        }

        val tall = drawUpper
        if (tall) {
            drawSubMethod(batch, x, y + 2 * vu.sizeY)
            drawSubMethod(batch, x, y + 1 * vu.sizeY)
        }

        drawSubMethod(batch, x, y)
        if (vu.additive) {
            batch.setBlendFunction(
                GL20.GL_SRC_ALPHA,
                GL20.GL_ONE_MINUS_SRC_ALPHA
            )
        }
        batch.setColor(Color.WHITE)
    }

    /**
     * Identity matrix except that Y is scaled by 0.5, used to squash the spinning sprite to half
     * height.
     */
    var scaleMat = Matrix4(floatArrayOf(1f,0f,0f,0f,0f,0.5f,0f,0f,0f,0f,1f,0f,0f,0f,0f,1f))

    fun drawSubMethod(batch: Batch, x: Float, y: Float) {
        val vu = this.vu
        if (vu != null && model.started) {
            if (ghostRotation) {
                // The index before marks the newest step of the sweep; the loop then draws up to p
                // + 1 earlier steps behind it.
                val decimal = rotElapsed / interval
                val before = Math.floor(decimal.toDouble()).toInt()

                batch.setColor(model.color)
                for (seq in p downTo 0) {
                    var i = before - seq
                    // Brightness rises from 0.2 for the oldest ghost (seq = p) to 1.2 for the
                    // newest (seq = 0).
                    var mulColor = Color(model.color).mul((0.2f + (p-seq).toFloat() / p))
                    ShaderLoader.setTintShader(batch, 0f, 0f, mulColor)
                    // The tint shader is already set before out-of-range indices are skipped, so
                    // the next drawn ghost uses the current color.
                    if(i<0||i>n) continue
                    // Linear interpolation from fromRot to toRot: with n = 20 and i = 10, the
                    // angle lies halfway between them.
                    var angle = fromRot+(toRot-fromRot)*i/n
                    vu.draw(batch, masterView?.stateTime?:stateTime, dir, 0, x, y, scaleX, scaleY, angle - vu.rotBase, rotAnchorX, rotAnchorY)
                }
                batch.setShader(null)
                // The untinted final copy always sits at toRot, so the sweep ends on the target
                // angle.
                vu.draw(batch, masterView?.stateTime?:stateTime, dir, 0, x, y, scaleX, scaleY, toRot - vu.rotBase,rotAnchorX,rotAnchorY)
                batch.setColor(Color.WHITE)
            } else {
                if (rotAnchored) {
                    // Trail fade: with six samples sizeD is 1.2, so the oldest copy (i = 0) gets
                    // 0.6/1.2 = 0.5 and the newest gets 1.1/1.2, about 0.92.
                    val sizeD: Float = posBefores.size*0.1f + 0.6f
                    for (i in 0 until posBefores.size) {
                        val posBefore: FloatArray = posBefores.get(i)
                        val color = Color(model.color)
                        color.mul((i*0.1f + 0.6f) / sizeD)
                        batch.setColor(color)

                        // Each trail copy replays its stored stateTime, so the copy shows the
                        // animation frame from when that position was sampled.
                        vu.draw(
                            batch,
                            posBefore.get(3),
                            dir,
                            0,
                            posBefore.get(0),
                            posBefore.get(1),
                            scaleX,
                            scaleY,
                            posBefore.get(2) - vu.rotBase,
                            rotAnchorX, rotAnchorY
                        )
                    }
                    batch.setColor(model.color)
                    vu.draw(batch, masterView?.stateTime?:stateTime, dir, 0, x, y, scaleX, scaleY, rotation - vu.rotBase,rotAnchorX,rotAnchorY)
                    batch.setColor(Color.WHITE)
                } else {
                    val sizeD: Float = posBefores.size*0.1f + 0.6f
                    for (i in 0 until posBefores.size) {
                        val posBefore: FloatArray = posBefores.get(i)
                        val color = Color(model.color)
                        color.mul((i*0.1f + 0.6f) / sizeD)
                        batch.setColor(color)

                        vu.draw(
                            batch,
                            posBefore.get(3),
                            dir,
                            0,
                            posBefore.get(0),
                            posBefore.get(1),
                            scaleX,
                            scaleY,
                            posBefore.get(2) - vu.rotBase
                        )
                    }
                    // Doubling y cancels the matrix's 0.5 Y scale for the position, leaving only
                    // the sprite squashed while it spins by innerRot.
                    if(this.rotate) {
                        applyTransform(batch, scaleMat)
                        batch.setColor(model.color)
                        vu.draw(batch, masterView?.stateTime?:stateTime, dir, 0, x, y*2f, scaleX, scaleY, innerRot - vu.rotBase)
                        batch.setColor(Color.WHITE)
                        resetTransform(batch)
                    } else {
                        batch.setColor(model.color)
                        vu.draw(batch, masterView?.stateTime?:stateTime, dir, 0, x, y, scaleX, scaleY, rotation - vu.rotBase)
                        batch.setColor(Color.WHITE)
                    }
                }
            }
        }
        batch.setColor(Color.WHITE)
    }

    /**
     * Pulses the radius from 0 up to max at the midpoint and back to 0: sin((2p - 0.5)π) is -1 at
     * p = 0 and p = 1 and +1 at p = 0.5.
     */
    open class LightSizeAction(
        var light: LightingManager.MyLight,
        var max: Float,
        duration: Float
    ) : TemporalAction() {
        init {
            setDuration(duration)
        }

        open fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent * 2 - 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.radius = 0f
        }

        override fun end() {
            light.radius = 0f
        }

        /**
         * Both endpoints are forced to 0 rather than relying on the sine value at those points.
         */
        override fun update(percent: Float) {
            if (percent == 0f) {
                this.light.radius = 0f
            } else if (percent == 1f) {
                this.light.radius = 0f
            } else {
                this.light.radius = getCurrentSize(percent)
            }
        }
    }

    /**
     * Same single pulse as LightSizeAction, but applied to lightIntensity instead of radius.
     */
    open class LightIntensityAction(
        var light: LightingManager.MyLight,
        var max: Float,
        duration: Float
    ) : TemporalAction() {
        init {
            setDuration(duration)
        }

        open fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent * 2 - 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.lightIntensity = 0f
        }

        override fun end() {
            light.lightIntensity = 0f
        }

        override fun update(percent: Float) {
            if (percent == 0f) {
                this.light.lightIntensity = 0f
            } else if (percent == 1f) {
                this.light.lightIntensity = 0f
            } else {
                this.light.lightIntensity = getCurrentSize(percent)
            }
        }
    }

    /**
     * sin((p + 0.5)π) falls from +1 to -1, so intensity goes from max at the start to 0 at the
     * end.
     */
    class DecreaseLightIntensityAction(light: LightingManager.MyLight, max: Float, duration: Float) : LightIntensityAction(light, max, duration) {


        override fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent + 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.lightIntensity = max
        }

        override fun end() {
            light.lightIntensity = 0f
        }
    }
    /**
     * Radius counterpart of the decreasing curve: starts at max and ends at 0, which remove() uses
     * for the fade-out.
     */
    class DecreaseLightSizeAction(light: LightingManager.MyLight, max: Float, duration: Float) :
        LightSizeAction(light, max, duration) {


        override fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent + 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.radius = (max)
        }

        override fun end() {
            light.radius = 0f
        }
    }
    /**
     * sin((p - 0.5)π) rises from -1 to +1, so intensity climbs from 0 to max; end() runs after the
     * last update, so it leaves the light at max.
     */
    class IncreaseLightIntensityAction(light: LightingManager.MyLight, max: Float, duration: Float) : LightIntensityAction(light, max, duration) {


        override fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent - 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.lightIntensity = 0f
        }

        override fun end() {
            light.lightIntensity = (max)
        }
    }
    /**
     * Radius counterpart of the rising curve, ending with the radius left at max.
     */
    class IncreaseLightSizeAction(light: LightingManager.MyLight, max: Float, duration: Float) :
        LightSizeAction(light, max, duration) {


        override fun getCurrentSize(percent: Float): Float {
            return (max * 0.5f * (
            Math.sin(((percent - 0.5f) * 3.141592653589793)) + 1
                    )).toFloat()
        }

        override fun begin() {
            light.radius = 0f
        }

        override fun end() {
            light.radius = max
        }
    }
}

/**
 * Builds an effect attached to modelToAttach at an offset and adds it to the current room;
 * createLight is not called here, so start() queues no light action.
 */
fun showEffect(vuName: String, modelToAttach : Model, offset: Vector3, onFloor : Boolean = false) {
    val model = VFXModel()
    model.modelToAttach = modelToAttach
    model.attachOffset = offset
    val vu = Global.assets.getVU(vuName)
    // Throws if vuName has no loaded ViewUnit.
    val actor = VFXActor(vu!!, model)
    // A floor effect gets zero height and compareIndex 1, while any other effect gets compareIndex
    // -1.
    if(onFloor) {
        actor.model.modelHeight = Height.zero()
        actor.viewHeight = 0f
        actor.compareIndex= 1
    } else {
        // Effects that are not on the floor get compareIndex -1.
        actor.compareIndex = -1
    }
    model.view = actor
    // match(), attach(), start() and positionChanged() run before the actor joins the room, so it
    // is started and placed before its first act or draw.
    model.view?.match()
    val vfx = (model.view as VFXActor)
    vfx.attach()
    vfx.start()
    vfx.positionChanged()
    Global.mc.currentRoom?.view?.addActor(vfx)
}
