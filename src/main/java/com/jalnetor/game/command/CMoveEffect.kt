/*
 * Flies a visual effect actor from a start point to the floor of a target model, then reports the
 * command as done and removes the actor. The secondary constructor fills the required fields, and
 * the other flags are set before applyMotion runs. applyMotion converts tile coordinates to view
 * coordinates through ViewController and picks a start (the source model's floor, a random point
 * near a temporary target's view, or an offset from the destination). It then builds a VFXActor in
 * the current room and runs one motion style: path hops, arrow or parabolic jump, rolling out and
 * back, or a straight move. Every early exit also calls onCommandDone, and endMotion removes the
 * actor if the command ends first.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.abilities.ETargetType
import com.jalnetor.game.abilities.getModels
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.VFXActor
import com.jalnetor.game.model.VFXModel
import ktx.actors.along
import ktx.actors.then
import ktx.math.minus
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * With the no-arg constructor, to, projType and offset stay uninitialised and must be assigned
 * before applyMotion reads them.
 */
class CMoveEffect(): Command() {

    constructor(
        projType: EProjectileType, vuName: String, from: Model?, to: Model, offset: Vector3,
    ): this() {
        // applyMotion replaces this model with a fresh VFXModel, so this one only holds vuName
        // until then.
        effect = VFXModel()
        effect.vuName = vuName
        this.projType = projType
        this.vuName = vuName
        this.to = to
        fromModel = from
        this.offset = offset
    }

    var fromModel: Model? = null
    /**
     * Assigned in every start branch of applyMotion and then used to compute the flight direction.
     */
    lateinit var fromPos: Vector2
    lateinit var to: Model
    lateinit var projType: EProjectileType
    var vuName: String? = null
    /**
     * When set, a flight whose source and target share a coordinate finishes at once, except for
     * Parabolic projectiles.
     */
    var excludeSameCoord = false
    override var name = "Move effect"
    var soundName: String? = null
    lateinit var offset: Vector3
    var effectColor: Color? = null
    var relativeFrom = false
    /**
     * Offset from the destination used as the start when relativeFrom is set; a null vector counts
     * as zero.
     */
    var relativeFromPos: Vector3? = null
    var castShadow = true
    lateinit var effect: VFXModel
    var wDir = true
    var rolling = false
    var moveToPath = false
    var setDir = false
    var afterShock = false
    var speed = 1f
    var tint: Color? = null
    /**
     * Changed in place by durationPerLength and by the Arrow branch, and also sets the rumble
     * length.
     */
    var duration = 0.8f
    /**
     * Distance to push the start point along the flight direction; ignored when its magnitude is
     * 0.01 or less.
     */
    var offsetF = 0f
    var durationPerLength = false
    var interpolation = Interpolation.linear
    var fromTemp = false
    /**
     * 0 gives a light rumble, 1 a strong one; any other value gives none.
     */
    var rumbleIndex = -1
    var ghostTrail = false
    override val hasMotion: Boolean
        get() = true

    var lightColor:String? = null
    var lightSize = 0f
    /**
     * The light is only attached when a colour was given here; the same size is used for both
     * light dimensions.
     */
    fun setLight(lightSize:Float, color:String){
        this.lightSize = lightSize
        lightColor = color
    }

    /**
     * Only delegates, because the command changes no model state of its own.
     */
    override fun applyModelChange(mc: ModelController, cm: CommandManager){
        super.applyModelChange(mc, cm)
    }

