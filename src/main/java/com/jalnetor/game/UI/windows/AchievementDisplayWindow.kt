/*
 * Shows the name of the achievement held in ach, or empty text if it is null, in one label that is
 * created on first open and reused afterward.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.provider_apis.Achievements

class AchievementDisplayWindow: BaseWindow(true, true, EWindowSize.Small)  {
    var ach: Achievements.ACHIEVEMENT? = null
    private var label: Label? = null
    override fun open(): Boolean {
        val l = label ?: Label("", Global.assets.uiSkin).also { label = it; table.add(it) }
        l.setText(ach?.getName() ?: "")
        return super.open()
    }
}
