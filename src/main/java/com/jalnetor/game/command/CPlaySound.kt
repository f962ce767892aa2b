/*
 * Motion command that marks itself done at once and then plays the named sound at a random pitch;
 * a null file name only completes the command.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.SoundManager

class CPlaySound(fileName: String?): Command(){
    override var name = "Play Sound"
    var applied = false
    var fileName: String? = fileName
    override val hasMotion = true

    override fun applyMotion(cm: CommandManager){
        super.applyMotion(cm)

        // Done is signalled before playback, so completion never depends on the sound.
        onCommandDone();

        fileName?.let {
            SoundManager.playSoundRandomPitch(it)
        }
    }

    override fun reset() {
    }


}
