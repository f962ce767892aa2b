/*
 * Plays a unit's weapon attack. The effect's visual and tint come from the unit's main-hand or
 * off-hand gear. A VFXActor is placed by a per-direction offset, then animated together with the
 * unit's own view: spear attacks thrust the effect out and back, and other weapons sweep it
 * through a rotation about an anchor point. While the unit's lunge plays, the unit model sits in
 * the command manager's modelsAnimRunning set, and it is removed when that lunge sequence ends.
 * modelToAttach must be set before applyMotion and must be a UnitModel, because the gear lookups
 * cast it without a check.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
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
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import ktx.actors.then
import ktx.math.times

class CWeaponSwing : Command {
    override var name = "Show effect"
    override val hasMotion: Boolean
        get() = true
    /**
     * Created in applyMotion only when the chosen gear slot has a vuName; otherwise it stays null
     * and every effect?-chained step after that does nothing.
     */
    var effect: VFXModel? = null
    var soundName: String? = null

    lateinit var modelToAttach: Model

    var durationRatio = 0f
    var onTop = false

    var perk: Perk? = null

    var vuName: String? = null
    var onFloor = false
    var tint: Color? = null
    var dir: ModelDir? = null
    /**
     * Selects the off-hand gear slot, the off-hand offset table, the ATTACK_OFF animation and the
     * hiding of the off-hand weapon instead of the main one.
     */
    var offHand = false
    /**
     * Filled from a per-direction table inside applyMotion, then copied to the effect's
     * attachOffset; reading it before applyMotion runs throws because it is lateinit.
     */
    lateinit var offset: Vector3
    lateinit var floor: FloorModel


    override fun reset() {
        //nothing
    }

    public constructor()

    public constructor(model: Model) : this() {
        onFloor = false
        modelToAttach = model
        durationRatio = 0.1f
        perk = perk
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // vuName and tint both come from the same slot; a missing inventory or an empty slot
        // leaves both null.
        if (offHand) {
            vuName = (modelToAttach as UnitModel).inventory?.get(EInventorySlots.GEAR_OFF_HAND)
                ?.vuName
            tint = (modelToAttach as UnitModel).inventory?.get(EInventorySlots.GEAR_OFF_HAND)
                ?.color
        } else {
            vuName = (modelToAttach as UnitModel).inventory?.get(EInventorySlots.GEAR_MAIN_HAND)
                ?.vuName
            tint = (modelToAttach as UnitModel).inventory?.get(EInventorySlots.GEAR_MAIN_HAND)
                ?.color
        }

        soundName?.let { SoundManager.playSoundRandomPitch(it) }

        if (vuName != null) {
            effect = VFXModel().apply { vuName = this@CWeaponSwing.vuName ?: "" }
            effect?.modelToAttach = modelToAttach
        }

        // Always read from the main hand. At the spear check further down, this is tested before
        // offHand, so a unit with a spear in its main hand gets the thrust motion even when
        // offHand is set.
        val mainWeaponType = ((modelToAttach as? UnitModel)?.inventory?.get(EInventorySlots.GEAR_MAIN_HAND)?.weaponType)


        if (offHand) {
            offset = when ((modelToAttach.modelDir).toDir()!!) {
                Dir.DL -> Vector3(-15f, -13f, 20f)
                Dir.DR -> Vector3(15f, -13f, 20f)
                Dir.UR -> Vector3(14f, -2f, 20f)
                Dir.UL -> Vector3(-14f, -2f, 20f)
                else -> TODO()
            }
        } else if (mainWeaponType == ItemModel.EWeaponType.Spear) {
            //spear attack
            offset = when ((modelToAttach.modelDir).toDir()!!) {
                Dir.DL -> Vector3(0f, -8f, 13f)
                Dir.DR -> Vector3(0f, -8f, 13f)
                Dir.UR -> Vector3(10f, -3f, 13f)
                Dir.UL -> Vector3(-10f, -3f, 13f)
                else -> TODO()
            }
        } else {
            offset = when ((modelToAttach.modelDir).toDir()!!) {
                Dir.DL -> Vector3(0f, 5f, 12f)
                Dir.DR -> Vector3(0f, 5f, 12f)
                Dir.UR -> Vector3(4f, 17f, 2f)
                Dir.UL -> Vector3(-4f, 17f, 2f)
                else -> TODO()
            }
        }

        effect?.attachOffset = offset
        val vu = Global.assets.getVU(vuName)
        effect?.view = VFXActor(vu!!, effect ?: VFXModel()).apply {
            // onFloor zeroes both the model height and the view height so the effect sits at
            // ground level; onTop sets compareIndex to -1.
            if (onFloor) {
                model.modelHeight = Height.zero()
                viewHeight = 0f
            }
            if (onTop) compareIndex = -1
        }

        // Copies the tint into a new Color, so later changes to the effect's color leave the gear
        // item's color untouched.
        effect?.view?.model?.color = Color(tint)

        effect?.view?.match()
        val vuActor = (effect?.view as VFXActor?)
        vuActor?.setPos()
        vuActor?.dir = modelToAttach.modelDir.toDir()
        vuActor?.start()
        vuActor?.positionChanged()

        // Facing vector scaled by 4. For a direction vector of (1, 0), atkDir is (4, 0): the spear
        // effect then moves out 32 and back 22, and the unit view lunges 12 and returns.
        val atkDir = modelToAttach.modelDir.toDir()!!.toVector2().times(4)

        val actor = modelToAttach.view
        val unitView = actor as? UnitView
        val unitModel = modelToAttach as? UnitModel
        // Marks the unit as busy; each unit action chain below removes it again as its last step.
        unitModel?.let { cm.modelsAnimRunning.add(it) }

        // The spear's direction is fixed to DL and its rotation is taken from the facing, so one
        // DL sprite is turned to point in the attack direction.
        if (mainWeaponType == ItemModel.EWeaponType.Spear) {
            //spear attack
            vuActor?.ghostEffect = true
            effect?.duration = 10f
            vuActor?.dir = Dir.DL
            vuActor?.rotation = modelToAttach.modelDir.toDir()?.toRot() ?: 0f
            // The main weapon is hidden while the thrust effect is shown, and shown again in the
            // same step that removes the effect actor.
            vuActor?.addAction(
                ExtActions.execute { unitView?.hideMainWeapon() }
                    .then(moveBy(atkDir.x * 8f, atkDir.y * 8f, 0.05f))
                    .then(moveBy(-atkDir.x * 5.5f, -atkDir.y * 5.5f, 0.05f))
                    .then(ExtActions.execute {
                        vuActor.remove()
                        unitView?.showMainWeapon()
                    })
            )
            (modelToAttach.view as UnitView).addAction(
                moveBy(atkDir.x * 3f, atkDir.y * 3f, 0.02f)
                    .then(delay(0.3f))
                    .then(moveBy(-atkDir.x * 3f, -atkDir.y * 3f, 0.05f))
                    .then(ExtActions.execute { unitView?.setAnim(EAnim.IDLE) })
                    .then(ExtActions.execute { unitModel?.let { cm.modelsAnimRunning.remove(it) } })
            )
        } else {
            effect?.duration = 0.5f
            // With rotAnchored set, the sweep from fromRot to toRot turns about
            // rotAnchorX/rotAnchorY rather than about the actor's origin.
            vuActor?.rotAnchored = true

            // The off hand flips the effect's direction. It anchors on the opposite diagonal,
            // nudged by 12 and 6, and the final +180 on both ends shifts the arc. For DL: fromRot
            // = DL.toRot() + 360 and toRot = DL.toRot() + 180.
            if (offHand) {
                vuActor?.apply {
                    dir = dir.opposite()!!
                    when (modelToAttach.modelDir.toDir()!!) {
                        Dir.DL -> {
                            fromRot = Dir.DL.toRot() + 180f
                            toRot = Dir.DL.toRot() - 0f
                            rotAnchorX = vu.getAnchorX(Dir.UR) - 12f
                            rotAnchorY = vu.getAnchorY(Dir.UR) - 6f
                        }

                        Dir.DR -> {
                            fromRot = Dir.DL.toRot() - 180f
                            toRot = Dir.DL.toRot() + 0f
                            rotAnchorX = vu.getAnchorX(Dir.UL) + 12f
                            rotAnchorY = vu.getAnchorY(Dir.UL) - 6f
                        }

                        Dir.UR -> {
                            fromRot = Dir.DL.toRot() - 180f
                            toRot = Dir.DL.toRot() + 0f
                            rotAnchorX = vu.getAnchorX(Dir.DL) + 12f
                            rotAnchorY = vu.getAnchorY(Dir.DL) + 6f
                        }

                        Dir.UL -> {
                            fromRot = Dir.DL.toRot() + 180f
                            toRot = Dir.DL.toRot() - 0f
                            rotAnchorX = vu.getAnchorX(Dir.DR) - 12f
                            rotAnchorY = vu.getAnchorY(Dir.DR) + 6f
                        }

                        else -> {}
                    }
                    fromRot += 180f
                    toRot += 180f
                }
            } else {
                // Every case measures its angles from Dir.DL.toRot(), whatever the facing. DL and
                // UL start 180 below that base, DR and UR start 180 above it, and all end on the
                // base itself. Anchors are the facing's own anchor nudged by 20 and 10.
                vuActor?.apply {
                    when (modelToAttach.modelDir.toDir()!!) {
                        Dir.DL -> {
                            rotAnchorX = vu.getAnchorX(Dir.DL) + 20f
                            rotAnchorY = vu.getAnchorY(Dir.DL) + 10f
                            fromRot = Dir.DL.toRot() - 180f
                            toRot = Dir.DL.toRot()
                        }

                        Dir.DR -> {
                            rotAnchorX = vu.getAnchorX(Dir.DR) - 20f
                            rotAnchorY = vu.getAnchorY(Dir.DR) + 10f
                            fromRot = Dir.DL.toRot() + 180f
                            toRot = Dir.DL.toRot()
                        }

                        Dir.UR -> {
                            rotAnchorX = vu.getAnchorX(Dir.UR) - 20f
                            rotAnchorY = vu.getAnchorY(Dir.UR) - 10f
                            fromRot = Dir.DL.toRot() + 180f
                            toRot = Dir.DL.toRot()
                        }

                        Dir.UL -> {
                            rotAnchorX = vu.getAnchorX(Dir.UL) + 20f
                            rotAnchorY = vu.getAnchorY(Dir.UL) - 10f
                            fromRot = Dir.DL.toRot() - 180f
                            toRot = Dir.DL.toRot()
                        }

                        else -> TODO()
                    }
                }
            }

            // The effect's first action hides the off-hand weapon and turns on ghostRotation. The
            // unit lunge takes 0.02 + 0.4 + 0.13 = 0.55 s, longer than the effect's 0.5 s
            // duration, and only then restores IDLE and the weapon.
            if (offHand) {
                unitView?.setAnim(EAnim.ATTACK_OFF)
                vuActor?.addAction(ExtActions.execute {
                    unitView?.hideOffWeapon()
                    vuActor.ghostRotation = true
                })
                (modelToAttach.view as UnitView).addAction(
                    moveBy(atkDir.x * 3f, atkDir.y * 3f, 0.02f)
                        .then(delay(0.4f))
                        .then(moveBy(-atkDir.x * 3f, -atkDir.y * 3f, 0.13f))
                        .then(ExtActions.execute {
                            unitView?.setAnim(EAnim.IDLE)
                            unitView?.showOffWeapon()
                            unitModel?.let { cm.modelsAnimRunning.remove(it) }
                        })
                )
            } else {
                //main hand
                unitView?.setAnim(EAnim.ATTACK)

                vuActor?.addAction(ExtActions.execute {
                    unitView?.hideMainWeapon()
                    vuActor.ghostRotation = true
                })

                (modelToAttach.view as? UnitView)?.addAction(
                    moveBy(atkDir.x * 3f, atkDir.y * 3f, 0.02f)
                        .then(delay(0.4f))
                        .then(moveBy(-atkDir.x * 3f, -atkDir.y * 3f, 0.13f))
                        .then(ExtActions.execute {
                            unitView?.setAnim(EAnim.IDLE)
                            unitView?.showMainWeapon()
                            unitModel?.let { cm.modelsAnimRunning.remove(it) }
                        })
                )
            }
        }

        // The effect is only drawn once it is added to the current room's view; with no room, it
        // is never shown.
        if (vuActor != null) {
            Global.mc.currentRoom?.view?.addActor(vuActor)
        }

        // The command reports done after 0.15 s, well before the 0.37 s or 0.55 s lunge ends.
        // Until then, modelsAnimRunning is what still marks the unit as busy. With no room view,
        // onCommandDone is not called here.
        Global.mc.currentRoom?.view?.addAction(delay(0.15f).then(ExtActions.execute {
            onCommandDone()
        }))
    }
}
