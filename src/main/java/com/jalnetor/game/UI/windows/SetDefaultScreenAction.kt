/*
 * Callback that calls setDefaultScreen on Global.vc and always reports true.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global

internal object SetDefaultScreenAction : () -> Boolean {
    override fun invoke(): Boolean {
        Global.vc.setDefaultScreen()
        return true
    }
}
