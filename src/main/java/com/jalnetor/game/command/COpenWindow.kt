/*
 * Binds unit to a window and opens it with callback ft, with no motion phase.
 */
package com.jalnetor.game.command

import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitModel

class  COpenWindow(unit: UnitModel?, window: BaseWindow, ft: () -> Unit) : Command() {
    var unit : UnitModel? = unit
    /**
     * Marked transient like ft, so serialization skips it; if that leaves it null, the safe calls
     * in applyModelChange do nothing.
     */
    @Transient
    var window : BaseWindow? = window
    override val hasMotion: Boolean = false
    override var name: String = "OpenWindow"
    @Transient
    var ft:  (() -> Unit)? = ft
    override fun reset() {
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        window?.unit = unit
        window?.open(ft)
    }
}
