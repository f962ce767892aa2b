/*
 * Switches the game into battle and hands control to TurnInitState. It resets the turn counters,
 * advances the dungeon turn and the battle count, notifies every party, closes the room's doors
 * and repositions the view.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.Environment

object BattleInit : GameState() {

    override var stateName: String = "BATTLE INIT"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        LogManager.addLog(LogManager.ELogType.LOG_BattleInit)

        val currentRoom = Global.mc.currentRoom
        //전투 중 상태로 변경.

        Global.mc.metaState = Environment.EMetaState.Battle

        //진행중인 턴 카운팅 초기화
        Global.mc.resetCurrentParty()
        Global.mc.env.turnAfterBattle = 0

        Global.mc.currentDungeon?.increaseDungeonTurn()

        Global.mc.env.playerStats?.totalBattle++

        Global.mc.env.removeOrphanAllies()

        Global.mc.env.parties?.forEach {
            it.onBattleInit()
        }

        // The room's first party feeds the enemy HUD. With no parties, the HUD is left unchanged.
        val enemyParty = Global.mc.currentRoom?.parties?.getOrNull(0)

        if(enemyParty != null) {
            Global.hud?.setEnemyResources(enemyParty)
        }

        //전투 중 방의 문 닫기
        Global.mc.currentRoom?.closeDoors()

        Global.vc.rePositionView()

        //전투 진행 상태로 넘김.
        gsm.currentState = TurnInitState
    }

}
