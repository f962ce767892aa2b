/*
 * Changes a floor's terrain in the model, then plays start animations on the floor's views and
 * signals completion after an optional delay. applyModelChange must run before applyMotion,
 * because applyMotion reads the changed flag it sets. When the terrain did not change, the command
 * finishes at once.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.jalnetor.game.Global
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.view.TerrainView
import ktx.actors.then

class CSetTerrain(
    var floor: FloorModel,
    var terrainType: ETerrain,
    var delay: Float = 0f
) : Command() {
    override var name: String = "Set Terrain"
    override val hasMotion: Boolean = true
    var terrainModel: TerrainModel? = null
    var changed = false
    /**
     * Both are read when the command is constructed, so they hold the floor's terrain from before
     * applyModelChange runs.
     */
    var terrainBefore = floor.terrain
    var waterTerrainBefore = floor.waterTerrain
    var init: Boolean = false

    enum class ETerrain {
        Water,
        Grass,
        WaterPuddle,
        Ice,
        FrozenPuddle,
        Snow,
        Empty,
        Freeze,
        Melt,
        Warmth,
        RemoveGrass
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // The boolean result from setTerrain decides whether applyMotion animates or finishes
        // immediately.
        changed = floor.setTerrain(terrainType, false, false)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        if (changed) {
            if (!init) {
                // Terrain views are synced to the model before their start animations play.
                floor.terrain?.apply {
                    matchView()
                    (view as? TerrainView)?.playStartAnim()
                }
                floor.waterTerrain?.apply {
                    matchView()
                    (view as? TerrainView)?.playStartAnim()
                }
                floor.content?.apply {
                    matchView()
                }
                // Finish the command once the delay has elapsed on the current room view
                Global.vc.currentRoomView?.run {
                    // With the default delay of 0f, the completion callback fires on the room
                    // view's next act.
                    val action = Actions.delay(delay)
                    addAction(action.then(ExtActions.execute { onCommandDone() }))
                }
            }
        }else{
            // No terrain change means there is nothing to animate, so completion is signalled
            // without a delay.
            onCommandDone()
        }
    }

    override fun reset() {}
}
