package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.provider_apis.Achievements

class AchievementDisplayWindow: BaseWindow(true, true, EWindowSize.Small)  {
    var ach: Achievements.ACHIEVEMENT? = null
    override fun open(): Boolean {
        // Shows an empty label when no achievement has been set.
        table.add(Label(ach?.getName() ?: "", Global.assets.uiSkin))
        return super.open()
    }
}
