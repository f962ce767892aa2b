/*
 * Displays a device as a unit view and labels it with its pair index when one is set. It can also
 * have a floor-level actor that follows the device and shows its idle bottom animation.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.Global
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.devices.DeviceModel
import ktx.collections.component1
import ktx.collections.component2
import ktx.collections.set

open class DeviceView(model: DeviceModel, assets: Assets) : UnitView(model, assets) {
    val pairIndex : String? = model.pairIndex

    init {
        // A single bottomVUName becomes the IDLE entry, replacing any existing one.
        if(model.bottomVUName != null) model.bottomNames[EAnim.IDLE] = model.bottomVUName!!
        for((key, value) in model.bottomNames){
            // Every named view unit must load, or the non-null assertion throws.
            assets.getVU(value).let { bottomAnims[key] = it!! }
        }

        if(model.bottomNames.size>0){
            val actor = ViewUnitActor(Model())
            // A non-empty bottomNames needs an IDLE entry, since a missing one makes this cast
            // fail.
            actor.vu = assets.getVU(model.bottomNames[EAnim.IDLE] as String)
            actor.positionSubordinated = true
            actor.masterView = this
            actor.viewHeight = 0f
            actor.dir = dir
            bottomView = actor
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)

        pairIndex?.also {
            // The label is drawn 20 pixels left of and 2 pixels below the device's position.
            Global.assets.pixelOutlinedFont.draw(batch, it, x-20, y-2)
        }
    }
}
