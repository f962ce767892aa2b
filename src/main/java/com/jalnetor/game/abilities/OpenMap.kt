package com.jalnetor.game.abilities

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.model.UnitModel

/**
 * A zero-AP ability, usable while preparing a battle, that sets up the move map window and then
 * opens it.
 */
object OpenMap : StaticAbility() {
    init {
        info.run {
            name = "Map"
            iconName = "map"
            shortName = "Map"
            usableOnPrepareBattle = true
            apCost = 0
        }
    }

    override fun execute(selectedModel: UnitModel?) {
        super.execute(selectedModel)
        val mapWindow = Windows.moveMapWindow
        // setMap runs before open(), so the window is prepared before it is shown.
        mapWindow.setMap()
        mapWindow.open()
    }

}
