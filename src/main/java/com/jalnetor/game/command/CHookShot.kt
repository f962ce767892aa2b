/*
 * Pulls a unit to a target floor with a hookshot: the model change moves or swaps units at once,
 * and the motion plays the hook and the jump afterwards. applyModelChange must run first, since it
 * fills the start and target floors and the displaced occupant that applyMotion and undo read. A
 * unit pulled onto a pit is cleared from its start floor. If it is a character, it also gets a
 * queued placement at or near the pit and an unguardable stat change built from CPush.pitInfo.
 * Otherwise the pulled unit and any occupant trade floors.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.HookShotActor
import com.jalnetor.game.view.UnitView
import ktx.actors.then

/**
 * modelFrom may be a unit or a floor, dest supplies only the target coordinate, and caster is read
 * only in applyMotion as the point the hook flies from.
 */
class CHookShot(var modelFrom:Model?, var dest: Model, var caster: UnitModel?) : Command() {

    override var name = "Set Unit"
    override val hasMotion = true
    /**
     * Unit that stood on the target floor and is displaced by the pull; stays null when that floor
     * was empty.
     */
    var modelTo: Model? = null
    var fall = false
    lateinit var from: Coord
    lateinit var to: Coord
    /**
     * Floors at the start and target coordinates, kept for applyMotion and undo; null when there
     * is no current room or the lookup returns null.
     */
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null
    var rnd = false

