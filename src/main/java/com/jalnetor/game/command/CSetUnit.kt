/*
 * Moves a unit to a destination floor, swapping it with any unit already there, or dropping it
 * into a pit, and then animates the move. applyModelChange works out the target coordinate,
 * updates the room model, records the changed models and queues pit damage. applyMotion reads
 * toFloor, fromFloor and modelTo, which applyModelChange sets, so it must run after it. undo also
 * reads fromFloor to put the unit back. Each animation branch ends in onCommandDone once its
 * actions finish.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.showEffect
import ktx.actors.plusAssign
import ktx.actors.then

/**
 * modelFrom may be a unit or a floor, and a floor is replaced by the unit standing on it; dest
 * only supplies the default destination coordinate.
 */
class CSetUnit(
  var modelFrom: Model?,
  var dest: Model
) : Command() {

  /**
   * rndInTargets and rndOutsideTargets change how the destination is picked; jump, fall and
   * showMove choose the animation and are checked in that order, with the swap effect as the
   * fallback.
   */
  var rndInTargets: Boolean  = false
  var fall: Boolean = false
  var jump: Boolean = false
  var showMove: Boolean = false

  override var name: String = "Set Unit"
  override val hasMotion: Boolean = true

  /**
   * from and to are assigned only in applyModelChange, and only when there is a model to move.
   */
  lateinit var to: Coord
  var toFloor: FloorModel? = null
  lateinit var from: Coord

  /**
   * The unit found on the destination floor, which is sent to the origin coordinate in a swap.
   */
  var modelTo: Model? = null

  var rndOutsideTargets: Boolean = false
  var fromFloor: FloorModel? = null

  override fun applyModelChange(mc: ModelController, cm: CommandManager) {
    super.applyModelChange(mc, cm)
    var movedModel = modelFrom
    if (movedModel is FloorModel) {
      // a floor was given, so the unit standing on it is moved
      modelFrom = movedModel.content
      movedModel = modelFrom
    }
    if (movedModel != null) {
      from = Coord(movedModel.pos)
      // With rndInTargets, a random node flagged isTarget in the current target data is chosen;
      // with no such node the destination falls back to dest.
      if (rndInTargets) {
        val availableTargets =
          cm.currentTargetData?.targetList?.filter { p -> p.isTarget }
        if (availableTargets != null && availableTargets.isNotEmpty()) {
          val target: ModelNode = availableTargets.getRandom()
          to = Coord(target.model.coord)
        } else {
          to = Coord(dest.coord)
        }
      } else if (rndOutsideTargets) {
        // With rndOutsideTargets, the destination is a random empty floor that is not one of the
        // flagged targets; it falls back to dest when there are no targets or every empty floor is
        // a target.
        val emptyFloors = Global.mc.currentRoom?.getEmptyFloors(false)
        val availableTargets = cm.currentTargetData?.targetList?.filter { p -> p.isTarget }?.map { t -> t.model }
        if (availableTargets != null) {
          emptyFloors?.removeAll(availableTargets)
          if (availableTargets.isNotEmpty() && emptyFloors != null && emptyFloors.isNotEmpty()) {
            val target: FloorModel = emptyFloors.getRandom()
            to = Coord(target.coord)
          } else {
            to = Coord(dest.coord)
          }
        } else {
          to = Coord(dest.coord)
        }
      } else {
        to = Coord(dest.coord)
      }

      fromFloor = mc.currentRoom?.get(from)
      toFloor = mc.currentRoom?.get(to)
      // Moving onto the same coordinate changes nothing and adds nothing to modelsChanged.
      if (from != to) {
        // do we need to swap the units?
        if (toFloor?.content != null) {
          modelTo = toFloor?.content
          modelTo?.removeFromRoom()
          modelTo?.let { cm.modelsChanged.add(it) }
        }
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
          Gdx.app.debug("DEBUG", "${movedModel.pos} -> ${dest.pos}")
        }

        // are we going to fall in a pit?
        if (toFloor != null && toFloor!!.isPit()) {
          // the unit is taken off the map and the stat change
          // for the pit damage is queued up
          var unitModel: UnitModel? = null
          if (movedModel is UnitModel) {
            unitModel = movedModel
            // The unit may sit directly on the floor or on something that stands on the floor, so
            // whichever slot holds it is cleared.
            if(fromFloor?.content == movedModel) {
              fromFloor?.content = null
              movedModel.onRoom = false
            } else if(fromFloor?.content?.content == movedModel) {
              fromFloor?.content?.content = null
              movedModel.onRoom = false
            }
          }

          // Only CHAR units are repositioned and damaged, and the order depends on the pit. For a
          // spike pit the damage is a derived command and the repositioning runs after it; for
          // other pits the repositioning is queued first and the damage after it.
          if (unitModel != null && unitModel.unitType == EUnitType.CHAR) {
            if (toFloor!!.pitType == FloorModel.EPitType.SpikePit) {
              val sc = CStatChange(
                unitModel, null,
                CPush.pitInfo.copy(), true
              )
              sc.unGuardable = true
              cm.addDerivedCommand(sc)
              cm.runAfter(CSetUnitOrNear(unitModel, toFloor!!.coord))
            } else {
              cm.runAfter(CSetUnitOrNear(unitModel, toFloor!!.coord))

              val sc = CStatChange(unitModel, null, CPush.pitInfo.copy(), true)
              sc.unGuardable = true
              cm.runAfter(sc)
            }
          }
        } else {
          // The moved unit is set on `to` before the displaced unit is set on `from`, which
          // completes the swap.
          LogManager.addLog(LogManager.ELogType.LOG_Set, movedModel, to)
          movedModel.setUnit(to)
          modelTo?.let {
            it.setUnit(from)
            LogManager.addLog(LogManager.ELogType.LOG_Set, modelTo, from)
          }
        }

        // Added even in the pit case, where the unit was only taken off its floor.
        cm.modelsChanged.add(movedModel)
      }
    }
  }

  override fun applyMotion(cm: CommandManager) {
    super.applyMotion(cm)
    val model = modelFrom
    // Non-unit models get no animation and finish at once.
    if (model is UnitModel) {
      if (jump) {
        val view: UnitView = model.view as UnitView
        // The shadow is hidden when landing on water or ice terrain.
        if (toFloor?.waterTerrain is WaterTerrain) {
          view.drawShadow = false
        } else if (toFloor?.waterTerrain is IceTerrain) {
          view.drawShadow = false
        }
        // When the leap ends, the view returns to the idle animation. A water pit gets a splash
        // effect, and any pit except a spike pit snaps the view to its model; a normal floor gets
        // its shadow and ripple back.
        val action = view.leapAction(toFloor).then(
          ExtActions.execute {
            val floor = toFloor
            view.vu = view.anims[EAnim.IDLE]
            if (floor != null && floor.isPit()) {
              if (floor.pitType == FloorModel.EPitType.WaterPit) {
                cm.addDerivedCommand(
                  CShowEffect("water_splash", floor, null, Vector3(0f, 0f, 0f)).apply {
                    setLight(75f, "B")
                    effectColor = Color(1f, 1f, 1f, .5f)
                    soundName = "splash.wav"
                  }
                )
              }
              if (floor.pitType != FloorModel.EPitType.SpikePit) {
                view.match()
              }
            } else {
              // not a pit
              // have the shadow and ripple show
              view.setShadowAndRipple()
            }
            onCommandDone()
          }
        )
        view += action
      } else if (fall) {
        // Falling means rising out of view and dropping onto toFloor, with the same pit handling
        // as the jump but no idle or shadow reset.
        val view: UnitView = model.view as? UnitView ?: return
        view.addAction(
          view.riseToSkyAction()
            .then(view.fallFromSkyAction(toFloor))
            .then(
              ExtActions.execute {
                val floor = toFloor
                if (floor != null && floor.isPit()) {
                  if (floor.pitType == FloorModel.EPitType.WaterPit) {
                    cm.addDerivedCommand(
                      CShowEffect("water_splash", floor, null, Vector3(0f, 0f, 0f)).apply {
                        setLight(75f, "B")
                        effectColor = Color(1f, 1f, 1f, .5f)
                        soundName = "splash.wav"
                      }
                    )
                  }
                  if (floor.pitType != FloorModel.EPitType.SpikePit) {
                    view.match()
                  }
                }
                onCommandDone()
              }
            )
        )
      } else if (showMove) {
        // A quick 0.1 second slide to the destination.
        val view: UnitView = model.view as? UnitView ?: run {
          onCommandDone()
          return
        }

        val endFloor = toFloor
        if (endFloor != null) {
          // The screen position comes from the floor's grid xx and yy, and z from the height of
          // its top.
          val x = ViewController.toX(endFloor.xx, endFloor.yy)
          val y = ViewController.toY(endFloor.xx, endFloor.yy)
          val z = ViewController.toZ(endFloor.topHeight.h)

          // logicalZ is only raised here, never lowered, before the slide starts.
          if (z > view.logicalZ) {
            view.logicalZ = z
          }
          view.addAction(
            ExtActions.moveTo(
              x, y, z, .1f
            ).then(
              ExtActions.execute {
                onCommandDone()
              }
            )
          )
        } else {
          onCommandDone()
        }
      } else {
        // do the swapping animation
        val view = model.view as? UnitView ?: return
        // The swap plays a dark hit on the origin, waits 0.5 seconds, snaps the moved unit and
        // plays a dark hit on the destination, then waits another 0.5 seconds and snaps the
        // displaced unit, about 1 second in all.
        view.addAction(
          ExtActions.execute {
            if (fromFloor != null) {
              showEffect(
                "dark_hit",
                fromFloor!!,
                Vector3(0f, 0f, 10f),
                true
              )
              SoundManager.playSound("dark_magic.wav")
            }
          }.then(Actions.delay(.5f))
            .then(ExtActions.execute {
              model.matchView()
              if (toFloor != null) {
                SoundManager.playSound("dark_magic.wav")
                showEffect(
                  "dark_hit",
                  toFloor!!,
                  Vector3(0f, 0f, 10f),
                  true
                )
              }
            }).then(Actions.delay(.5f))
            .then(ExtActions.execute {
              modelTo?.matchView()
              onCommandDone()
            })
        )
      }
    } else {
      onCommandDone()
    }
  }

  /**
   * Left empty, so the fields filled by applyModelChange are still there when undo reads them.
   */
  override fun reset() {
    // don't reset this
  }

  /**
   * Puts only modelFrom back on fromFloor and re-matches its view; nothing happens if fromFloor
   * was never found.
   */
  override fun undo(): Boolean {
    super.undo()
    // move the unit back
    if (modelFrom is UnitModel) {

      if (fromFloor != null) {
        Global.mc.currentRoom?.setUnit(modelFrom as UnitModel, fromFloor!!, true)
        modelFrom!!.view?.match()
      }
    }
    return false
  }
}