    /**
     * Removes the actor if the command ends while it is still flying.
     */
    override fun endMotion() {
        super.endMotion()
        (effect.view as? VFXActor)?.remove()
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // Rolling effects play their sound repeatedly from their own looping action instead of
        // once here.
        if(!rolling){
            soundName?.let { SoundManager.playSound(it) }
        }
        // The flight needs a target floor; without one the command finishes with nothing drawn.
        val to = to.floor() ?: run { onCommandDone(); return }
        if(excludeSameCoord){
            //Prevent moving to self
            if(fromModel?.coord == to.coord && projType != EProjectileType.Parabolic){
                onCommandDone()
                return
            }
        }
        // End points sit half a height unit above the floor's top height.
        val yFixTo = 0.5f
        val flightEndX = ViewController.toX(to.xx, to.yy)
        val flightEndY = ViewController.toY(to.xx, to.yy)
        val flightEndZ = ViewController.toZ(to.topHeight.h + yFixTo) + offset.z
        // Folds height into the screen Y, so an end at Y 40 with Z 20 becomes the 2D point Y 60.
        val fullFlightEnd
                = Vector2(flightEndX, flightEndY + (flightEndZ))

        var flightStartX = 0f
        var flightStartY = 0f
        var flightStartZ = 0f

        if(!relativeFrom){
            if(fromTemp){
                val start = Global.cm.currentTargetData?.temp0?.view as? ActorView
                    ?: run {
                        onCommandDone()
                        return
                    }
                // Picks a point in a disc of radius 30 around the temporary view by polar
                // sampling; rotation 0 and distance 10 leave X unchanged and add 10 to Y.
                val rndRange = 30f
                val distance = Randomizer.static.nextFloatFromTo(0f, rndRange)
                val rotation = Randomizer.static.nextFloatFromTo(0f, MathUtils.PI2)
                flightStartX = start.x + (sin(rotation) * distance)
                flightStartY = start.logicalY + (distance * cos(rotation))
                flightStartZ = start.logicalZ
                fromPos = Vector2(flightStartX, flightStartY + flightStartZ)
            }
            else {
                val from = fromModel?.floor()
                if (from != null) {
                    flightStartX = ViewController.toX(from.xx, from.yy)
                    flightStartY = ViewController.toY(from.xx, from.yy)
                    // LineFromHigh starts two height units above the source floor instead of half
                    // a unit.
                    val fromDiff = if(projType == EProjectileType.LineFromHigh) 2f else yFixTo
                    flightStartZ = ViewController.toZ(from.topHeight.h + fromDiff) + offset.z
                    fromPos = Vector2(flightStartX, flightStartY + flightStartZ)

                    if(durationPerLength){
                        // Multiplies duration in place by the value of from.pos.len2(to.pos), so
                        // the base duration becomes a per-unit factor.
                        duration *= from.pos.len2(to.pos)
                    }
                } else { onCommandDone(); return }
            }
        } else {
            // Relative start: the destination plus relativeFromPos, so the effect can drop or
            // slide into the target.
            flightStartX = flightEndX + (relativeFromPos?.x ?: 0f)
            flightStartY = flightEndY + (relativeFromPos?.y ?: 0f)
            flightStartZ = flightEndZ + (relativeFromPos?.z ?: 0f)
            fromPos = Vector2(flightStartX, flightStartY + flightStartZ)
        }

        // Direction in folded screen space; if start and end coincide, libGDX nor leaves a zero
        // vector and later angles come out as 0.
        val flightDir = fullFlightEnd.minus(fromPos).nor()
        // Overwrites offset.x and offset.y; with offsetF 10 and direction (0.6, 0.8) the start
        // moves by 6 and 8, and offset.z is kept.
        if(abs(offsetF) > 0.01){
            offset.x = flightDir.x * offsetF
            offset.y = flightDir.y * offsetF
            flightStartX += offset.x;
            flightStartY += offset.y;
        }

        effect = VFXModel()
        tint?.let { effect.color = it }
        // Applied after tint, so effectColor wins when both are set; it is copied into a new
        // Color.
        effectColor?.let { effect.color = Color(it) }
        effect.vuName = vuName ?: ""

        // If getVU returns null, the !! throws before any actor exists.
        val vu = Global.assets.getVU(vuName)
        val actor = VFXActor(vu!!, effect)
        if(setDir){
            // Falls back to DL when there is no source model or no direction to the target.
            actor.dir = fromModel?.dirTo(to)?.toDir()?: Dir.DL
        }
        actor.x = flightStartX
        actor.logicalY = flightStartY
        actor.logicalZ = flightStartZ
        actor.ghostEffect = ghostTrail
        effect.view = actor

        lightColor?.let {
            effect.setLightInfo( LightingManager.MyLight.ELightType.Point,
                lightSize, lightSize,
                it)
        }

        (effect.view as VFXActor).createLight(0f, castShadow)

        // With no current room or room view, the actor is not added to any view, though its
        // actions are still attached.
        Global.mc.currentRoom?.view?.addActor(effect.view as VFXActor)
        val endVector3 = Vector3(flightEndX, flightEndY, flightEndZ)
        val startVector3 = Vector3(flightStartX, flightStartY, flightStartZ)
        // Kept for the completion callbacks, which place the shock wave at the actor's final
        // position.
        val vfx = effect.view as VFXActor
        if(moveToPath){
            if(cm.currentTargetData != null){
                // The first path node is dropped, so hops start at the next node.
                val path = ETargetType.PathToPrimaryTarget.getModels(cm.currentTargetData)
                path?.let{ pathNodes ->
                    val pathMut = pathNodes.toMutableList()
                    pathMut.removeAt(0)
                    //start
                    val seq = SequenceAction()
                    // The total duration is split evenly, so 0.8 seconds over 4 hops gives 0.2
                    // seconds each.
                    val singleDuration = duration / pathMut.size

                    var lastPos = Vector3(flightStartX, flightStartY, flightStartZ)
                    for(node in pathMut){
                        val toX = ViewController.toX(node.model.xx, node.model.yy)
                        val toY = ViewController.toY(node.model.xx, node.model.yy)
                        // Path hops ride only 0.1 above each floor, lower than the 0.5 used for
                        // the end point.
                        val toZ = ViewController.toZ(node.model.topHeight.h + 0.1f) + offset.z
                        val nextPos = Vector3(
                            toX,
                            toY,
                            toZ
                        )

                        val hopDir = (nextPos - lastPos)

                        val tempDir = Vector2(hopDir.x, hopDir.y).nor()
                        // Rotation is set at the start of each hop from that hop's X/Y direction;
                        // height change is ignored.
                        seq.addAction(ExtActions.execute { (effect.view as VFXActor).rotation = if(wDir) tempDir.angle() else 0f })

                        seq.addAction(ExtActions.moveTo(nextPos.x, nextPos.y, nextPos.z, singleDuration))
                        lastPos = nextPos
                    }

                    //end
                    seq.addAction(ExtActions.execute{
                        // Order on arrival: mark the command done, trigger the optional shock wave
                        // at the actor's position, then remove the actor.
                        onCommandDone()
                        if(afterShock)
                            Global.vc.setShockWave(vfx.x, vfx.y)
                        (effect.view as VFXActor).remove()
                    })

                    (effect.view as VFXActor).addAction(seq)
                } ?: run { onCommandDone(); vfx.remove() }
            } else { onCommandDone(); vfx.remove() }
        }
        else if(projType == EProjectileType.Arrow){
            // Arrows always take 0.45 seconds, replacing any configured or length-scaled duration;
            // the rumble also uses this value.
            duration = 0.45f;
            if (wDir) {
                (effect.view as? VFXActor)?.rotation = ExtActions.getInitialRot(startVector3, endVector3, duration)
                (effect.view as VFXActor).addAction(
                    ExtActions.jumpToWDir(endVector3.x, endVector3.y, endVector3.z, duration)
                            then
                            ExtActions.execute{
                                onCommandDone()
                                if(afterShock)
                                    Global.vc.setShockWave(vfx.x, vfx.y)
                                (effect.view as VFXActor).remove()
                            }
                )
            } else {
                (effect.view as VFXActor).addAction(
                    ExtActions.jumpTo(endVector3.x, endVector3.y, endVector3.z, duration)
                            then
                            ExtActions.execute{
                                onCommandDone()
                                if(afterShock)
                                    Global.vc.setShockWave(vfx.x, vfx.y)
                                (effect.view as VFXActor).remove()
                            }
                )
            }
        } else if(projType == EProjectileType.Parabolic){
            // Same jump as the arrow but with the configured duration and no preset initial
            // rotation.
            if (wDir) {
                (effect.view as VFXActor).addAction(
                    ExtActions.jumpToWDir(endVector3.x, endVector3.y, endVector3.z, duration)
                            then
                            ExtActions.execute{
                                onCommandDone()
                                if(afterShock)
                                    Global.vc.setShockWave(vfx.x, vfx.y)
                                (effect.view as VFXActor).remove()
                            }
                )
            } else {
                (effect.view as VFXActor).addAction(
                    ExtActions.jumpTo(endVector3.x, endVector3.y, endVector3.z, duration)
                            then
                            ExtActions.execute{
                                onCommandDone()
                                if(afterShock)
                                    Global.vc.setShockWave(vfx.x, vfx.y)
                                (effect.view as VFXActor).remove()
                            }
                )
            }
        }
        else if(rolling){
            (effect.view as VFXActor).rotation = if(wDir) flightDir.angle() else 0f
            (effect.view as VFXActor).addAction(
                (
                    ExtActions.moveTo(endVector3.x, endVector3.y, endVector3.z, duration, interpolation)
                            then
                            Actions.delay(0.3f)
                            then
                            ExtActions.moveTo(startVector3.x, startVector3.y, startVector3.z, duration, interpolation)
                            then
                            ExtActions.execute{
                                // clearActions also stops the endless spin-and-sound loop running
                                // alongside the move.
                                onCommandDone()
                                if(afterShock)
                                    Global.vc.setShockWave(vfx.x, vfx.y)
                                (effect.view as VFXActor).clearActions()
                                (effect.view as VFXActor).remove()
                            }
                ) along
                        Actions.forever(
                            ExtActions.execute{
                                // The parallel pair lasts 0.25 seconds, so the sound repeats four
                                // times a second while the actor spins 720 degrees each round, for
                                // a total of two moves of duration plus a 0.3 second pause.
                                SoundManager.playSound(soundName ?: "")
                            } along Actions.rotateBy(720f, 0.25f)
                        )
            )
        }
        else {
            (effect.view as VFXActor).addAction(
                ExtActions
                    .moveTo(endVector3.x, endVector3.y, endVector3.z, duration, interpolation)
                        then
                        ExtActions.execute{
                            // Default straight flight using the configured interpolation.
                            onCommandDone()
                            if(afterShock)
                                Global.vc.setShockWave(vfx.x, vfx.y)
                            (effect.view as VFXActor).remove()
                        }
            )
            (effect.view as VFXActor).rotation = if (wDir) flightDir.angle() else 0f
        }

        (effect.view as VFXActor).start()
        (effect.view as VFXActor).model.continuous = true

        // Rumble length in milliseconds is duration × 1000 − 30, so 0.8 seconds gives 770 and an
        // arrow gives 420.
        if(rumbleIndex >= 0){
            when(rumbleIndex){
                0 -> {
                    Global.vc.rumble(0.07f, 0.07f, (duration*1000).toInt() -30)
                }
                1->{
                    Global.vc.rumble(0.25f, 0.25f, (duration*1000).toInt() -30)
                }
            }
        }
    }

    /**
     * Nothing is cleared, so flags and the effect model keep their values between uses.
     */
    override fun reset() {}
}
