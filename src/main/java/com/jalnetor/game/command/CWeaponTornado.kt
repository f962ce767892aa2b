/*
 * Plays a main-hand weapon swing effect on a unit and lunges the unit's view toward its facing.
 * applyMotion reads the visual name and color from the main-hand gear and builds a VFXModel with a
 * VFXActor. It places the actor at an offset that depends on the unit's direction and sets it to
 * rotate around an anchor beside the unit. While this runs, the unit's view steps forward, holds,
 * and steps back. The unit stays in cm.modelsAnimRunning until that return step ends. The command
 * reports done after 0.15s, before the lunge finishes.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import ktx.actors.then
import ktx.math.plus
import ktx.math.times

class CWeaponTornado : Command {
    override var name = "Show effect"
    override val hasMotion = true
    /**
     * Must be a UnitModel by the time applyMotion runs, because the unchecked casts there throw
     * otherwise.
     */
    lateinit var modelToAttach: Model
    lateinit var floor: FloorModel
    var onFloor = false
    var durationRatio = 0f
    lateinit var offset: Vector3
    var perk: Perk? = null
    var offHand = false
    var vuName: String? = null
    var soundName: String? = null
    var effect: VFXModel? = null
    /**
     * When set, this overrides the unit's own modelDir for the effect model only. The offset and
     * rotation below still follow the unit's direction.
     */
    var dir: ModelDir? = null
    var tint: Color? = null
    var onTop = false

    constructor() : super()

    constructor(model: Model) : this() {
        onFloor = false
        modelToAttach = model
        durationRatio = .100f
        this.perk = perk
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)


        // This overwrites any vuName set beforehand. With no inventory or no main-hand gear it
        // becomes null, and then no effect, actor or rotation is set up, though the lunge still
        // runs.
        vuName = (modelToAttach as UnitModel).inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.vuName

        tint = (modelToAttach as UnitModel).inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.color
        soundName?.let { SoundManager.playSoundRandomPitch(it) }
        vuName?.let {
            effect = VFXModel().apply {
                this@CWeaponTornado.dir?.let { modelDir = it } ?: kotlin.run { modelDir = this@CWeaponTornado.modelToAttach.modelDir }
                vuName = this@CWeaponTornado.vuName ?: ""
                this.modelToAttach = this@CWeaponTornado.modelToAttach
            }
        }


        val wt = (modelToAttach as? UnitModel)?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType
        val dir = modelToAttach.modelDir.toDir()

        // Lower-facing directions sit lower and farther out along the facing. For example, DL is
        // (0,5,12) plus DL's vector scaled by 12, while UL is (-4,10,2) plus UL's vector scaled by
        // only 6.
        offset = when(dir) {
            Dir.DL -> Vector3(0f, 5f, 12f) + Dir.DL.toVector2()*12f
            Dir.DR -> Vector3(0f, 5f, 12f) + Dir.DR.toVector2()*12f
            Dir.UL -> Vector3(-4f, 10f, 2f) + Dir.UL.toVector2()*6f
            Dir.UR -> Vector3(4f, 10f, 2f) + Dir.UR.toVector2()*6f
            else -> TODO()
        }

        effect?.attachOffset = offset

        val vu = Global.assets.getVU(vuName)
        effect?.apply {
            // vu!! is reached only when effect exists, which happens only when vuName was
            // non-null.
            view = (effect ?: VFXModel()).let {
                VFXActor(vu!!, it)
            }.apply {
                // With onFloor set, both the model height and the view height are zeroed, so the
                // effect draws at ground level.
                if (onFloor) {
                    model.modelHeight = Height.zero()
                    viewHeight = 0f
                }
                // The onTop flag sets compareIndex to -1.
                if (this@CWeaponTornado.onTop) {
                    this.compareIndex = -1
                }
            }
        }

        effect?.view?.model?.color = Color(tint)

        effect?.view?.match()

        val vfxActor = effect?.view as? VFXActor
        vfxActor?.setPos()
        vfxActor?.dir = modelToAttach.modelDir.toDir()

        vfxActor?.start()

        vfxActor?.positionChanged()

        // The lunge distance is the facing direction's vector scaled by 8, and it is undone
        // exactly by the reverse moveBy below.
        val moveVec = modelToAttach.modelDir.toDir().toVector2()*8
        val unitView = modelToAttach.view as? UnitView
        val unitModel = modelToAttach as? UnitModel
        unitModel?.let { cm.modelsAnimRunning.add(unitModel) }

        effect?.duration = .3f

        // The effect swings around an anchor beside the unit, starting from the side opposite its facing
        vfxActor?.rotAnchored = true
        // The swing covers 330 degrees from fromRot, anchored 30 units sideways and 15 units
        // vertically from the visual's anchor, mirrored per direction. For example, facing DL
        // starts at UR's rotation and ends at that rotation plus 330.
        vfxActor?.duration = .24f
        val dir2 = modelToAttach.modelDir.toDir()
        when(dir2) {
            Dir.DL -> {
                vfxActor?.rotAnchorX = vu.anchorX + 30f
                vfxActor?.rotAnchorY = vu.anchorY + 15f
                vfxActor?.fromRot = Dir.UR.toRot()
                vfxActor?.toRot = (vfxActor?.fromRot ?: 0f)+330f
            }
            Dir.DR -> {
                vfxActor?.rotAnchorX = vu.anchorX - 30f
                vfxActor?.rotAnchorY = vu.anchorY + 15f
                vfxActor?.fromRot = Dir.UL.toRot()
                vfxActor?.toRot = (vfxActor?.fromRot ?: 0f)+330f
            }
            Dir.UL -> {
                vfxActor?.rotAnchorX = vu.anchorX + 30f
                vfxActor?.rotAnchorY = vu.anchorY - 15f
                vfxActor?.fromRot = Dir.DR.toRot()
                vfxActor?.toRot = (vfxActor?.fromRot ?: 0f)+330f
            }
            Dir.UR -> {
                vfxActor?.rotAnchorX = vu.anchorX - 30f
                vfxActor?.rotAnchorY = vu.anchorY - 15f
                vfxActor?.fromRot = Dir.DL.toRot()
                vfxActor?.toRot = (vfxActor?.fromRot ?: 0f)+330f
            }
	        else -> {}
        }
        unitView?.setAnim(EAnim.ATTACK)

        // Hiding the unit's weapon here stops two weapons from showing while the ghost rotation
        // plays. The end of the lunge sequence shows the weapon again.
        vfxActor?.addAction(ExtActions.execute{
            unitView?.hideMainWeapon()
            vfxActor.ghostRotation = true
        })
        val acView = modelToAttach.view as? UnitView
        acView?.let{

            // Timing: forward in 0.02s, hold 0.4s, back in 0.13s, for 0.55s in total. Only then
            // does the unit go idle, show its weapon again, and leave modelsAnimRunning.
            val moveBy = Actions.moveBy(moveVec.x, moveVec.y, .02f)
            val seq = moveBy.then( Actions.delay(.4f))
            (seq.then(Actions.moveBy(-moveVec.x, -moveVec.y, .13f))).then(ExtActions.execute{
                unitView?.setAnim(EAnim.IDLE)
                unitView?.showMainWeapon()
                    unitModel?.let { cm.modelsAnimRunning.remove(unitModel) }
            }).let{acView.addAction(it)}
        }

        vfxActor?.let {
            // Without a current room view, the actor is never added to a stage.
            Global.mc.currentRoom?.view?.addActor(vfxActor)
        }

        Global.mc.currentRoom?.view?.let{
            // Completion fires after 0.15s, well before the 0.55s lunge ends. Without a current
            // room view, onCommandDone is never called from here.
            it.addAction(Actions.delay(.15f).then(ExtActions.execute {onCommandDone() }))
        }
    }

    /**
     * Nothing is cleared, so fields such as vuName, tint and effect keep their values from the
     * last run.
     */
    override fun reset() {

    }
}
