/*
 * Builds a straight dotted aim line between two models and tests it against the current room. The
 * constructor samples evenly spaced 3D points from p0 to p1 and stores each in posArray with a
 * "dot" ViewUnitActor. checkCollied then walks those points in order and trims the dots past the
 * first model hit. It swaps the last dot for a "cross" when the hit is a target or nothing is hit.
 * draw adds a shape-drawer path through the same points.
 */
package com.jalnetor.game.TargetComputer

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorViewGroup
import com.jalnetor.game.view.ViewUnitActor
import ktx.collections.addAll
import ktx.math.div
import ktx.math.minus
import ktx.math.plus
import space.earlygrey.shapedrawer.JoinType
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Dotted straight line from a caster to a target model.
 */
class DotedLine (model0: Model, model1: Model) : ActorViewGroup() {

    /**
     * The line starts half a unit above the caster's bottom and ends half a unit above the
     * target's top.
     */
    val p0 = Vector3(model0.pos.xx.toFloat(), model0.pos.yy.toFloat(), model0.bottomHeight.h + 0.5f)
    val p1 = Vector3(model1.pos.xx.toFloat(), model1.pos.yy.toFloat(), model1.topHeight.h + 0.5f)
    val posArray = mutableListOf<Vector3>()
    val caster: Model
    var dotNum: Int = 0

    init{
        this.caster = model0
        val unit = Global.assets.viewUnitsMap["dot"]
        // There are four dots per unit of 3D distance, truncated. A 2.6-unit line gives 10 dots
        // spaced 0.26 apart, the first one step past p0 and the last on p1. Under 0.25 units
        // dotNum is 0 and no dots are made.
        dotNum = (sqrt((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y) + (p1.z - p0.z) * (p1.z - p0.z)) * 4f).toInt()
        var currentPos = Vector3(p0)
        val step = (Vector3(p1) - currentPos) / dotNum.toFloat()
        for (i in 1..dotNum) {
            currentPos += step
            posArray.add(currentPos)
            ViewUnitActor(unit, ViewController.toX(currentPos.x, currentPos.y, ViewController.xxAxis), ViewController.toY(currentPos.x, currentPos.y), ViewController.toZ(currentPos.z)).also {
                it.setViewPosition()
                it.setFlattedPosition()
                it.model?.modelHeight = Height(0f)
                actorViews.add(it)
            }
        }
    }

    /**
     * This override is empty, so the group does nothing per frame.
     */
    override fun act(delta: Float) {
    }

    /**
     * Check if this line collides with a model
     * and return the model node.
     */
    fun checkCollied(): ModelNode? {
        for (k in posArray.indices) {
            val p = posArray[k]
            val roundedX = p.x.roundToInt()
            val roundedY = p.y.roundToInt()
            val z = p.z

            Global.mc.currentRoom?.getModel(roundedX, roundedY, p.z)?.let { m->
                if (m == caster)return@let
                // Floors match anywhere in the tile. Other models need the dot within 0.5 of the
                // tile center, which is a squared distance below 0.25.
                if (m !is FloorModel && Vector2.dst2(roundedX.toFloat(), roundedY.toFloat(), p.x, p.y) >= 0.25f) return@let

                val node = ModelNode(m)
                // A unit is always a target. Anything else is a target only when the dot passes
                // less than half a unit above its top.
                if (m is UnitModel || (m.topHeight.h < z && z < (m.topHeight.h + 0.5f))) {
                    node.isTarget = true
                }
                // Drop the dots past the hit point
                for (row in k + 2 until actorViews.size) {
                    actorViews.removeLast().remove()
                }
                if (node.isTarget) {
                    (actorViews.last as? ViewUnitActor)?.vu = Global.assets.viewUnitsMap["cross"]
                }
                return node
            }
        }
        // The guard skips the marking when no dots were made.
        if (posArray.isNotEmpty()) (actorViews.last as? ViewUnitActor)?.vu = Global.assets.viewUnitsMap["cross"]

        return null
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        ViewController.shapeDrawer?.let { sd ->
            val points = ArrayList<Vector2>(posArray.size).apply {
                posArray.forEach {
                    // Screen points use the same projection as the dot actors, with the z offset
                    // folded into y.
                    add(Vector2(ViewController.toX(it.x, it.y, ViewController.xxAxis), ViewController.toY(it.x, it.y) + ViewController.toZ(it.z)))
                }
            }
            sd.path(Array<Vector2>(true, 16, Vector2::class.java).apply { addAll(points) }, 2f, JoinType.SMOOTH, true)
        }
    }

    fun drawShape() {

    }
}
