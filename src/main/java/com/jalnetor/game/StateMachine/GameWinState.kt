/*
 * Handles a won game. In commercial builds, init first branches on game mode: Dungeon and
 * AbyssalGate carry the save into town with an abyssal portal, Quest turns the world into new game
 * plus, and any other mode deletes the save slot. It then clears and removes the room view, stops
 * ambient music, shows a GameOverScreen flagged as a win, and grants an achievement or a torment
 * level by mode. Other builds delete the save for every mode and show the win screen without
 * rewards. Both carry-over helpers switch the machine to TownInitState before saving, so that
 * state's init runs inside this one's.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.buildings.AbyssalPortal
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameOverScreen

object GameWinState: GameState() {
    override var stateName = "Game Win"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        if(Global.productType == PROD_TYPE.COMMERCIAL) {
            when {
                // Dungeon saves reach the same path and are rewritten as AbyssalGate mode further
                // down.
                Global.gameMode.equalsAmong(Environment.EGameMode.Dungeon, Environment.EGameMode.AbyssalGate) -> openAbyssalGateAndSetTown()
                Global.gameMode == Environment.EGameMode.Quest -> updateQuestMode()
                else -> SaveManager.deleteSaveFile(Global.saveIndex)
            }

            Global.mc.currentRoom?.view?.clear()
            Global.mc.currentRoom?.view?.remove()
            SoundManager.stopAmbientMusic()
            Global.game.screen = GameOverScreen(Global.game, true)

            when {
            // AbyssalGate grants only its achievement, Quest grants an achievement and a torment
            // level, Dungeon only unlocks the torment level.
            Global.gameMode == Environment.EGameMode.AbyssalGate -> Global.ac?.setAchievement(Achievements.ACHIEVEMENT.ACH_DEFEAT_ABYSSAL_GATE)
            Global.gameMode == Environment.EGameMode.Quest -> {
                Global.ac?.setAchievement(Achievements.ACHIEVEMENT.ACH_DEFEAT_QUEST_MODE)
                Global.mpm?.unlockNextTormentLevel()
            }
            Global.gameMode == Environment.EGameMode.Dungeon -> {
                Global.mpm?.unlockNextTormentLevel()
            }
            }
        } else {
            // Non-commercial builds delete the save whatever the mode.
            SaveManager.deleteSaveFile(Global.saveIndex)
            Global.mc.currentRoom?.view?.clear()
            Global.mc.currentRoom?.view?.remove()
            SoundManager.stopAmbientMusic()
            Global.game.screen = GameOverScreen(Global.game, true)
        }
    }


    fun openAbyssalGateAndSetTown() {
        // The flag is cleared before the assignment because the setter runs TownInitState's init
        // at once.
        TownInitState.setAndOpenEvent = false
        Global.gsm?.currentState = TownInitState
        // iterate a snapshot so members can be removed while looping
        Global.mc.playerParty?.members?.let { members ->
            members.begin().forEach { model ->
                if(model != null) {
                    // Summons, units flagged deadAfterBattle and dead units whose corpse is not on
                    // a room are dropped; a dead unit with no corpse gives null rather than false
                    // here, so it is kept and revived.
                    if (model.summonedType == ESummonType.Summon || model.deadAfterBattle ||
                            (model.isDead) && model.corpse?.onRoom == false) {
                        Global.mc.playerParty?.removeMember(model)
                    } else {
                        // Survivors lose temporary and status-effect perks, dead ones are revived,
                        // and each is set ACTIVE with its AP reset through setAP.
                        model.removeTemporalAndStatusEffectPerks()
                        if (model.isDead)
                            model.revive(null)
                        model.state = EUnitState.ACTIVE
                        model.setAP()
                    }
                }
            }
            // end() must pair with the begin() above to release the snapshot.
            members.end()
        }

        // delete portal
        Global.mc.town.buildings.firstOrNull { it.name=="portal" }?.let {
            // The portal is taken off the town map and also out of its building list.
            Global.mc.town.remove(it)
            Global.mc.town.removeBuilding(it)
        }
        // add Abyssal Gate
        Global.mc.town.buildings.firstOrNull { it.name=="abyssal_portal" }.let {
            // A new portal is placed at tile 4,8 and opened only when the town has none, so a
            // second win does not add another.
            if(it == null) {
                val portal = AbyssalPortal()
                Global.mc.town.addBuilding(portal)
                Global.mc.town.setUnit(portal, 4, 8)
                portal.openPortal()
            }
        }
        // The mode is changed before saving so the stored difficulty setting records AbyssalGate.
        Global.mc.diffiSetting?.gameMode = Environment.EGameMode.AbyssalGate;
        SaveManager.saveGame(Global.mc)
        SaveManager.saveEnv(Global.mc)
    }

    fun updateQuestMode() {
        // New game plus is set before the town switch and both saves, so the saved world carries
        // it.
        Global.mc.world?.setNewGamePlus()
        TownInitState.setAndOpenEvent = false
        Global.gsm?.currentState = TownInitState
        SaveManager.saveGame(Global.mc)
        SaveManager.saveEnv(Global.mc)
    }

}
