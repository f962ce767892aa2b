/*
 * Moves a unit onto the floor at a target cell and animates the move. applyModelChange must run
 * first: it records the start position and floor, raises the target to the destination floor's top
 * height and relocates the unit in the model; applyMotion then jumps the view to that target in
 * 0.3 seconds, plays a landing sound and signals completion.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelPosition
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign
import ktx.actors.then

class CThrow(model:UnitModel, caster:Model?, toPos: ModelPosition) : Command() {
    lateinit var from: ModelPosition
    var to: ModelPosition
    var model: UnitModel
    var caster: Model?
    var fromFloor: FloorModel? = null
    var toFloor: FloorModel? = null

    override var name = "Throw"
    override val hasMotion: Boolean
        get() = true

    init {
        this.model = model
        this.caster = caster
        this.to = toPos
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        this.from = ModelPosition(model.pos)
        fromFloor = model.floor()
        val b = model.below()
        val floor = mc.currentRoom?.get(to)
        // The unit moves only when something is below it and the room has a floor at the target;
        // otherwise to keeps the passed position and applyMotion still animates toward it.
        if (b != null && floor != null) {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
                Gdx.app.debug("DEBUG", "${model.pos} Throwed to -> ${floor.pos}")
            }
            // Height comes from the floor's top: a target at height 0 on a floor topped at 3
            // becomes height 3.
            to = ModelPosition(floor.pos.xx, floor.pos.yy, floor.topHeight)
            toFloor = mc.currentRoom?.get(to)
            model.setUnit(floor.pos)
            cm.modelsChanged.add(model)
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        val view = (model.view as UnitView)
        view.floorState = UnitView.FloorState.onFloor
        view.drawShadow = false
        view += ExtActions.jumpTo(ViewController.toX(to.xx, to.yy), ViewController.toY(to.xx, to.yy), ViewController.toZ(to.zz),0.3f) then ExtActions.execute {
            SoundManager.playSound("land.wav")
            onCommandDone()
        }
    }

    override fun reset() {
    }
}
