/*
 * A callback that opens the skill info window with the ability info looked up by applyArg, and
 * always returns true.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows

internal class CustomPerkSetTooltipAction1(
        private val applyArg: String
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        Windows.skillInfoWindow.setAndOpen(null, Global.assets.getAbilityInfo(applyArg))
        return true
    }
}
