/*
 * Opens the shared confirm window during the model-change step, passing this command's title, text
 * and yes/no callbacks with a localized cancel label. The command has no motion phase, and
 * cancellable defaults to false.
 */
package com.jalnetor.game.command

import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class CConfirm(
    var title: String, var text: String,
    @Transient var ftYes: (() -> Unit)?, @Transient var ftNo: (() -> Unit)? = null
) : Command() {

    override var name: String = "Confirm"
    override val hasMotion: Boolean = false
    var cancellable = false
    override fun reset() {}

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        Windows.confirmWindow.setAndOpenWindow(
            title, text,
            ftYes,
            ftNo,
            null, bundle("cancel"),
            cancellable
        )
    }

}
