package com.jalnetor.game.view

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel

/**
 * vuName must name a known view unit, or the !! below throws before anything is added to the room.
 */
fun showEffect(vuName: String, modelToAttach : Model, offset: Vector3, onFloor : Boolean = false) {
    val model = VFXModel()
    model.modelToAttach = modelToAttach
    model.attachOffset = offset
    val vu = Global.assets.getVU(vuName)
    val actor = VFXActor(vu!!, model)
    if(onFloor) {
        actor.model.modelHeight = Height.zero()
        actor.viewHeight = 0f
        actor.compareIndex= 1
    }
    // This runs after the floor branch, so compareIndex always ends as -1.
    actor.compareIndex = -1
    model.view = actor
    model.view?.match()
    val vfx = (model.view as VFXActor)
    // attach comes before positionChanged so followers read the attached position, not the default
    // one.
    vfx.attach()
    vfx.start()
    vfx.positionChanged()
    // With no current room or room view, the effect is built but never added to a stage.
    Global.mc.currentRoom?.view?.addActor(vfx)
}

class VFXActor(vuUI: ViewUnit, model : Model) : ViewUnitActor(vuUI, model) {

    fun positionChanged() {
        attachedAfterDraw?.forEach { it.updatePosAccoriding(this) }
        viewAfterDraw?.forEach { it.invoke(this) }
        attachedForFacing?.forEach { it.updateDirAccoriding(this) }
    }

    init {
        model.view = this
        // Stays hidden until attach copies the target's visibility.
        isVisible = false
        val vAnim = vu as AnimationVU
        if(vu != null) {
            endTime = vAnim.animation.endTime
            loopingTime = vAnim.animation.loopingTime
            //stored as VFX should include last frame
            animationTime = endTime
            loopStart = vAnim.animation.loopStart
        }
        afterAdd()
    }


}
