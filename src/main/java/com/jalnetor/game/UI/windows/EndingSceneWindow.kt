/*
 * Plays the ending cutscene: the player party's alignment picks good or bad music, an amulet image
 * and a localized text wait for the player, then a named party gets its leader's portrait and a
 * party-specific ending text for ten seconds before the screen clears.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay

class EndingSceneWindow : CutSceneWindow() {
    var goodEnding = true
    override var endAutomatically = false
    override suspend fun run() {
        // Without a player party nothing plays and goodEnding keeps its default true.
        val partyInfo = Global.mc.playerParty ?: return
        val partyName = Global.mc.playerParty?.info?.name
        // An alignment of zero counts as good; -1 gives the bad ending.
        goodEnding = partyInfo.alignment >=0
        if(goodEnding)SoundManager.setMusic("good_ending.ogg", false, true, 1f)
        else SoundManager.setMusic("bad_ending.ogg", false, true, 1f)
        SoundManager.fadeInMusic()
        val img: Actor = getImage("amulet")
        setImage(img)
        toCenter(img,4500L,500L,dY = 60f,fadeIn=true)
        setTypingText(I18NManager.getBundle("ending_text_general0",(partyInfo.leader?.unitName?:"???")))
        waitUntilNext()
        clearScreen(true)
        if(partyName!=null) {
            // The leader portrait is only shown when the party still has a leader
            val model = Global.mc.playerParty?.leader
            if (model != null) {
                val ac = PotraitTable()
                ac.unitModel = model
                ac.drawBack = false
                ac.showSkillUpIcon = false
                ac.setSize(60f, 60f)

                // The portrait starts 60 above the scene's top edge.
                setActor(ac, x = this.scene.width / 2, y = this.scene.height + 60f)
                toCenter(ac,4500L,500L,dY = 50f)
            }
            val goodBad = if (goodEnding) "good" else "bad"
            // For a good ending the key becomes "good_ending_text_<partyName>0"; a missing leader
            // name shows "???".
            setTypingText(I18NManager.getBundle("${goodBad}_ending_text_$partyName"+'0',(partyInfo.leader?.unitName?:"???")),EPosition.Down)
            // A fixed ten-second pause, not player input, ends this part.
            delay(10000)
        }

        clearScreen(true)
    }
}
