/*
 * Walks the player through the exploration screen as a paged tip, with bundle keys built from the
 * keyword so one class serves several tips. Each page sets its text and markers, then waits for
 * continue. Markers are cleared before the next page, so only the current HUD element or floors
 * stay highlighted.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController

open class ExplorationStateTipEntry(keyword: String) : InGameTipEntry() {

    override var keyword = keyword

    override suspend fun run() {

        super.run()

        // general
        setTitle(I18NManager.getBundle("tip_${keyword}_title"))

        setTextBundle("tip_${keyword}_text0")

        setMarker(Global.hud?.metaStatePresenter, markerType = InGameTipMarker.EMarkerType.Circle)

        waitUntilContinue()

        setTextBundle("tip_${keyword}_text1")

        waitUntilContinue()
        clearMarkers()

        setTextBundle("tip_${keyword}_text2")

        // No door floors are marked when room or its doorFloors is null.
        room?.doorFloors?.forEach {
            setMarker(it)
        }

        waitUntilContinue()
        clearMarkers()

        setMarker(Global.hud?.compass, markerType = InGameTipMarker.EMarkerType.Circle)

        // The text3 page differs by input. Controller users get the two rotate key names as
        // arguments, touch-only users get a separate bundle key with no arguments, and others get
        // the function key name.
        if (ViewController.useController) {
            setTextBundle("tip_${keyword}_text3'",
                Global.assets.getKeyName(GameInput.ROTATEL),
                Global.assets.getKeyName(GameInput.ROTATER))
        } else if (Global.isTouchOnlyHUD()) {
            setTextBundle("tip_${keyword}_text3_t")
        } else {
            setTextBundle("tip_${keyword}_text3", Global.assets.getKeyName(GameInput.FUNCTION))
        }

        waitUntilContinue()
        clearMarkers()

        setMarker(Global.hud?.minimap, markerType = InGameTipMarker.EMarkerType.Circle)

        setTextBundle("tip_${keyword}_text4")

        isCompleted = true
    }
}
