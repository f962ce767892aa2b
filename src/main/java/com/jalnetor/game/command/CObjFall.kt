/*
 * Topples a unit over in direction dir and damages units in its path. applyModelChange asks the
 * current room for the fall angle and the hit targets, queues one derived stat change per hit
 * unit, and records in applied that this happened. applyMotion then rotates the view toward the
 * screen-space fall direction and reports completion once the rotation ends. applyMotion relies on
 * rad and applied being set first.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

import kotlin.math.cos
import kotlin.math.sin

import ktx.actors.then
import ktx.math.minus
import ktx.math.plus

class CObjFall(var model: UnitModel, var caster: Model?, var dir: ModelDir, derived: Boolean = false, length:Int = 1) : Command() {
    override var name: String = "ObjFall"
    override var hasMotion: Boolean = true
    var rad = 0f
    var applied = false;

    companion object {
        const val objFallDmgPercent = 33

        /**
         * Shared damage template for fall hits: unguardable physical melee with accuracy 500, a
         * fixed amount of 15 and a 33 percent share; each hit gets copy().
         */
        val objFallInfo = StatChangeInfo().apply {
            accuracy = 500
            amountPercent = objFallDmgPercent
            dmgType = EDmgType.PhysicalMelee
            amount = 15
            amountMax = 15
            amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            statChangeType = EStatChangeType.Damaging
            guardable = false
            arg = "demolish"
        }
    }

    override fun reset() {

    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // A unit without a floor does nothing here, so applied stays false and applyMotion
        // finishes at once.
        model.floor()?.let { floor ->
            rad = mc.currentRoom?.computeFallingDegreeRad(model, dir) ?: 0f
            val damageTargets = mc.currentRoom?.getFallingDamageTargets(model, dir, rad)
            if (damageTargets != null) {
                applied = true
                damageTargets.forEach { damageNode ->
                    if (damageNode.isTarget) {
                        damageNode.model.unit()?.let { target ->
                            cm.addDerivedCommand(
                                    CStatChange(target, model, objFallInfo.copy(), true).apply { unGuardable =true }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (applied) {
            val floor = model.floor()
            if (floor == null) {
                onCommandDone()
                return
            }
            val dirCoord = dir.toCoord()
            // The fall end point lies h*cos(rad) tiles along dir and h*sin(rad) above the floor;
            // for example, h 2 and rad 0 put it 2 tiles out at floor height.
            val distToFloor = model.modelHeight.h * cos(rad)
            val dstFloorHeight = model.modelHeight.h * sin(rad)
            val floorCoord = Vector3(floor.xx.toFloat(), floor.yy.toFloat(), floor.modelHeight.h)
            val startTraceCoord = floorCoord + Vector3(dirCoord.xx * distToFloor, dirCoord.yy * distToFloor, dstFloorHeight)
            // screen-space direction from the floor to the fall end point
            val floorAndTraceDs = Vector2(ViewController.toX(startTraceCoord.x, startTraceCoord.y, ViewController.xxAxis), ViewController.toY(startTraceCoord.x, startTraceCoord.y) + ViewController.toZ(startTraceCoord.z)) -
                    Vector2(ViewController.toX(floorCoord.x, floorCoord.y, ViewController.xxAxis), ViewController.toY(floorCoord.x, floorCoord.y) + ViewController.toZ(floorCoord.z))
            // Vector2.angle gives degrees counterclockwise from the screen x axis, and an upright
            // actor points at 90, so subtracting 90 gives the needed rotation: a fall straight to
            // the right, angle 0, becomes -90, and 300 becomes 210 and then -150 after wrapping
            // into the -180..180 range.
            val angle = floorAndTraceDs.angle()
            var normalizedAngle = angle - 90f
            if (normalizedAngle < -180f) {
                normalizedAngle += 360f
            }
            if (normalizedAngle > 180f) {
                normalizedAngle -= 360f
            }
            (model.view as? UnitView)?.let { viewActor ->
                viewActor.drawShadow = false
            }
            (model.view as? Actor)?.let { viewActor ->
                Actions.rotateTo(normalizedAngle, 0.5f).let {
                    // Completion waits for the half-second rotation to end.
                    viewActor.addAction(it.then(
                            ExtActions.execute {
                                onCommandDone()
                            }
                    ))
                }
            }
        } else {
            onCommandDone()
        }
    }
}
