/*
 * Plays a cleave swing for a unit. applyMotion reads the unit's main-hand gear and builds a
 * VFXActor for that item's visual. It places the actor at an offset chosen by facing and sweeps
 * its rotation around a shifted anchor. Meanwhile the unit view plays the attack animation, lunges
 * along its facing and comes back. The command reports done after 0.15 s, but the unit stays in
 * modelsAnimRunning until its own action chain ends.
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

/**
 * Shows and starts effect on modelToAttach
 */

class CCleave() : Command() {

    override var name: String = "Show effect"
    override val hasMotion: Boolean = true

    var soundName: String? = null
    var effect: VFXModel? = null
    var tint: Color? = null
    var onFloor: Boolean = false
    var onTop: Boolean = false
    var vuName: String? = null
    var offHand = false
    var durationRatio = 0f
    var perk: Perk? = null
    lateinit var offset: Vector3

    lateinit var modelToAttach: Model
    lateinit var floor: FloorModel
    var dir: ModelDir? = null

    /**
     * Attaches the swing to the given model with durationRatio 0.1; soundName, dir, onTop and the
     * other options keep their defaults unless set afterwards.
     */
    constructor(
        model: Model,
    ) : this() {
        onFloor = false
        modelToAttach = model
        durationRatio = .1f
        this.perk = perk
    }

    override fun reset() {}
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // The main-hand item drives the visual: its vuName picks the effect and its color tints
        // it. With no item, vuName is null and no new effect model is built.
        val item = (modelToAttach as UnitModel).inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)

        vuName = item?.vuName
        tint = item?.color
        soundName?.let { SoundManager.playSoundRandomPitch(it) }

        if (vuName != null) effect = VFXModel().apply {
            // A dir set on the command overrides the attached model's own facing for the effect
            // model.
            modelDir = this@CCleave.dir ?: this@CCleave.modelToAttach.modelDir
            this@CCleave.vuName?.let { this.vuName = it }
            this.modelToAttach = this@CCleave.modelToAttach
        }

        val weaponType = (modelToAttach as? UnitModel)?.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.weaponType
        // The offset is chosen by facing. For example, UR gives (4, 10, 2) plus the UR direction
        // vector scaled by 6, while DR and DL share (0, 5, 12) plus their vector scaled by 12.
        offset =
            when (modelToAttach.modelDir.toDir()) {
                Dir.UR -> Vector3(4f, 10f, 2f) + Dir.UR.toVector2() * (3f * 2f)
                Dir.UL -> Vector3(-4f, 10f, 2f) + Dir.UL.toVector2() * (3f * 2f)
                Dir.DR -> Vector3(0f, 5f, 12f) + Dir.DR.toVector2() * 12f
                Dir.DL -> Vector3(0f, 5f, 12f) + Dir.DL.toVector2() * 12f
                else -> TODO()
            }

        effect?.attachOffset = offset
        val vu = Global.assets.getVU(vuName)

        effect?.view = VFXActor(vu!!, (effect ?: VFXModel())).apply {
            if (onFloor) {
                model.modelHeight = Height.zero()
                viewHeight = 0f
            }
            if (onTop) compareIndex = -1
        }

        // A new Color is built from the tint, so later changes to the effect's color leave the
        // item's color untouched.
        effect?.view?.model?.color = Color(tint)

        effect?.view?.match()
        val actorEffect = effect?.view as? VFXActor
        actorEffect?.setPos()
        actorEffect?.dir = modelToAttach.modelDir.toDir()
        actorEffect?.start()
        actorEffect?.positionChanged()

        // This is the lunge vector, the facing vector scaled by 8, used by the unit view's moveBy
        // out and back; it shadows the dir field.
        val dir = modelToAttach.modelDir.toDir().toVector2() * 8f


        val unitView = (modelToAttach.view as? UnitView)
        val unitModel = (modelToAttach as? UnitModel)
        // The unit is removed again only in the last step of the unit view's action chain below.
        unitModel?.let { cm.modelsAnimRunning.add(it) } // lock cmd end
        effect?.duration = .5f

        /**
         * Rotate effect
         */
        actorEffect?.apply {
            rotAnchored = true
            val dir = (modelToAttach.modelDir.toDir())

            // Each facing mirrors the anchor by 30 in x (minus for right-facing) and 15 in y (plus
            // for down-facing). All angles are relative to DL's rotation. Up facings sweep 225
            // degrees (UR runs 165 to -60), and down facings sweep 195 (DL runs -90 to 105).
            when (dir) {
                Dir.UR -> {
                    rotAnchorX = vu.anchorX - 30f
                    rotAnchorY = vu.anchorY - 15f
                    fromRot = 165f + Dir.DL.toRot()
                    toRot = -60f + Dir.DL.toRot()
                }

                Dir.DR -> {
                    rotAnchorX = vu.anchorX - 30f
                    rotAnchorY = vu.anchorY + 15f
                    fromRot = 90f + Dir.DL.toRot()
                    toRot = -105f + Dir.DL.toRot()
                }

                Dir.DL -> {
                    rotAnchorX = vu.anchorX + 30f
                    rotAnchorY = vu.anchorY + 15f
                    fromRot = -90f + Dir.DL.toRot()
                    toRot = 105f + Dir.DL.toRot()
                }

                Dir.UL -> {
                    rotAnchorX = vu.anchorX + 30f
                    rotAnchorY = vu.anchorY - 15f
                    fromRot = -165f + Dir.DL.toRot()
                    toRot = 60f + Dir.DL.toRot()
                }

                else -> TODO()
            }
        }

        /**
         * ATTACK ANIM
         */
        unitView?.setAnim(EAnim.ATTACK)

        // This is queued on the effect actor, so the weapon is hidden only once the effect acts in
        // the room; showMainWeapon in the unit's chain undoes it.
        actorEffect?.addAction(ExtActions.execute {
            unitView?.hideMainWeapon()
            actorEffect.ghostRotation = true
        })

		// The chain runs 0.02 s out, 0.4 s hold and 0.13 s back, so idle, the weapon and the
		// unlock come about 0.55 s after the swing starts.
		unitView?.let {
			it.addAction(

			Actions.moveBy(dir.x, dir.y, .02f)
				.then(Actions.delay(.4f))
				.then(Actions.moveBy(-dir.x, -dir.y, .13f))
				.then(
					ExtActions.execute {
						unitView.setAnim(EAnim.IDLE)

						unitView.showMainWeapon()
						unitModel?.let { cm.modelsAnimRunning.remove(it) }
					})
        )
	}

        actorEffect?.let { Global.mc.currentRoom?.view?.addActor(it) }

        // The command is declared done after 0.15 s, well before the lunge ends; the
        // modelsAnimRunning entry keeps the unit marked busy until then.
        Global.mc.currentRoom?.view?.addAction(
            Actions.delay(.15f)
                .then(ExtActions.execute {
                    onCommandDone()
                })
        )
    }
}
