/*
 * Shakes the screen at a strength picked by amount and ends at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager

class CScreenShake : Command() {
    override var name = "ScreenShake"

    override val hasMotion = true

    var applied = false
    lateinit var fileName: String
    var amount = 0

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        onCommandDone()

        // An amount outside 0 to 4 matches no branch and shakes nothing; completion is signalled
        // first, so nothing waits for the shake.
        when(amount){
            0 -> Global.vc.screenShakeLittle()
            1 -> Global.vc.screenShake()
            2 -> Global.vc.screenShakeAlot()
            3 -> Global.vc.screenShakeExplosion()
            4 -> Global.vc.screenShakeLong()
        }
    }

    override fun reset() {
    }
}
