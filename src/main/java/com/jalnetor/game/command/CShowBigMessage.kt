/*
 * Shows a big message and finishes only after the same delay has passed on a coroutine.
 */
package com.jalnetor.game.command

import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.MessageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class CShowBigMessage(var text:String, var delay:Float = 2f): Command()
{
    override var name = "CShowBigMessage"
    override var hasMotion = true

    override fun reset() {

    }

    override fun applyMotion(cm: CommandManager) {
        MessageManager.showBigMessage(text, delay)
        KtxAsync.launch(handler)
        {
            // Seconds become milliseconds here, so the default 2f waits 2000 ms.
            delay((delay*1000).toLong())
            onCommandDone()
        }
    }
}
