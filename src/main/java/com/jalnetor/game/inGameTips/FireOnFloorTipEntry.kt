/*
 * Explains fire on floors. On init, it gathers the near floors of every burning floor into
 * nextFireFloors. Run then marks the burning floors, and after continue it marks those neighbours
 * as where the fire can go next.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.perks.FireOnFloor

open class FireOnFloorTipEntry(perkName: String, floor: FloorModel? = null) : FloorPerkTipEntry(perkName, floor) {

    override var stopBetweenModels = false

    /**
     * Each near floor is held once. For example, two fires sharing one neighbour add it a single
     * time because of the contains check.
     */
    var nextFireFloors = arrayListOf<FloorModel>()

    override fun onInit(startFromThis: Boolean) {
        super.onInit(startFromThis)

        val fires = floors
        if (!fires.isNullOrEmpty()) {
            floors?.forEach {
                // Only FireOnFloor perks add near floors, and null floors are skipped by the safe
                // call.
                val fof = it?.findPerk { perk -> perk.name == "FireOnFloor" }
                if (fof is FireOnFloor) {
                    fof.nearFloors.forEach { s ->
                        if (!nextFireFloors.contains(s)) {
                            nextFireFloors.add(s)
                        }
                    }
                }
            }
        }

    }

    override suspend fun run() {

        setTitleBundle("tip_fire_title")

        setTextBundle("tip_fire_text0")
        floors?.forEach {
            setMarker(it)
        }

        waitUntilContinue()
        clearMarkers()

        setTextBundle("tip_fire_text1")
        nextFireFloors.forEach {
            setMarker(it)
        }

        isCompleted = true
    }
}
