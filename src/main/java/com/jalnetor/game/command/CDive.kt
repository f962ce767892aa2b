/*
 * Performs a dive in four steps. applyModelChange resolves the diver, treating a floor tile as its
 * content. It then records source and target coordinates and tiles, plus any model standing on a
 * different target tile. applyMotion raises the unit's view, attaches its main-hand weapon effect
 * while it is airborne, pauses, drops it onto the target tile, and on landing removes the effect,
 * shows the weapon, queues a splash for water pits and completes. applyMotion reads toFloor, so
 * applyModelChange must run first. undo puts a unit back on its recorded starting tile.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.VFXModel
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.VFXActor
import ktx.actors.then

class CDive(model: Model?, var dest: Model) : Command() {
    override val hasMotion = true

    override var name: String = "Dive"
    /**
     * May hold a FloorModel until applyModelChange replaces it with that tile's content.
     */
    var modelFrom: Model? = model
    /**
     * Assigned in applyModelChange only when a diver exists; reading from or to before that
     * throws.
     */
    lateinit var from: Coord
    lateinit var to: Coord
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null
    var modelTo: Model? = null

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        if (modelFrom is FloorModel) {
            modelFrom = (modelFrom as FloorModel).content
        }
        modelFrom?.also { modelFrom ->
            from = Coord(modelFrom.pos)
            to = Coord(dest.coord)

            fromFloor = mc.currentRoom?.get(from)
            toFloor = mc.currentRoom?.get(to)
            // modelTo is recorded only when the target differs from the source; a dive in place
            // leaves it null.
            if (from != to) {
                toFloor?.content?.also { modelTo = toFloor?.content }
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val modelFrom = modelFrom
        // Only units have a dive animation; any other model completes at once.
        if (modelFrom !is UnitModel) {
            onCommandDone()
            return
        }

        (modelFrom.view as? UnitView)?.also { view ->
            // the weapon effect is shown while the unit is in the air
            var vfxView: VFXActor? = null
            var overrideDir: ModelDir? = null
            // Without a main-hand item vuName is null, so no effect is created and the weapon is
            // never hidden.
            val vuName = modelFrom.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.vuName
            val tint = modelFrom.inventory?.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.color

            // The weapon effect is built when the rise finishes, not when it starts.
            val action = view.riseToSkyAction()
                .then(ExtActions.execute {
                    vuName?.also {
                        val vu = Global.assets.getVU(it)
                        val effect = VFXModel()
                        effect.modelDir = overrideDir ?: modelFrom.modelDir
                        effect.vuName = vuName
                        effect.modelToAttach = modelFrom
                        effect.view = VFXActor(vu!!, effect)
                        // Offset depends on facing, e.g. DL gives x -7, y -8, z 10 and UR gives x
                        // 7, y -3, z 10; AB and BL attach with no offset.
                        when (modelFrom.modelDir.toDir()) {
                            Dir.DL -> effect.attachOffset = Vector3(-7f, -8f, 10f)
                            Dir.DR -> effect.attachOffset = Vector3(7f, -8f, 10f)
                            Dir.UL -> effect.attachOffset = Vector3(-7f, -3f, 10f)
                            Dir.UR -> effect.attachOffset = Vector3(7f, -3f, 10f)
                            Dir.AB -> effect.attachOffset = Vector3(0f, 0f, 0f)
                            Dir.BL -> effect.attachOffset = Vector3(0f, 0f, 0f)
                        }

                        effect.view?.model?.color = Color(tint)
                        effect.view?.match()
                        vfxView = (effect.view as? VFXActor)
                        vfxView?.setPos()
                        vfxView?.dir = modelFrom.modelDir.toDir()
                        vfxView?.start()
                        vfxView?.positionChanged()
                        effect.duration = 10f
                        // Set after start, the direction is forced to DL and the rotation to -90
                        // degrees, so the airborne effect keeps the same orientation whatever the
                        // unit's facing.
                        vfxView?.dir = Dir.DL
                        vfxView?.setRotation(-90f)
                        vfxView?.attach()

                        // The held weapon is hidden while the effect is shown and is shown again
                        // on landing.
                        view.hideMainWeapon()
                    }
                })


            view.addAction(
                action
                    .then(Actions.delay(.50f))
                    .then(view.fallFromSkyAction(toFloor))
                    .then(ExtActions.execute {
                        vfxView?.remove()
                        view.showMainWeapon()
                        toFloor?.also { tile ->
                            if (!tile.isPit())
                                return@also

                            // Water pits queue a half-transparent splash effect with a light and a
                            // sound as a derived command.
                            if (tile.pitType == FloorModel.EPitType.WaterPit) {
                                val effect = CShowEffect("water_splash", tile, null, Vector3(0f, 0f, 0f))
                                effect.setLight(75f, "B")
                                effect.effectColor = Color(1f, 1f, 1f, .5f)
                                effect.soundName = "splash.wav"
                                cm.addDerivedCommand(effect)
                            }
                            // Spike pits skip view.match; every other pit type resyncs the view
                            // with the model.
                            if (tile.pitType != FloorModel.EPitType.SpikePit) {
                                view.match()
                            }
                        }
                        onCommandDone()
                    })
            )
        }
    }

    override fun undo(): Boolean {
        super.undo()
        // Only units are restored, and only when a source tile was recorded.
        modelFrom?.also {
            if (it is UnitModel) {
                fromFloor?.also { floor ->
                    Global.mc.currentRoom?.setUnit(it, floor, true)
                    it.view?.match()
                }
            }
        }
        // Returns false even after restoring the unit.
        return false
    }

    override fun reset() {
    }
}
