/*
 * Shows a visual effect that appears at the center of the current room, rises by dZ and then
 * hovers there. applyMotion builds a fresh VFXModel and VFXActor for the named visual unit,
 * optionally lights it and adds the actor to the room view. It then chains a rise, a completion
 * signal and an endless bob. The command reports done once the rise finishes, but the actor stays
 * on screen until endMotion removes it. The new effect is also stored in the command manager's
 * current target data so later steps can reach it.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EProjectileType
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LightingManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.view.VFXActor
import ktx.actors.then

class CShowEffectCenter : Command {

    override var name = "Show Effect Center"

    lateinit var fromPos : Vector2
    lateinit var to : Model

    lateinit var effect: VFXModel

    var speed = 1.0f
    var duration = 1.0f
    var lightSize = 0f
    var lightColor : String? = null
    var interpolation : Interpolation = Interpolation.pow2Out
    var rolling = false

    var excludeSameCoord = false

    var moveToPath = false
    var ghostTrail = false
    var wDir = true
    var dZ = 175f
    var offsetF = 0f

    var durationPerLength = false

    var rumbleIndex = -1

    var tint:Color? = null
    var effectColor:Color?= null

    lateinit var offset : Vector3

    var vuName:String? = null

    var relativeFromPos: Vector3? = null

    override val hasMotion: Boolean = true

    var soundName: String? = null
    var afterShock = false

    lateinit var projType : EProjectileType

    constructor(vuName:String) {
        effect = VFXModel()
        effect.vuName = vuName
        this.vuName = vuName
    }

    constructor()

    /**
     * The single lightSize is later passed as both size arguments of setLightInfo, and applyMotion
     * adds a light only when a color has been set.
     */
    fun setLight(lightSize:Float, color: String) {
        this.lightSize = lightSize
        this.lightColor = color
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

    }

    override fun endMotion(){
        super.endMotion()

        val view = effect.view
        // Only a VFXActor view is removed; this is what ends the effect, since its hover action
        // repeats forever.
        if(view is VFXActor) view.remove()
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        if(soundName!=null && !rolling) SoundManager.playSound(soundName!!)

        // Integer halves of the room size give the center tile; for example, a 9 by 7 room yields
        // 4 and 3, and with no room both fall back to 0.
        val fromX = (Global.mc.currentRoom?.SIZE_X ?: 0) / 2
        val fromY = (Global.mc.currentRoom?.SIZE_Y ?: 0) / 2

        val fromLogicalX = ViewController.toX(fromX,fromY)
        val fromLogicalY = ViewController.toY(fromX, fromY)
        val fromZ = ViewController.toZ(4f)


        fromPos = Vector2(fromLogicalX, fromLogicalY + fromZ)

        // A fixed 1.4 seconds replaces any duration set on the command, and the same value is used
        // as the visual unit's animation length.
        duration = 1.4f
        effect = VFXModel()
        cm.currentTargetData?.temp0 = effect
        effect.vuName = vuName ?: ""
        // Fails with a null pointer error if getVU returns null for this name.
        val vu = Global.assets.getVU(vuName)!!

        val actor = VFXActor(vu, effect)


        actor.x = fromLogicalX
        actor.logicalY = fromLogicalY
        actor.logicalZ = fromZ
        actor.ghostEffect = true

        vu.animationDuration = 1.4f
        effect.view = actor
        val hoverConst = 20f
        if(lightColor!=null) effect.setLightInfo(LightingManager.MyLight.ELightType.Point, lightSize, lightSize, lightColor!!)

        (effect.view as VFXActor).model.continuous = true
        (effect.view as VFXActor).createLight()

        Global.mc.currentRoom?.view?.addActor(effect.view as VFXActor)

        val duration = duration

        // With the default dZ of 175, the actor climbs from fromZ to fromZ + 175 over the 1.4
        // seconds.
        val from = Vector3(fromLogicalX, fromLogicalY, fromZ + dZ)
        val to = Vector3(fromLogicalX, fromLogicalY, fromZ)

        // Rise by dZ above the room center, then finish the command
        val actionSequence = (effect.view as VFXActor).run {
            // onCommandDone runs only after the rise, so the hover appended next keeps going after
            // the command completes; each hover cycle moves y up 20 and back down over 3 seconds.
            ExtActions.moveTo(from.x, from.y, from.z, duration, interpolation) then ExtActions.execute { onCommandDone() }
        }
        // Keep hovering up and down afterwards
        (effect.view as VFXActor).addAction(actionSequence then Actions.forever(Actions.moveBy(0f, hoverConst, 1.5f) then Actions.moveBy(0f, -hoverConst, 1.5f)))

        (effect.view as VFXActor).rotation = 0f
        (effect.view as VFXActor).start()


    }

    override fun reset() {
    }
}
