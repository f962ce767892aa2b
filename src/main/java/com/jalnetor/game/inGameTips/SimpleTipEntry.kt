/*
 * Shows a paged tip whose title and text pages come from bundle keys built from keyword. It waits
 * for the player to continue between pages and calls setMarker with each page index.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.managers.I18NManager

open class SimpleTipEntry(override var keyword : String, var textN : Int = 1) : InGameTipEntry(){

    override suspend fun run(){
        super.run()
        setTitle(I18NManager.getBundle("tip_${keyword}_title"))

        setTextBundle("tip_${keyword}_text0")
        setMarker(0)

        (1 until textN).forEach { i ->

            waitUntilContinue()

            // The previous page's markers are cleared before the next marker is set. With textN of
            // 3, pages 0, 1 and 2 are shown; with textN of 1 or less, only page 0 is shown.
            clearMarkers()
            setMarker(i)
            setTextBundle("tip_${keyword}_text$i")

        }

        isCompleted = true
    }

    // Does nothing here; subclasses can mark something for each text page
    open fun setMarker(textN: Int) {

    }

}
