/*
 * Plays the opening cutscene as one suspending sequence. Music fades in and an amulet image moves
 * to the center with typed prologue text. After the player advances, the leader's portrait slides
 * in beside a line chosen by the party name, then the music fades out.
 */
package com.jalnetor.game.UI.windows

import com.jalnetor.game.Global
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import kotlinx.coroutines.delay

class OpeningSceneWindow : CutSceneWindow() {
    override suspend fun run() {
        val playerName = Global.mc.playerParty?.info?.name

        SoundManager.setMusic("opening.ogg")
        SoundManager.fadeInMusic(1f)

        val image = getImage("amulet_shadow")
        setImage(image)
        toCenter(image, 4500, 500, 0f, 60f, true)
        setTypingText(I18NManager.getBundle("prologue_text_amulet0"))
        waitUntilNext()
        clearScreen(true)

        // Without a party name the cutscene ends here, skipping the portrait and the second line.
        val name = playerName ?: return
        Global.mc.playerParty?.leader?.let {
            val potraitTable = PotraitTable().apply {
                unitModel = it
                drawBack = false
                showSkillUpIcon = false
                setSize(60f, 60f)
            }
            // Place the portrait off-screen on the left, then slide it in
            setActor(potraitTable, 0, 0, -potraitTable.width, scene.height / 2)
            setActor(potraitTable, 4500, 500, scene.width / 4, scene.height / 2)
        }
        // The key is built from the name, e.g. a name of Ann gives prologue_text_Ann0.
        val text = I18NManager.getBundle("prologue_text_" + name + "0")
        setTypingText(text, CutSceneWindow.EPosition.Right)
        delay(3000)
        SoundManager.fadeOutMusic()
        // This second wait lets the music fade out before run() returns.
        delay(2000)
    }
}
