/*
 * Draws a terrain tile tinted by its model color. It can briefly swap in a start animation,
 * restoring the previous view unit once that animation's duration has passed.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.model.Terrains.TerrainModel
import ktx.actors.then

class TerrainView(viewUnit: ViewUnit, model: TerrainModel): ViewUnitActor(viewUnit, model){

    var startVU: ViewUnit? = null
    var endVU: ViewUnit? = null

    init {
        // An empty name means the terrain has no such view unit.
        startVU = if(model.vuStartName != "") Global.assets.getVU(model.vuStartName) else null
        endVU = if(model.vuEndName != "") Global.assets.getVU(model.vuEndName) else null
    }

    fun playStartAnim() {
        val previousVU = vu
        startVU?.let{
            vu = it
            // Resetting stateTime plays the start animation from its first frame; the restore runs
            // as a stage action after animationDuration seconds.
            stateTime = 0f

            Global.vc.stage.addAction(Actions.delay(it.animationDuration).then(ExtActions.execute {
                vu = previousVU})
            )
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = model.color
        vu?.draw(batch, stateTime, dir, 0, x, y, scaleX, scaleY, rotation)
        batch.color = Color.WHITE
        super.draw(batch, parentAlpha)
    }

    /**
     * Draws at a given position with the given animation time, without the model color or the
     * parent draw.
     */
    fun draw(batch: Batch, stateTime: Float, x: Float, y: Float) {
        vu?.draw(batch, stateTime, dir, 0, x, y, scaleX, scaleY, rotation)
    }

    /**
     * Same as above, but uses the actor's own stateTime.
     */
    fun draw(batch: Batch, x: Float, y: Float) {
        vu?.draw(batch, stateTime, dir, 0, x, y, scaleX, scaleY, rotation)
    }


}
