/*
 * Ends a skirmish: entering the state logs the battle end, fades the music, switches the meta
 * state to inspection and tells each party whether it won. Allies get the player's result and
 * enemies the opposite. After the battle's parties and teams are cleared, a coroutine opens the
 * result window a second later, and closing that window returns to the menu screen. init reads
 * playerWin, so it must be set before this state is entered.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.SkirmishEndWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.screens.MenuScreen

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

object SkirmishEndState: GameState() {

    override var stateName = "Skirmish End"

    /**
     * Nothing here resets it, so it keeps the last assigned value.
     */
    var playerWin = true

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        LogManager.addLog(LogManager.ELogType.LOG_BattleEnd)
        SoundManager.fadeOutMusic()
        Global.mc.metaState = Environment.EMetaState.Inspection

        // battle ends for all parties, win and lose
        val playerParty: Party? = Global.mc.playerParty
        Global.mc.playerParty?.onBattleEnd(playerWin)
        Global.mc.parties?.forEach {
            // The player party was already notified. A party that is neither ally nor enemy gets
            // no call, and if the player party is null no other party is notified.
            if(it != playerParty){
                if(playerParty?.isAllyParty(it) == true){
                    it.onBattleEnd(playerWin)
                }else if(playerParty?.isEnemyParty(it) == true){
                    it.onBattleEnd(!playerWin)
                }
            }
        }

        BattleManager.clearPartyStateAndTeamArray()
        // open the result window after a short delay
        KtxAsync.launch {
            delay(1000)
            Windows.skirmishEndWindow.playerWin = playerWin
            Windows.skirmishEndWindow.open()
        }
    }

    fun afterBattleEnd(){
        Global.game.setScreen(MenuScreen())
    }

    override fun onWindowClosed(window: BaseWindow) {
        super.onWindowClosed(window)
        when(window){
            is SkirmishEndWindow ->{
                // Only closing the result window leaves the battle; other windows get just the
                // base handling.
                this.afterBattleEnd()
            }
        }
    }
}
