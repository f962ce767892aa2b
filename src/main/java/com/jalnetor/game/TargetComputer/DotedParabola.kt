/*
 * Builds a dotted ballistic arc from a caster's mid-height to a target's top and tests it against
 * the room the same way as DotedLine. The constructor steps a parabola with gravity g over flight
 * time t0 and keeps each sample in posArray with a "dot" actor. checkCollied trims the arc at the
 * first hit and marks the last remaining dot with a "cross".
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorViewGroup
import com.jalnetor.game.view.ViewUnitActor
import ktx.math.div
import ktx.math.minus
import ktx.math.plus
import kotlin.math.roundToInt
import kotlin.math.sqrt

class DotedParabola (model0: Model, model1: Model) : ActorViewGroup() {

    val p0 = Vector3(model0.pos.xx.toFloat(), model0.pos.yy.toFloat(), ((model0.bottomHeight.h + model0.topHeight.h)*0.5f))
    val p1 = Vector3(model1.pos.xx.toFloat(), model1.pos.yy.toFloat(), model1.topHeight.h)
    val posArray = mutableListOf<Vector3>()
    val caster: Model
    var dotNum: Int = 0
    // flight time and gravity of the arc
    val t0 = 0.8f
    val g = 25f

    init {
        this.caster = model0
        val unit = Global.assets.viewUnitsMap["dot"]
        var currentPos = Vector3(p0)
        val toX = (p1.x - currentPos.x)
        val toY = (p1.y - currentPos.y)
        // The initial vertical speed is chosen so z reaches p1 after t0: vz = dz / t0 + g * t0 /
        // 2. With dz = 0 that is 10, peaking 2 units up at t = 0.4.
        val toZ = (p1.z - currentPos.z) / t0 + g * t0 * 0.5f
        // There are five dots per unit of horizontal distance, at least one, so the divisions
        // below never divide by zero.
        dotNum = (sqrt((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y)) * 5f).toInt().coerceAtLeast(1)
        val step = Vector3(toX / dotNum, toY / dotNum, (toZ * t0) / dotNum)
        // Each dot spans dt = t0 / dotNum. The drop per interval grows by g * dt^2 and starts at
        // half of that, which keeps every sample exactly on z0 + vz*t - g*t^2/2. For 2 units, dt =
        // 0.08 and the first step rises 0.8 - 0.08 = 0.72.
        var targetDownForce = Vector3(0f, 0f, t0 * t0 * g / (dotNum * dotNum))
        var currentDownForce = Vector3(targetDownForce) / 2
        for (i in 1..dotNum) {
            // Each point is stored before stepping, so the dots run from p0 to one step short of
            // p1.
            posArray.add(currentPos)
            ViewUnitActor(unit,
                ViewController.toX(currentPos.x, currentPos.y, ViewController.xxAxis).toInt().toFloat(),
                ViewController.toY(currentPos.x, currentPos.y).toInt().toFloat(),
                ViewController.toZ(currentPos.z).toInt().toFloat()
            ).also {
                it.setViewPosition()
                it.setFlattedPosition()
                it.model?.modelHeight = Height(0f)
                actorViews.add(it)
            }
            currentPos += step - currentDownForce
            currentDownForce += targetDownForce
        }

    }

    fun checkCollied(): ModelNode? {
        for (k in posArray.indices) {
            val p = posArray[k]
            val roundedX = p.x.roundToInt()
            val roundedY = p.y.roundToInt()
            val z = p.z

            Global.mc.currentRoom?.getModel(roundedX, roundedY, p.z)?.let { m->
                if (m == caster)return@let
                if (m !is FloorModel && Vector2.dst2(roundedX.toFloat(), roundedY.toFloat(), p.x, p.y) >= 0.25f) return@let

                val node = ModelNode(m)
                if (m is UnitModel || (m.topHeight.h < z && z < (m.topHeight.h + 0.5f))) {
                    node.isTarget = true
                }
                // Drop the dots past the hit point
                for (row in k+2 until actorViews.size) {
                    actorViews.removeLast().remove()
                }
                if (node.isTarget) {
                    (actorViews.last as? ViewUnitActor)?.vu = Global.assets.viewUnitsMap["cross"]
                }
                return node
            }
        }

        (actorViews.last as? ViewUnitActor)?.vu = Global.assets.viewUnitsMap["cross"]

        return null
    }
}
