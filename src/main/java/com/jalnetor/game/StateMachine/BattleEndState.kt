/*
 * Tears down a finished battle and sends play back to exploration or to game over. On entry, init
 * hides the battle HUD, zeroes party mana and settles results for every party against the player
 * party. It then cleans up the room. If skipReward is set, rewards are granted at once and
 * afterBattleEnd runs directly. Otherwise the rewards window opens after a delay, and closing it
 * calls afterBattleEnd through onWindowClosed. playerWin must be set before entry, because both
 * methods read it.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.BattleRewardsWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.managers.BattleManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Environment.EGameMode
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.devices.DoorDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

object BattleEndState : GameState() {

    override var stateName: String = "Battle End"

    /**
     * When set, rewards are granted and picked with no window shown. init resets it after use, so
     * each set covers only one battle.
     */
    @Transient
    var skipReward = false
    /**
     * Ally parties receive this value as is, and enemy parties receive its negation.
     */
    var playerWin = true

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        LogManager.addLog(LogManager.ELogType.LOG_BattleEnd)

        Global.mc.env.turnAfterBattle = 0

        Global.hud?.enemyManaPresenter?.isVisible = false
        Global.hud?.enemyManaBar?.isVisible = false
        Global.hud?.setEnemyResources(null)
        SoundManager.fadeOutMusic()

        //party 관련
        val playerParty = Global.mc.playerParty
        playerParty?.mana = 0

        //성좌 등 일회성 버프 삭제
        Global.removeTurnPerks()

        //시간 조작 캐릭터 있는경우 복구
        Global.mc.playerParty?.restoreTemporalBattleMembers()

        BattleManager.giveResults()

        //대기 상태로 전환
        Global.mc.metaState = Environment.EMetaState.Inspection
        Global.mc.currentRoom?.openDoors()
        Global.mc.selectedModel = null

        // This is the player party whatever the outcome. The loop skips it because the previous
        // line has already notified it.
        val defeatedParty = Global.mc.playerParty
        Global.mc.playerParty?.onBattleEnd(playerWin)

        for (party in Global.mc.parties.orEmpty()) {
            if(party == defeatedParty) continue

            // Parties that are neither allies nor enemies of the player party are not notified at
            // all. An enemy party that is wiped out by a player win also loses its quest.
            when {
                defeatedParty?.isAllyParty(party) ?: false -> {
                    party?.onBattleEnd(playerWin)
                }
                defeatedParty?.isEnemyParty(party) ?: false -> {
                    party.onBattleEnd(!playerWin)

                    if (playerWin && party.areAllMembersDied()) {
                        //전멸한 적 파티의 퀘스트 제거
                        party.quest?.removeQuest()
                    }
                }
            }
        }

        BattleManager.clearPartyStateAndTeamArray()

        //최종 보스 방이 아니면 시체/마나 정리 및 경험치 지급
        if(Global.mc.currentRoom?.type != ERoomType.FINAL_BOSS) {
            Global.mc.currentRoom?.removeCorpseAndManaAndGiveExpSoul(win = playerWin)
        }

        Global.mc.currentRoom?.removeManaAndRageDevices()

        if(skipReward) {
            RewardGenerator.giveReward(Global.mc.playerParty)
            RewardGenerator.autoPickAbyssalReward(Global.mc.playerParty!!)

            Global.mc.playerParty?.healAfterBattle()

            // This runs before skipReward is reset, so setADungeonModeBossReward inside it still
            // sees true.
            afterBattleEnd()

            skipReward = false
        } else {
            // Runs on the KtxAsync coroutine one second later. In Quest mode, the open callback
            // shows a return-to-town message for end rooms other than the final boss.
            KtxAsync.launch {
                delay(1000)
                Windows.battleRewardsWindow.playerWin = playerWin
                Windows.battleRewardsWindow.open {
                    if(Global.gameMode == EGameMode.Quest && Global.mc.currentRoom?.isEnd ?: false && Global.mc.currentRoom?.type != ERoomType.FINAL_BOSS) {
                        MessageManager.showBigMessage(bundle("return_to_town_message"), 4f, type = MessageManager.EMessageType.Positive)
                    }
                }
            }
        }

        val currentRoom = Global.mc.currentRoom

        // Both maps refresh immediately, before the delayed rewards window opens.
        Global.hud?.minimap?.setMap()
        Windows.moveMapWindow.setMap()
    }

    fun afterBattleEnd() {
        val currentRoom = Global.mc.currentRoom

        //전투 결과에 따른 방 정리
        if(playerWin) {
            if(currentRoom?.type == ERoomType.BOSS && Global.gameMode == EGameMode.Dungeon) {
                RewardGenerator.setADungeonModeBossReward(currentRoom, skipReward)
            }

            // After a win, BOSS rooms become END and every other type becomes EMPTY. CORRUPTED,
            // FINAL_BOSS and TOWN_ENTRANCE rooms keep their type.
            if(currentRoom?.type?.equalsAmong(ERoomType.CORRUPTED, ERoomType.FINAL_BOSS, ERoomType.TOWN_ENTRANCE) != true) {
                if (currentRoom?.type == ERoomType.BOSS) {
                    currentRoom?.type = ERoomType.END
                } else {
                    currentRoom?.type = ERoomType.EMPTY
                }
            }

        }

        //전투 결과에 따른 상태 전환
        if(!playerWin && currentRoom?.retreatDoorFloor != null) {
            val partyLeader = Global.mc.playerParty?.leader
            if(partyLeader?.isDead ?: false) {
                Global.mc.metaState = EMetaState.Battle
                gsm.currentState = GameOverState
            } else {
                val door = currentRoom?.retreatDoorFloor?.deviceOnFloor as? DoorDevice
                if(door != null) {
                    door.setRoom(currentRoom?.retreatDoorFloor!!)
                }
            }
        } else {
            // Wins, and losses without a retreat floor, restore inactive members and continue with
            // TurnInitState.
            Global.mc.playerParty?.restoreNonActiveMembers(currentRoom)

            //방에 있는 파티들의 비활성 멤버 복구
            Global.mc.currentRoom?.parties?.forEach {
                it.restoreNonActiveMembers(currentRoom)
            }

            if(Global.mc.currentRoom?.type ?: false == ERoomType.CORRUPTED) {
                Global.mc.currentRoom?.setCorruptionReturnGate()
            }

            gsm.currentState = TurnInitState
        }

        // Runs for every outcome. The quest window opens only outside simulation, when setQuest
        // returns true and a quest node exists.
        if(!Global.simulate && RoomInitState.setQuest(currentRoom) && Windows.questPresenter.questNode != null) {
            Windows.questPresenter.open()
        }
    }

    override fun onWindowClosed(window: BaseWindow) {
        super.onWindowClosed(window)

        when(window) {
            is BattleRewardsWindow -> afterBattleEnd()
        }
    }
}
