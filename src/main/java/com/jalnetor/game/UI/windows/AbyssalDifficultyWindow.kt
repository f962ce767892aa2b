/*
 * A custom-difficulty window for the abyssal gate that adds a proceed button, which must be held
 * for 800 ms, and hides the preset table. The apply flag decides on close whether the chosen
 * setting stays: ProceedButtonListener sets it after a successful proceed, and any other close
 * restores the backup.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.basics.bundle
import java.io.FileNotFoundException

class AbyssalDifficultyWindow : CustomDifficultyWindow(true) {

    var proceedButton: TextButton
    var apply = false

    init {
        proceedButton = TextButton(bundle("proceed"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
            (children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
            addListener(ProceedButtonListener(this, 800, this@AbyssalDifficultyWindow))
        }
        setIncOnly(true)
        table.add(proceedButton)

        presetTable.isVisible = false

        nameLabel.setText(bundle("abyssal_difficulty_window"))
        descLabel.setText(bundle("abyssal_difficulty_window_desc"))
    }

    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()
        if (apply) {
            // Resetting the flag means the next close restores the backup unless proceed succeeds
            // again.
            apply = false
        } else {
            if (difficultySettingBackup != null) {
                Global.mc.diffiSetting = difficultySettingBackup
            }
        }
    }
}
