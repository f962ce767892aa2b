/*
 * Moves a unit one step from its own cell onto the cell of a target model, first in the room data
 * and then on screen. applyModelChange records the start and end positions, both floors and
 * whatever already stood on the end floor, then turns and places the unit. applyMotion reads those
 * recorded fields to pick a jump, walk or fall animation and to move the previous occupant aside.
 * endMotion cuts the animation short, and undo returns the unit to the recorded start floor.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Action
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.Terrains.IceTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign
import ktx.actors.then

class CWalkMove(var model: Model, var dest:Model): Command() {
    override var name: String="Walk move"
    override val hasMotion: Boolean = true
    lateinit var from: ModelPosition
    lateinit var to:ModelPosition
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null
    /**
     * Occupant of the destination floor, read before the unit is placed there; applyMotion plays
     * its avoidAlly animation.
     */
    var toDodge: Model? = null
    /**
     * Marked transient, so it is not kept with the rest of the state; endMotion uses it to tell
     * whether an animation was started.
     */
    @Transient
    var moveAction: Action? = null

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        if (model.onRoom) {
            this.from = ModelPosition(model.pos);
            // The end height is the target's topHeight, so stepping onto a taller stack gives a
            // larger zz.
            this.to = ModelPosition(dest.xx, dest.yy, dest.topHeight);
            this.fromFloor= mc.currentRoom?.get(this.from.xx, this.from.yy)
            this.toFloor= mc.currentRoom?.get(this.to.xx, this.to.yy)
            this.toDodge=this.toFloor?.content
            // When both cells share one floor, the unit is not turned, placed or marked as
            // changed.
            if (this.fromFloor != this.toFloor) {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                    Gdx.app.debug("DEBUG","${model.pos} -> ${dest.pos}")
                // face along the dominant axis of the step
                val delta = dest.pos.minus(model.pos)
                // Ties go to the vertical axis: a delta of (2,-1) faces EAST, (1,1) faces NORTH,
                // and (0,0) falls back to EAST.
                model.modelDir = if (Math.abs(delta.xx) > Math.abs(delta.yy)) {
                    if (delta.xx > 0) ModelDir.EAST else ModelDir.WEST
                } else if (delta.yy > 0) ModelDir.NORTH
                else if (delta.yy < 0) ModelDir.SOUTH
                else ModelDir.EAST
                model.setUnit(dest.pos)
                cm.modelsChanged.add(model)
            }
        }
    }


    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        var view=model.view as UnitView
        // With no room placement, or a view that is not attached to a parent, there is nothing to
        // animate, so the command finishes at once.
        if (!model.onRoom || !view.hasParent()) {
            onCommandDone()
            return
        }

        var waterTerrainFrom = this.fromFloor?.waterTerrain
        var waterTerrainTo = this.toFloor?.waterTerrain
        // The shadow is hidden as soon as the destination is water or ice, before the animation
        // starts.
        if (waterTerrainTo is WaterTerrain) {
            view.drawShadow = false
        }
        else if (waterTerrainTo is IceTerrain) {
            view.drawShadow = false
        }
        if (fromFloor != toFloor) {
            var bump = to.zz - from.zz
            val dodge = toDodge?.view as? UnitView
            if (dodge != null) {
                dodge += dodge.avoidAlly(model.modelDir, model.modelDir)
            }
            // A move between water and ice always uses a jump, whatever the height change.
            if (waterTerrainTo is WaterTerrain && waterTerrainFrom is IceTerrain || waterTerrainTo is IceTerrain && waterTerrainFrom is WaterTerrain) {
                moveAction = view.jumpToAction(to.xx, to.yy, to.zz)
                    .then(ExtActions.execute {
                        view.vu = view.anims[EAnim.IDLE] as ViewUnit
                        onCommandDone()
                    })
            } else {
                // For example, going from zz 1 to zz 3 gives a bump of 2 and a jump; equal heights
                // walk, and a lower end falls.
                moveAction = (if (bump > 0f) view.jumpToAction(to.xx, to.yy, to.zz) else if (bump == Height.zero()) view.moveAction(to.xx, to.yy, to.zz) else view.fallToAction(to.xx, to.yy, to.zz))
                    .then(ExtActions.execute {
                        view.vu = view.anims[EAnim.IDLE] as ViewUnit
                        onCommandDone()
                    })
            }
            val action = moveAction
            if (action != null)
                view += action
            else {
                onCommandDone()
            }
        } else
            onCommandDone()
    }

    override fun reset() {

    }

    override fun endMotion() {
        var view=model.view as UnitView
        // Actions are cleared only if an animation was started; the shadow stays hidden on water
        // or ice and is turned back on for any other terrain.
        if (moveAction != null) {
            view.clearActions()
            if (this.toFloor?.waterTerrain is WaterTerrain || this.toFloor?.waterTerrain is IceTerrain)
                view.drawShadow = false
            else
                view.drawShadow = true
        }
    }


    override fun undo(): Boolean {
        super.undo()
        val floor = fromFloor
        var wasEmpty = true
        if (floor != null) {
            // Reports whether the start floor was empty before the unit returns; with no recorded
            // start floor, nothing moves and true is returned.
            wasEmpty = floor.content == null
            Global.mc.currentRoom?.setUnit(model, floor, true)
            model.view?.match()
        }
        return wasEmpty
    }


}
