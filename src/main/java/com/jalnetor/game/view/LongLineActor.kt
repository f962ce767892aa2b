/*
 * Draws a line between two 3D points as a row of segment actors that repeat one view unit, while
 * drawing nothing itself. Set the endpoints with setPosition or setEndPosition, then call
 * createChildren, then add the line to a room so the segments join it; start and remove pass on to
 * every segment.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.VFXModel
import ktx.math.div
import ktx.math.minus
import ktx.math.plus
import ktx.math.times
import kotlin.math.sqrt

class LongLineActor (vu : ViewUnit, model: VFXModel = VFXModel()) : VFXActor(vu,model) {
    var startV3 : Vector3? = null
    var endV3 : Vector3? = null
    var angle : Float = 0f
    var length : Float = 0f
    var nChild : Int = 0
    val segments = ArrayList<VFXActor>()
    fun setPosition(start: Vector3, end: Vector3){
        x = start.x
        logicalY = start.y
        logicalZ = start.z
        // Stores copies, so later changes to the caller's vectors do not move the line.
        startV3 = Vector3(x,logicalY, logicalZ)
        endV3 = Vector3(end.x,end.y, end.z)
    }

    fun setEndPosition(end: Vector3){
        // Keeps an existing start, or uses the actor's current position if none was set.
        if(startV3 == null) startV3 = Vector3(x, logicalY, logicalZ)
        setPosition(startV3!!, end)
    }

    fun createChildren(){
        val startV3_ = startV3
        val endV3_ = endV3
        val vu_ = vu
        if(startV3_ != null && endV3_ != null && vu_ != null){
            val diff = endV3_- startV3_
            // The y and z differences are summed as one vertical axis; for example, from (0,0,0)
            // to (30,20,20) gives sqrt(30² + 40²) = 50, and the angle is about 53.13 degrees.
            length = sqrt(diff.x * diff.x + (diff.y + diff.z)*(diff.y + diff.z) )
            val unitDiff = diff /  length

            angle = Vector2(endV3_.x- startV3_.x, endV3_.y- startV3_.y + (endV3_.z- startV3_.z)).angle()
            // Whole segments, each one unit-height long; with sizeY 16 and length 50, that is 3
            // segments placed 16 apart.
            nChild = (length / vu_.sizeY).toInt()
            var now = Vector3(startV3_)
            for(i in 0 until nChild){
                val child = VFXActor(vu_)
                child.x = now.x
                child.logicalY = now.y
                child.logicalZ = now.z
                child.rotation = angle
                segments.add(child)
                now += unitDiff * vu_.sizeY
            }
            // partial segment for the leftover length
            val remainder = (length % vu_.sizeY) / vu_.sizeY
            if (remainder >= 0.05){
                val child = VFXActor(vu_)
                child.x = now.x
                child.logicalY= now.y
                child.logicalZ = now.z
                child.rotation = angle
                child.scaleY = remainder
                segments.add(child)
            }
        }
    }
    override fun start() {
        super.start()
        for (child in segments){
            child.start()
        }
    }

    override fun onAddedToRoom(roomView: RoomView) {
        // Segments join the room before this actor.
        for(child in segments){
            roomView.addActor(child)
        }
        super.onAddedToRoom(roomView)
    }

    override fun remove(): Boolean {
        if(Gdx.app.logLevel >=Application.LOG_DEBUG)   Gdx.app.debug("DEBUG", segments.size.toString())
        for(i in segments.indices){
            if(Gdx.app.logLevel >=Application.LOG_DEBUG)   Gdx.app.debug("DEBUG", i.toString())
            segments[i].remove()
        }
        // Returns false whatever super.remove reports.
        super.remove()
        return false
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Do nothing
    }

    override fun drawTint(batch: Batch, color: Color){
        // Do nothing
    }
}
