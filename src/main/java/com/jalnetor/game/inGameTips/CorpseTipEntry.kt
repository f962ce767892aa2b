/*
 * Corpse item tip that marks floors and then steps through three texts. It may select the active
 * unit, highlights a quick slot holding a resurrection potion, and appends a last text on
 * completion.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.inGameTips.InGameTipMarker.EMarkerType
import com.jalnetor.game.model.FloorModel

import kotlinx.coroutines.delay

class CorpseTipEntry(
    floor: FloorModel
) : ItemTip("corpse", floor) {
    override suspend fun run() {
        setTitleBundle("tip_corpse_title")
        setTextBundle("tip_corpse_text0")
        // If no floor gets marked, the tip is skipped and never set completed.
        if (!markFloors()) {
            skip()
            return
        }
        waitUntilContinue()
        setTextBundle("tip_corpse_text1")
        waitUntilContinue()
        setTextBundle("tip_corpse_text2")
        // The active unit is selected only when nothing is selected, followed by a 500 ms delay
        // before the quick slots are read.
        if (Global.mc.selectedModel == null) {
            Global.mc.selectedModel = playerParty?.activeUnit
            delay(500)
        }
        // The marker appears only if some quick slot holds an item named resurrection_potion.
        val qs = Global.hud?.quickSlots?.firstOrNull { it.slot?.itemModel?.name == "resurrection_potion" }
        if (qs != null) setMarker(qs, markerType = EMarkerType.Circle)
        waitUntilContinue()
        addTextBundle("tip_corpse_text3")
        isCompleted = true
    }
}
