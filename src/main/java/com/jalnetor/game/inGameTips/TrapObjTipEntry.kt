/*
 * Two-page trap tip that uses tip_trap bundle keys rather than the keyword.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager

class TrapObjTipEntry : InGameTipEntry(){

    override var keyword : String = "TrapObj"

    override suspend fun run(){
        super.run()

        setTitle(I18NManager.getBundle("tip_trap_title"))

        setTextBundle("tip_trap_text0")

        waitUntilContinue()

        setTextBundle("tip_trap_text1")

        isCompleted = true
    }

}
