/*
 * Prepares the town phase each time play returns to town, then hands control to TownState. It
 * first ends a demo game at the turn limit, then refreshes buildings, HUD and party, and returns
 * every member that is not dead to ACTIVE with fresh AP. In Quest mode it runs a chain of popups:
 * dungeon rewards, unlocks, invasion or town event, special event, named mercenary, and
 * corruption. Each openIf takes the rest of the chain as its block, and the last block switches to
 * TownState. The set* helpers store a quest in Windows.questPresenter.questNode and report whether
 * they did, so openIf can show it.
 */
package com.jalnetor.game.StateMachine

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.generators.QuestGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Town
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.quest.QuestNode

object TownInitState : GameState() {

    /**
     * Kryo's VersionFieldSerializer only reads and writes this field for data whose version is at
     * least the one given.
     */
    @VersionFieldSerializer.Since(251224)
    var hasInvasion: Boolean = false

    /**
     * When true, the dungeon rewards window opens first in Quest mode. exit clears it, so it
     * applies to one town entry only.
     */
    var setDungeonBefore: Boolean = false
    /**
     * Clearing this skips all popups for one entry; the else branches set it back to true
     * afterwards.
     */
    var setAndOpenEvent: Boolean = true
    override var stateName: String = "Town Init State"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)

        // A demo that has reached demoWorldTurnLimit ends here as a win, before any town state is
        // touched.
        if (Global.productType == PROD_TYPE.DEMO && Global.mc!!.worldTurn >= Global.demoWorldTurnLimit)
        {
            Global.gsm?.currentState = GameWinState
            return
        }

        val town: Town = Global.mc!!.town
        val playerParty: Party? = Global.mc!!.playerParty
        Global.mc!!.metaState = Environment.EMetaState.Town
        town.updateBuildings(Global.mc!!.playerParty)
        town.onTownTurnInit(Global.mc!!.playerParty)
        town.builtBuilding = false
        Global.setTown()
        Global.hud?.update()
        Global.mc!!.playerParty?.onDungeonEnd()
        // The loop runs between begin() and end() on the member collection, and end() is called
        // once the loop finishes; null slots are skipped.
        Global.mc!!.playerParty?.members?.let { members ->
            for (obj: Any? in members.begin())
            {
                if (obj == null)
                    continue
                val model: UnitModel = obj as UnitModel
                // Dead members stay dead; everyone else becomes ACTIVE again with AP reset for the
                // new turn.
                if (model.state != EUnitState.DEAD)
                {
                    model.state = EUnitState.ACTIVE
                    model.setAP()
                }
            }
            members.end()
        }

        if (Global.gameMode === Environment.EGameMode.Quest)
        {
            Global.mc!!.playerParty?.restoreMembersFromTown()
            Global.mc!!.playerParty?.chargeMemberSkills(100)
            Global.vc?.setBackgroundColor(Global.mc!!.town as Room)
            // Selects the leader if there is one, otherwise the first member, otherwise null.
            Global.mc!!.selectedModel = Global.mc!!.playerParty?.leader ?: Global.mc!!.playerParty?.members?.getOrNull(0)
            Global.mc!!.setCurrentPartyToPlayerParty()

            if (setAndOpenEvent)
            {
                if (playerParty != null)
                {
                    if (Global.mpm?.progress(playerParty, false) == true)
                    {
                        Windows.unlockDisplayWindow.showSoulCollected = true
                    }
                }

                // The second Quest-mode check repeats the enclosing branch's condition, so only
                // setDungeonBefore decides this step.
                Windows.dungeonRewardsWindow.openIf(setDungeonBefore && Global.gameMode === Environment.EGameMode.Quest) {
                    Windows.unlockDisplayWindow.openIf(Windows.unlockDisplayWindow.hasUnlock()) {
                        // This condition is passed as a lambda, while the later set* calls are
                        // evaluated when their enclosing block runs, after this one has set
                        // hasInvasion.
                        Windows.questPresenter.openIf({setInvasionOrTownEvent()}) {
                            Windows.questPresenter.openIf(setSpecialEvent(33)) {
                                Windows.questPresenter.openIf(setNamedMercEvent(25)){
                                    Windows.questPresenter.openIf(setCorruption()) {
                                        val building = (town).findBuilding("town_entrance")
                                        building?.matchView()
                                        gsm.currentState = TownState
                                        // With no tavern, no members and at most 3 soul the player
                                        // cannot recover, so confirming the dialog ends the
                                        // session.
                                        if (town.findBuilding("tavern") == null && (playerParty?.members?.size ?: 0) <= 0 && (playerParty?.soul ?: 0) <= 3)
                                        {
                                            Windows.confirmWindow.setAndOpenWindow(
                                                bundle("quest_cannot_progress_title"),
                                                bundle("quest_cannot_progress_text"),
                                                {GameSessionManager.gameOver()})
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else
            {
                // Reset so the next town entry shows events again.
                setAndOpenEvent = true
                gsm.currentState = TownState
            }
        }
        else
        {
            Global.vc?.setBackgroundColor(Global.mc!!.town as Room)
            Global.mc!!.selectedModel = Global.mc!!.playerParty?.leader ?: Global.mc!!.playerParty?.members?.getOrNull(0)
            Global.mc!!.setCurrentPartyToPlayerParty()
            // Tutorial mode skips soul progress and the unlock window and goes straight to
            // TownState.
            if (setAndOpenEvent && Global.gameMode !== Environment.EGameMode.Tutorial)
            {
                if (Global.mpm?.progress(playerParty, false) == true)
                {
                    Windows.unlockDisplayWindow.showSoulCollected = true
                }

                Windows.unlockDisplayWindow.openIf(Windows.unlockDisplayWindow.hasUnlock()) {
                    gsm.currentState = TownState
                }
            }
            else
            {
                setAndOpenEvent = true
                gsm.currentState = TownState
            }
        }
        // The week-init log is written only in Quest mode, even when the popup chain was skipped.
        if (Global.gameMode === Environment.EGameMode.Quest)
            LogManager.addLog(LogManager.ELogType.LOG_WeekInit, Global.mc!!.worldTurn)

        PartyPanel.update()
    }

    override fun exit() {
        super.exit()
        setDungeonBefore = false
    }

    /**
     * An invasion takes priority over a town event. A town event is tried only when no invasion
     * quest was created, the world turn is past 1 and noTownEvent is off. Returns true only when a
     * node was stored for the presenter.
     */
    fun setInvasionOrTownEvent(): Boolean {
        val town: Town = Global.mc!!.town
        val playerParty: Party? = Global.mc!!.playerParty
        playerParty?.security
        var node: QuestNode? = null

        // hasInvasion follows checkInvasion() even if createQuest returns null, so a failed
        // invasion quest still blocks the special event.
        if (Global.mc!!.world?.checkInvasion() == true) {
            val qRes: QuestNode.QuestInfo = QuestGenerator.createInvasionQuestInfo()
            node = qRes.createQuest(Global.mc!!.currentDungeon, Global.mc!!.playerParty, true,
                worldDifficulty = Global.mc!!.world?.worldDifficulty)
            hasInvasion = true
        } else
            hasInvasion = false

        if (node == null && Global.mc!!.worldTurn > 1 && !Global.noTownEvent)
            node = (town).createTownEvent()

        if (node != null) {
            Windows.questPresenter.questNode = node
        }
        return node != null
    }

    /**
     * Rolls a named-mercenary quest with the given percent chance. A missing party counts as
     * security 0 and shop "tavern", which passes the security test. The roll only happens after
     * security and the shop building check pass.
     */
    fun setNamedMercEvent(percent: Int): Boolean {
        var node: QuestNode? = null
        val town: Town = Global.mc!!.town
        val playerParty: Party? = Global.mc!!.playerParty

        // Elvis binds tighter than >=, so this reads (security ?: 0) >= 0.
        if (playerParty?.security ?: 0 >= 0 && town.getBuilding(playerParty?.unitShopName ?: "tavern") != null &&
            Randomizer.static.isInPercent(percent)) {

            val qRes: QuestNode.QuestInfo? = Global.assets.getQuestInfo("named_merc")
            if (qRes != null)
                node = qRes.createQuest(null, Global.mc!!.playerParty, worldDifficulty = Global.mc!!.world?.worldDifficulty ?: 1)

            if (node != null) {
                Windows.questPresenter.questNode = node
                return true
            }
        }

        return false
    }

    /**
     * Offers the special_event quest only on a turn without an invasion, with non-negative
     * security, an observatory and a successful percent roll. For example, a 33 roll with security
     * -1 never reaches the random check.
     */
    fun setSpecialEvent(percent: Int): Boolean {
        var node: QuestNode? = null
        val town: Town = Global.mc!!.town
        val playerParty: Party? = Global.mc!!.playerParty

        val security = playerParty?.security ?: 0
        if (!hasInvasion) {
            if (security >= 0 && town.getBuilding("observatory") != null) {

                if (Randomizer.static.isInPercent(percent)) {

                    val qRes: QuestNode.QuestInfo? = Global.assets.getQuestInfo("special_event")
                    if (qRes != null)
                        node = qRes.createQuest(null, Global.mc!!.playerParty, worldDifficulty = Global.mc!!.world?.worldDifficulty ?: 1)

                    // A quest with no questDungeonInfo is discarded, and the method returns false.
                    if (node?.questDungeonInfo != null) {
                        Windows.questPresenter.questNode = node
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Creates the wraith_invasion quest only when the difficulty has WorldTurnLimit and
     * corruptionCounter is exactly 0. A null world compares null to 0 and is skipped.
     */
    fun setCorruption(): Boolean {
        var node: QuestNode? = null
        val town: Town = Global.mc!!.town

        if (Difficulty.has(Difficulty.EDifficultyElt.WorldTurnLimit)
            && Global.mc!!.world?.corruptionCounter == 0
        )
        {
            val qRes: QuestNode.QuestInfo? = Global.assets.getQuestInfo("wraith_invasion")
            if (qRes != null)
                node = qRes.createQuest(null, Global.mc!!.playerParty, worldDifficulty = Global.mc!!.world?.worldDifficulty ?: 1)

            if (node != null)
            {
                Windows.questPresenter.questNode = node
                return true
            }
        }

        return false
    }
}
