package com.jalnetor.game.model.Terrains

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.ActorView

open class TerrainModel : Model(-1,-1,-1f,1f) {

    var vuStartName = ""
    var vuEndName = ""

    open fun freeze(floor: FloorModel,matchView: Boolean = false) : Boolean {
        return false
    }
    open fun melt(floor: FloorModel,matchView: Boolean = false) : Boolean {
        return false
    }
    open fun onRemoved(floor: FloorModel) {
    }

    open fun onSet(floor: FloorModel) {

    }



    /**
     * After the base sync, the view is removed when it is an ActorView.
     */
    override fun matchView() {
        super.matchView()
        val vMask = view as? ActorView
        vMask?.remove()
    }
}
