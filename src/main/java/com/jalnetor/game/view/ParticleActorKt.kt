/*
 * Builds a particle effect from a named view unit, attaches it to a model at an offset, starts it
 * for the given duration and adds it to the current room's view.
 */
@file:JvmName("ParticleActorKt")

package com.jalnetor.game.view

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel

fun showParticleEffect(vuName: String, modelToAttach: Model, offset: Vector3, duration: Float,
                       onFloor: Boolean = false, soundName: String? = null){
    val model = VFXModel().apply {
        this.modelToAttach = modelToAttach
        this.attachOffset = offset
    }
    // Throws if no view unit has this name.
    val vu = Global.assets.getVU(vuName)!!

    val view = ParticleActor(vu, model)

    if(onFloor){
        view.model.modelHeight = Height.zero()
        view.viewHeight = 0f
        view.compareIndex = 1
    }

    view.soundName = soundName
    if(!onFloor) view.compareIndex = -1

    model.view = view
    model.view?.match()
    val actor = (model.view as VFXActor).apply {
        this.duration = duration
        attach()
        start()
        positionChanged()
    }

    // Without a current room view, the actor is started but never added to a stage.
    Global.mc.currentRoom?.view?.addActor(actor)
}
