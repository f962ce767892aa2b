/*
 * Hiring tutorial: it marks the quest owner or the room's primary model and both hire presenters,
 * then shows a second text once the player continues. With more than two party members, it may
 * open the information window of the second member and point at its disband button.
 */
package com.jalnetor.game.inGameTips

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.model.ESummonType
import kotlinx.coroutines.delay

class HireRoomEntry : InGameTipEntry() {
    override var keyword = "HIRE_EVENT"

    override suspend fun run() {
        setTitleBundle("tip_HIRE_EVENT_title")
        setTextBundle("tip_HIRE_EVENT_text0")
        setMarker(room?.primaryQuest?.owner ?: room?.primaryModel)
        setMarker(Global.hud?.hirePresenter, markerType = InGameTipMarker.EMarkerType.Circle)
        setMarker(Global.hud?.hirePresenterSmall, markerType = InGameTipMarker.EMarkerType.Circle)
        waitUntilContinue()
        clearMarkers()
        setTextBundle("tip_HIRE_EVENT_text1")
        // Elvis binds tighter than the comparison, so a missing party counts as zero members and
        // completes the tip.
        if (playerParty?.members?.size ?: 0 <= 2)
            isCompleted = true
        else {
            playerParty?.members?.getOrNull(1)?.let {
                // Only a counted, non-guest member that is neither a summon nor a familiar gets
                // the disband walkthrough; every other case just completes.
                if (!it.noCount && !it.isGuest &&
                        !it.summonedType.equalsAmong(ESummonType.Summon, ESummonType.Familiar)) {
                    Windows.playerInformationWindow.unit = it
                    Windows.playerInformationWindow.open()
                    delay(250)
                    setMarker(Windows.playerInformationWindow.charChangeTable.disbandSmallButton,
                            markerType = InGameTipMarker.EMarkerType.Circle)
                    waitUntilContinue()
                    Global.vc.closeAllWindows()
                    isCompleted = true
                }
                else {
                    isCompleted = true
                    return
                }
            } ?: run {
                isCompleted = true
                return
            }
        }
    }
}
