/*
 * Walks through the town in three pages. It marks the meta state presenter and town_hall, then
 * every build_place building, then portal. Markers are cleared between pages, and isCompleted is
 * set without waiting on the last page.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global

class TownStateTipEntry : InGameTipEntry(){


    override var keyword : String = "Town"

    override suspend fun run(){

        setTitleBundle("tip_Town_title")

        setMarker(Global.hud?.metaStatePresenter, markerType = InGameTipMarker.EMarkerType.Circle)
        setTextBundle("tip_Town_text0")



        // Nothing is cleared before this, so both markers show on the first page.
        setMarker(Global.mc.town.buildings.firstOrNull{it.name == "town_hall"})
        waitUntilContinue()

        clearMarkers()

        setTextBundle("tip_Town_text1")

        Global.mc.town.buildings.filter { it.name == "build_place" }.forEach {
            setMarker(it)
        }

        waitUntilContinue()
        clearMarkers()

        setMarker(Global.mc.town.buildings.firstOrNull{it.name == "portal"})

        setTextBundle("tip_Town_text2")

        isCompleted = true

    }

}
