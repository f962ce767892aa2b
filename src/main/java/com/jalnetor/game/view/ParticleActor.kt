/*
 * Emits short-lived sprite particles at random points inside an ellipse around the actor while its
 * duration runs, then removes the actor once the last particle has aged out. start resets the
 * timers and spawns the first particle. act ages every particle, drops those older than the view
 * unit's animation length, follows the attached model and spawns another particle every
 * particleInterval seconds. draw renders each particle through the same view unit at its own age.
 * Particles hold offsets rather than positions, so they move with the actor.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.VFXModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ParticleActor(vu: ViewUnit, model: VFXModel = VFXModel()) : VFXActor(vu, model) {

    /**
     * Live particles; act removes entries while iterating over them, which a SnapshotArray allows.
     */
    var particleInfos: SnapshotArray<ParticleInfo> = SnapshotArray<ParticleInfo>(ParticleInfo::class.java)

    var particleInterval: Float = .15f
    var particleElapsed: Float = 0f

    var maxParticle: Int = 10

    var radiusX = 20f
    var radiusY = 40f

    var soundName: String? = null

    override fun start() {
        stateTime = 0f
        particleElapsed = 0f
        lightSizeAction?.let { addAction(it) }
        spawnParticle()
        model.started = true

        if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "ParticleStarted")
    }

    override fun act(delta: Float) {

        // Ages use the frame time from Gdx.graphics, not the delta argument; pausing stops
        // stateTime, but particles keep ageing and the spawn timer keeps running.
        val deltaTime = Gdx.graphics.deltaTime

        if (!pause && !model.pauseAnim) stateTime += deltaTime

        attached?.let {
            x = it.x + diffX
            logicalY = it.logicalY + diffY
            logicalZ = it.logicalZ + diffZ
        }

        // begin() returns an array that may be longer than size, hence the null check; end() must
        // follow the loop.
        val snapshot = particleInfos.begin()
        for (info in snapshot) {
            if (info == null) continue
            info.time += deltaTime
            // With no view unit the limit is 0, so each particle is dropped on its first tick.
            if (info.time > (vu?.animationDuration ?: 0f)) particleInfos.removeValue(info, true)
        }
        particleInfos.end()
        particleElapsed += deltaTime

        light?.x = this.x
        light?.y = this.logicalY
        light?.z = this.logicalZ

        // Spawning stops once stateTime reaches duration, and the actor lingers until the
        // remaining particles expire. For example, duration 1 and interval 0.15 give about seven
        // spawns, capped by maxParticle.
        if (stateTime < duration) {
            if (particleElapsed >= particleInterval) {
                particleElapsed = 0f
                spawnParticle()
            }
        } else if (particleInfos.isEmpty) {
            this.remove()
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "ParticleEnd")
        }
    }

    fun spawnParticle() {

        // At the cap the spawn is skipped, though act has already reset the interval timer.
        if (particleInfos.size < maxParticle) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "SpawnParticle")

            // The ellipse radius is 20 at angle 0 (radiusX) and 40 at π/2 (radiusY), before the
            // random factor shortens it.
            val angle = Randomizer.static.nextFloatFromTo(0f, (2f * PI).toFloat()).toDouble()

            val cosAngle = cos(angle).toFloat()
            val sinAngle = sin(angle).toFloat()
            // ellipse radius at this angle, scaled by a random factor
            val distance = sqrt( 1f / ( (cosAngle * cosAngle / (radiusX * radiusX)) + (sinAngle * sinAngle / (radiusY * radiusY)))) *
                    Randomizer.static.nextFloat()

            val x = cosAngle * distance
            val y = sinAngle * distance

            particleInfos.add(ParticleInfo(x, y, 0f))
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "($x,$y)")

            // The sound, if set, plays on every successful spawn.
            soundName?.let{SoundManager.playSoundRandomPitch(it)}
        }

    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.vu?.let { vu ->
            if (model.started) {
                // Uses a screen-like additive blend, then puts the batch back to normal alpha
                // blending for later actors.
                if (vu.additive) batch.setBlendFunction(GL20.GL_ONE_MINUS_DST_COLOR, GL20.GL_ONE)
                drawParticles(batch)
                if (vu.additive) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }

    }

    fun drawParticles(batch: Batch?) {
        batch?.let {
            // Each particle's age selects its animation frame, and its offset is added to the
            // actor's position.
            particleInfos.forEach { particleInfo ->
                vu?.draw(batch, particleInfo.time, Dir.DL, 0, particleInfo.x + x , particleInfo.y + y, 0f, null, null)
            }
        }
    }

    override fun drawTint(batch: Batch, color: Color) {
        // Tint pass: draws the particles with the tint shader, then restores the default shader
        // and white color.
        ShaderLoader.setTintShader(batch, 1024f, 1024f, color)
        drawParticles(batch)
        batch.shader = null
        batch.color = Color.WHITE
    }


    /**
     * Offset from the actor, and age in seconds.
     */
    data class ParticleInfo(var x: Float, var y: Float, var time: Float)
}
