/*
 * A cutscene that does not end by itself. When a player party exists, it plays and fades in the
 * good-ending music, shows the amulet image and types the general ending text with the leader's
 * name, or "???" if there is no leader.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager

class QuestModeEndingSceneWindow : CutSceneWindow() {
    var goodEnding = true
    override var endAutomatically: Boolean = false
    override suspend fun run() {
        val player =  Global.mc.playerParty
        val partyName = Global.mc.playerParty?.info?.name
        player?.let {
            goodEnding = true
            SoundManager.setMusic("good_ending.ogg",false, true, 1f)
            SoundManager.fadeInMusic(1f)

            getImage("amulet")
            setTypingText(I18NManager.getBundle("quest_ending_text_general0", it.leader?.unitName ?: "???"), EPosition.Center)
        }
    }
}
