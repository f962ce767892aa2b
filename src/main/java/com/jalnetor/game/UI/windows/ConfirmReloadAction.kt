/*
 * Callback that opens the settings window's confirm dialog about restoring default settings,
 * unless a shared lock flag is already set. Accepting launches a coroutine that sets the lock,
 * waits 100 ms, restores and writes the default settings, marks the window to force an asset
 * reload, hides its table and clears the lock.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Settings
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

internal class ConfirmReloadAction(
    private val lockDefault: Ref.BooleanRef,
    private val settingsWindow: SettingsWindow
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The Ref is shared with the caller, so while a reset coroutine runs, another invoke opens
        // no second dialog.
        if (!lockDefault.element)
            settingsWindow.confirmWindow.setAndOpenWindow(title = bundle("need_reload_asset_title"),
                desc = bundle("need_reload_asset_default_desc"),
                yesAction = {
                    KtxAsync.launch(handler) {
                        lockDefault.element = true
                        delay(100)
                        Settings.setDefaultSetting()
                        Settings.writeSetting()
                        settingsWindow.forceReloadAsset = true
                        settingsWindow.hideTable()
                        lockDefault.element = false
                    }
                },
                closeOnYes = true)
        // Returns true whether or not the dialog was opened.
        return true
    }
}