    override  fun reset() {

    }
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // A floor target means the unit standing on it
        if(modelFrom is FloorModel)
            modelFrom = (modelFrom as FloorModel).content
        // When no model is resolved, for example an empty floor was given, the command changes
        // nothing and from and to stay uninitialised.
        modelFrom?.let { modelFrom->
            from = Coord(modelFrom.pos)
            to = Coord(dest.coord)

            fromFloor = mc .currentRoom?.get(from)
            toFloor = mc.currentRoom?.get(to)

            // Pulling a unit onto its own coordinate changes nothing, so nothing is added to
            // modelsChanged either.
            if (from != to) {
                if (toFloor?.content != null) {
                    modelTo = toFloor?.content
                    // The occupant leaves the room before the swap. In the pit branch it is placed
                    // on the start floor once the pulled unit has left it.
                    modelTo?.removeFromRoom()
                    modelTo?.let { cm.modelsChanged.add(it) }
                }
                if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "${modelFrom.pos} -> ${dest.pos}")
                // Pit branch: the pulled unit is taken off its start floor instead of being set
                // onto the pit.
                if (toFloor?.isPit() == true) {
                    val m = modelFrom as? UnitModel
                    // The unit is either the floor's direct content or the content of whatever
                    // stands on the floor, so both levels are checked before clearing.
                    if (fromFloor?.content == m) {
                        fromFloor?.content = null
                        m?.onRoom = false
                    } else if (fromFloor?.content?.content == m) {
                        fromFloor?.content?.content = null
                        m?.onRoom = false
                    }
                    modelTo?.setUnit(from)
                    // Only characters get the placement and the pit stat change; any other pulled
                    // unit stays off the room with no follow-up command.
                    if (m != null && m.unitType == EUnitType.CHAR) {
                        // Order differs by pit type: on a spike pit the stat change is added as a
                        // derived command before placement is queued, while on other pits
                        // placement is queued with runAfter ahead of the stat change.
                        if (toFloor?.pitType == FloorModel.EPitType.SpikePit) {
                            // pitInfo is copied so the shared CPush.pitInfo value itself is not
                            // handed to this stat change.
                            val cpush = CStatChange(m, null, CPush.pitInfo.copy(), true)
                            cpush.unGuardable=true
                            cm.addDerivedCommand(cpush)
                            cm.runAfter(CSetUnitOrNear(m, toFloor!!.coord))
                        } else {
                            cm.runAfter(CSetUnitOrNear(m, toFloor!!.coord))
                            val cpush = CStatChange(m, null, CPush.pitInfo.copy(), true)
                            cpush.unGuardable=true
                            cm.runAfter(cpush)
                        }
                    }
                } else {
                    // Plain swap: the pulled unit goes to the target, and the displaced occupant,
                    // if any, goes to the start floor.
                    modelFrom.setUnit(to)
                    modelTo?.setUnit(from)
                }
                cm.modelsChanged.add(modelFrom)

            }

        }
    }

    override fun applyMotion(cm: CommandManager) {

        super.applyMotion(cm)
        val modelFrom = modelFrom
        // Only a unit gets an animation; anything else finishes the command at once.
        if (modelFrom is UnitModel) {

            val hosActor=HookShotActor()

            val toFloor = toFloor
            val fromFloor = fromFloor
            val casterFloor=caster?.floor()
            // If any of the three floors is missing, the animation is skipped and the command
            // finishes immediately.
            if(fromFloor!=null&&toFloor!=null&&casterFloor!=null) {

                val toX = ViewController.toX(toFloor.xx, toFloor.yy)
                val toY = ViewController.toY(toFloor.xx, toFloor.yy)
                val toZ = ViewController.toZ(toFloor.topHeight.h)
                val fromX = ViewController.toX(fromFloor.xx, fromFloor.yy)
                val fromY = ViewController.toY(fromFloor.xx, fromFloor.yy)
                // Start and caster points sit half a height unit above the floor top, while the
                // landing point is on the top itself.
                val fromZ = ViewController.toZ(fromFloor.topHeight.h+0.5f)
                val casterX = ViewController.toX(casterFloor.xx, casterFloor.yy)
                val casterY = ViewController.toY(casterFloor.xx, casterFloor.yy)
                val casterZ = ViewController.toZ(casterFloor.topHeight.h+0.5f)
                hosActor.setPosition(Vector3(casterX,casterY,casterZ),Vector3(casterX,casterY,casterZ))

                Global.mc.currentRoom?.view?.addActor(hosActor)


                val view = modelFrom.view as? UnitView
                view?.floorState = UnitView.FloorState.onFloor

                val tMod=1f

                // Timeline with tMod = 1: the hook travels to the unit in 0.2 s, attaches it,
                // waits 0.2 s, then the unit jumps to the target in 0.2 s, for 0.6 s in total.
                val action = ExtActions.moveTo(fromX, fromY,fromZ, tMod * 0.2f).then(
                    ExtActions.execute {
                        hosActor.model.modelToAttach=modelFrom
                        hosActor.attachCurrentPosition()

                    }
                ).then(Actions.delay(tMod * 0.2f)).then(
                    ExtActions.execute {
                        view?.let {
                            it.addAction(
                                ExtActions.jumpTo(
                                    toX,
                                    toY,
                                    toZ,
                                    tMod * 0.2f
                                ).then(
                                    ExtActions.execute {
                                        // This reads the field, not the local toFloor, so it sees
                                        // whatever the field holds when the jump ends.
                                        this.toFloor?.let { tFloor ->
                                            if (tFloor.isPit()) {
                                                if (tFloor.pitType== FloorModel.EPitType.WaterPit) {
                                                    val cEffectHp = CShowEffect(
                                                        "water_splash",
                                                        tFloor,
                                                        null,
                                                        Vector3(0f, 0f, 0f)
                                                    )
                                                    cEffectHp.setLight(75f, "B")
                                                    cEffectHp.effectColor = Color(1f, 1f, 1f, 0.5f)
                                                    cEffectHp.soundName="splash.wav"
                                                    cm.addDerivedCommand(cEffectHp)
                                                }
                                                // Views on non-spike pits are rematched to their
                                                // model state; on a spike pit the view is left where
                                                // the jump put it.
                                                if (tFloor.pitType!= FloorModel.EPitType.SpikePit) {
                                                    it.match()

                                                }
                                            }
                                        }
                                        // The command completes only after the jump ends, and the
                                        // hook actor is removed at the same point.
                                        onCommandDone()

                                        hosActor.remove()

                                    }
                                )
                            )
                        }
                    }
                )

                hosActor.addAction(action)



            }
            else
                onCommandDone()
        }else
            onCommandDone()

    }

    /**
     * Restores both units to the floors saved in applyModelChange and rematches their views; the
     * pit follow-up commands are not touched here.
     */
    override fun undo(): Boolean {
        super.undo()
        // The occupant leaves the start floor first, since setUnit only fills an empty floor.
        (modelTo as? UnitModel)?.removeFromRoom()
        (modelFrom as? UnitModel)?.let { modelFrom->
            fromFloor?.let { f->
                (Global.mc.currentRoom)?.setUnit(modelFrom, f, true)
                (modelFrom.view)?.match()
            }
        }
        (modelTo as? UnitModel)?.let { mTo->
            toFloor?.let { t->
                (Global.mc.currentRoom)?.setUnit(mTo, t, true)
                (mTo.view)?.match()
            }
        }

        // The pulled unit goes back to its start floor and a swapped occupant to the target floor.
        return false
    }

}
