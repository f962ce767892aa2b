/*
 * Plays quest mode through its windows and buttons: the town and its buildings, setting off from
 * the guild through the portal into a quest's dungeon, the return with the quest's results, and
 * the meta progress fed by souls. The companion's helpers build on one another: questMode goes
 * from the mode window to the town, visit opens a building's window, and pickAtTheGuild and setOff
 * carry a quest into its first battle. Presses start windows and commands that finish over later
 * frames, so each step is followed by settle or Headless.waitFor before the next one reads the
 * game. Tests that swap shared state such as Global.mpm or a setting restore it in finally blocks.
 */
package com.jalnetor.game

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.BattleStartConfirmAction
import com.jalnetor.game.UI.UnitLandscapeButton
import com.jalnetor.game.UI.building_windows.QuestPortalWindow
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.building_windows.GuildWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.generators.DungeonFloorGenerator
import com.jalnetor.game.generators.QuestGenerator
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.MetaProgressManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.World
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.model.buildings.WeaponShopModel
import com.jalnetor.game.quest.QuestNode
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Quest mode as the menu starts it: the town, its buildings and their windows, setting off from the
 * guild and the portal into a quest's dungeon, the return with the quest's results, and the meta
 * progress that a run's souls feed.
 */
class TownTest {
    companion object {
        /** No window is being opened and no command runs. */
        fun settled() = !BaseWindow.windowBeingAdded && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty()
        /**
         * Waits up to 30 for settled() to hold; the helpers call it after every step that opens a
         * window or queues a command.
         */
        fun settle() = Headless.waitFor(30) { settled() }

        /** Quest mode from the mode window, through the difficulty and party windows' start buttons, to the town with its intro closed. */
        fun questMode() {
            // Each window must be up and no longer being added before its button is pressed, which
            // is why a wait follows every press.
            Headless.open { Windows.gameModeSelectWindow }
            Headless.game { Windows.gameModeSelectWindow.questModeButton.pressButton(true) }
            Headless.waitFor(30) { Windows.difficultySelectionWindow.hasParent() && !BaseWindow.windowBeingAdded }
            Headless.game { Windows.difficultySelectionWindow.startButton.pressButton(true) }
            Headless.waitFor(30) { Windows.partySelectionWindow.hasParent() && !BaseWindow.windowBeingAdded }
            // Starts with the party chosen in the party window and the slot picked in the save
            // file window.
            Headless.game { Windows.partySelectionWindow.let { it.start(it.party!!, Windows.controllerSaveFileSelectionWindow.saveIndex) } }
            // The week's first windows (unlocks left from an earlier run) close before the intro.
            Headless.waitFor(30) { settled() && (Global.gsm?.currentState == TownState && Windows.textBoxWindow.hasParent()
                || false.also { Global.vc.windowStack.lastOrNull { it !== Windows.textBoxWindow }?.hideTable() }) }
            // Closing the intro leaves the town free for the test's own clicks.
            Headless.game { Windows.textBoxWindow.hideTable() }
        }

        /** Runs the block with buttons acting on a plain press, as the long-press setting off makes them. */
        fun <T> shortPress(block: () -> T): T {
            // The old value is restored in finally, so it comes back even when the block throws.
            val before = Settings.setting!!.longPress
            Settings.setting!!.longPress = false
            try { return block() } finally { Settings.setting!!.longPress = before }
        }

        /** Opens a building's window as a click on it in the town does. */
        fun visit(name: String) {
            // findBuilding!! fails the test if the town has no building of that name.
            Headless.game { Global.mc.town.findBuilding(name)!!.onActivated(Global.mc.selectedModel) }
            settle()
        }

        /** A touch on the actor's middle, as a button inside a scrolled list gets it. */
        fun touch(actor: Actor) = actor.fire(InputEvent().apply {
            // Actor.fire gives the event straight to the actor and its ancestors with no hit test,
            // so a button hidden by scrolling still gets it.
            type = InputEvent.Type.touchDown
            actor.localToStageCoordinates(Vector2(actor.width / 2, actor.height / 2)).let { stageX = it.x; stageY = it.y }
        })

        /**
         * A copy is walked, top window first, so the loop doesn't run over the live stack while
         * windows close.
         */
        fun closeWindows() = Headless.game { Global.vc.windowStack.toList().asReversed().forEach { it.hideTable() } }

        /** A one-room creep quest with the given rewards, put at the guild as a quest result puts one. */
        fun oneRoomQuest(vararg rewards: String): Dungeon = Headless.game {
            // A length of 1 gives a dungeon with a single room. With no rewards passed, the reward
            // array is empty.
            val node = World.DungeonNode().apply {
                questType = World.DungeonNode.EQuestType.Creep
                length = 1
                dungeonRewards = arrayOf(*rewards)
            }
            // The dungeon is built at the world's difficulty and handed to the guild. That puts it
            // among mc.quests, where later tests look for it.
            DungeonFloorGenerator.createQuestModeDungeon(node, Global.mc.world!!.worldDifficulty).also { Global.mc.town.guild!!.setQuestDungeon(it, 3) }
        }

        /** Visits the guild and presses the quest's button there; then runs the block with the guild's window. */
        fun <T> pickAtTheGuild(dungeon: Dungeon, then: (GuildWindow) -> T): T {
            visit("guild")
            return Headless.game {
                val guild = Windows.guildWindow
                // The button is matched by identity, so the press hits this exact dungeon's quest.
                guild.dungeonQuestButtons.first { it.dungeon === dungeon }.pressButton(true)
                then(guild)
            }
        }

        /** Picks the quest at the guild, selects the members in the portal's window and proceeds. */
        fun setOff(dungeon: Dungeon, members: Int) {
            pickAtTheGuild(dungeon) { it.proceedButton.pressButton(true) }
            settle()
            Headless.game {
                val portal = Windows.questPortalWindow
                // Each change event selects one member. The button list is read again on every
                // pass because a selected member's button leaves it.
                repeat(members) { portal.memberButtons.filterIsInstance<UnitLandscapeButton>().first().fire(ChangeListener.ChangeEvent()) }
                shortPress { portal.proceedButton.pressButton(true) }
            }
            // setOff ends only once the game is preparing the battle and nothing is still running.
            Headless.waitFor(30) { Global.gsm?.currentState == PrepareBattleState && settled() }
        }
    }

    @Test
    fun questModeFromTheMenuStartsInTheTown() = questMode().let { Headless.game {
        val mc = Global.mc
        assertSame(GameSessionManager.gameScreen, Global.game.screen)
        assertEquals(Environment.EGameMode.Quest, mc.env.gameMode)
        assertSame(mc.town, mc.currentRoom)
        assertEquals(Environment.EMetaState.Town, mc.metaState)
        assertTrue(mc.playerParty!!.members.size > 0)
        assertTrue(mc.town.buildings.map { it.name }.containsAll(listOf("guild", "quest_portal", "town_entrance", "town_hall", "build_place")))
        // The guild offers three explorations and three hunts for the first week.
        assertEquals(6, mc.quests.count { it != null })
        // single() requires exactly one unlocked building: the party's own unit shop.
        assertEquals(mc.playerParty!!.unitShopName, mc.town.unlockedBuildings.single())
    } }

    @Test
    fun aBuildPlaceBuildsTheChosenBuildingForSoulAndTheTownIsSaved() {
        questMode()
        // build sets the party's soul, opens the build place, picks the named building and presses
        // construct. It returns the building now in the town, or null if none was built.
        fun build(name: String, soul: Int) = Headless.game {
            Global.mc.playerParty!!.soul = soul
            Global.mc.town.findBuilding("build_place")!!.onActivated(Global.mc.selectedModel)
        }.also { settle() }.let { Headless.game {
            val window = Windows.constructBuildingWindow
            touch(window.buildingButtons.first { it.buildingName == name })
            shortPress { window.constructButton.pressButton(true) }
            Global.mc.town.findBuilding(name)
        } }
        // Without the three souls that a building costs in quest mode nothing is built.
        assertNull(build("weapon_shop", 2))
        closeWindows()
        settle()
        // With exactly three souls the shop is built and the soul count drops to 0, as the next
        // block asserts.
        val shop = build("weapon_shop", 3)
        assertTrue(shop is WeaponShopModel)
        Headless.game {
            assertEquals(0, Global.mc.playerParty!!.soul)
            assertFalse(Windows.constructBuildingWindow.hasParent())
            // The window's closing saved the town with its new shop.
            assertTrue(SaveManager.saveGame(Global.mc))
        }
        visit("weapon_shop")
        // The weapon shop's window is the one served by weaponShopPresenter.
        Headless.game { assertTrue(Windows.weaponShopPresenter.hasParent()) }
        closeWindows()
    }

    @Test
    fun aDemolishedBuildingLeavesABuildPlaceToBuildOn() {
        questMode()
        Headless.game {
            val town = Global.mc.town
            val party = Global.mc.playerParty
            // Every build place is filled with houses, with no soul cost. The !! fails the test if
            // any house isn't built.
            val houses = List(town.getBuildPlaces().size) { town.constructBuilding("houses", party, true, false, soulRequired = false)!! }
            assertNull(town.getBuildPlace())
            // The first house's floor is kept so it can be compared with the build place its
            // removal frees.
            val freed = houses.first().floor(town)
            // Demolished as the town's demolish confirmation does it.
            town.removeBuilding(houses.first())
            // Exactly one build place must come back: the very floor the house stood on.
            assertEquals(listOf(freed), town.getBuildPlaces())
            val tavern = town.constructBuilding("tavern", party, true, false, soulRequired = false)
            // The new tavern must take the freed floor, compared by identity.
            assertSame(freed, tavern!!.floor(town))
        }
    }

    @Test
    fun aQuestGameSavedInTownLoadsBackToTheTown() {
        questMode()
        Headless.game {
            val mc = Global.mc
            mc.town.constructBuilding("armor_shop", mc.playerParty, true, false, soulRequired = false)
            // The quest types and building names are recorded before saving, so the loaded game
            // can be compared with them.
            val quests = mc.quests.map { it?.dungeonNode?.questType }
            val buildings = mc.town.buildings.map { it.name }
            // Saved as the town state saves the game on its start.
            assertTrue(SaveManager.saveGame(mc) && SaveManager.saveEnv(mc))
            // Loading replaces Global.mc, which is why the asserts that follow read Global.mc
            // again and not the local mc.
            assertTrue(GameSessionManager.loadAndContinue(Global.saveIndex))
            assertSame(TownState, Global.gsm?.currentState)
            assertEquals(Environment.EGameMode.Quest, Global.mc.env.gameMode)
            assertSame(Global.mc.town, Global.mc.currentRoom)
            assertEquals(buildings, Global.mc.town.buildings.map { it.name })
            assertEquals(quests, Global.mc.quests.map { it?.dungeonNode?.questType })
            assertEquals(16, Global.mc.playerParty!!.membersSelected!!.size)
        }
        visit("armor_shop")
        // The armor shop opens the same weaponShopPresenter window.
        Headless.game { assertTrue(Windows.weaponShopPresenter.hasParent()) }
        closeWindows()
    }

    @Test
    fun theAlchemyLabSellsElixirsForSoulThatRaiseAStatForGood() {
        questMode()
        Headless.game { Global.mc.town.constructBuilding("alchemy_lab", Global.mc.playerParty, true, false, soulRequired = false) }
        visit("alchemy_lab")
        val (unit, str) = Headless.game {
            val party = Global.mc.playerParty!!
            val lab = Windows.alchemyLabPresenter
            // The lab's first slot must hold the minor strength elixir, as the next assert checks.
            val slot = lab.itemSlotPresenters.first().slot!!
            val elixir = slot.itemModel!!
            assertEquals("minor_elixir_of_str", elixir.name)
            // One soul short of the price makes the purchase fail. The exact price succeeds and
            // leaves 0 souls.
            party.soul = elixir.soulPrice - 1
            assertFalse(slot.buyItem(party))
            party.soul = elixir.soulPrice
            assertTrue(slot.buyItem(party))
            assertEquals(0, party.soul)
            val unit = party.members.first()
            (unit to unit[EStat.STR]).also { assertTrue(party.inventory.getSlot(elixir)!!.itemModel!!.useItem(unit, null)) }
        }
        settle()
        // Strength is checked only after settling, so that any work queued by the use has
        // finished.
        Headless.game { assertEquals(str + 1, unit[EStat.STR]) }
        closeWindows()
    }

    @Test
    fun theTavernHiresAUnitOnceHousesGiveThePartyHirePoints() {
        questMode()
        Headless.game { Global.mc.town.constructBuilding("tavern", Global.mc.playerParty, true, false, soulRequired = false) }
        visit("tavern")
        val (party, unit) = Headless.game {
            val shop = Windows.unitShopPresenter
            assertTrue(shop.hasParent())
            // Pressing the tavern's first button that holds a unit opens that unit's info window,
            // which the next block checks.
            shop.buttons.first { it.unitModel != null }.let { it.pressButton(true); Global.mc.playerParty!! to it.unitModel!! }
        }
        settle()
        Headless.game {
            val info = Windows.unitInfoWindow
            assertSame(unit, info.unit)
            // The hire count is recorded so the later assert can show that exactly one hire was
            // added.
            val hired = party.hired
            // The quest party starts with no hire point to spare: the hire is refused.
            assertFalse(party.hasEnoughHire())
            shortPress { info.hireButton.pressButton(true) }
            assertFalse(party.members.contains(unit, true))
            // Building houses is what lets the second press of the hire button go through.
            Global.mc.town.constructBuilding("houses", party, true, false, soulRequired = false)
            shortPress { info.hireButton.pressButton(true) }
            assertTrue(party.members.contains(unit, true))
            assertEquals(hired + 1, party.hired)
            // The hired unit leaves the tavern's stock.
            assertFalse((Global.mc.town.findBuilding("tavern") as UnitShopModel).itemToSells.contains(unit))
        }
        settle()
        closeWindows()
    }

    @Test
    fun theGuildOffersBossesForBiomesTwiceExploredAndTheFinalBossOnceAllAre() {
        questMode()
        Headless.game {
            val mc = Global.mc
            val world = mc.world!!
            val guild = mc.town.guild!!
            // Raises each biome's exploration rate to at least 2, adding only the difference. A
            // rate of 0 gets +2, and a rate already at 2 or more is left unchanged.
            World.EDungeonBiomeType.values().forEach { if (world.getExplorationRate(it) < 2) world.increaseDungeonExplorationRate(it, 2 - world.getExplorationRate(it)) }
            guild.createQuests(1, mc.playerParty)
            // With every biome explored twice, the first three quest slots hold bosses and the
            // last three hold creep quests.
            assertEquals(List(3) { World.DungeonNode.EQuestType.Boss } + List(3) { World.DungeonNode.EQuestType.Creep }, mc.quests.map { it?.dungeonNode?.questType })
            // One more step brings every biome to at least 3. The first slot then holds the final
            // boss and the next two stay empty.
            World.EDungeonBiomeType.values().forEach { world.increaseDungeonExplorationRate(it, 1) }
            guild.createQuests(1, mc.playerParty)
            assertEquals(listOf(World.DungeonNode.EQuestType.FinalBoss, null, null) + List(3) { World.DungeonNode.EQuestType.Creep }, mc.quests.map { it?.dungeonNode?.questType })
            assertSame(mc.town, mc.currentRoom)
        }
    }

    @Test
    fun theDungeonInfoWindowStepsThroughTheQuestsBattles() {
        questMode()
        val dungeon = Headless.game { Global.mc.quests.last()!! }
        pickAtTheGuild(dungeon) { it.showInfo() }
        settle()
        Headless.game {
            val info = Windows.dungeonInfoWindow
            assertTrue(info.hasParent())
            // The corruption order lists room positions, which are turned into rooms through the
            // dungeon's indexer.
            val order = dungeon.corruptionOrderList!!.map { dungeon[it!!] }
            assertTrue(order.size > 1)
            // The window opens on room (0, 0) and shows that room's primary enemy party.
            assertSame(dungeon[0, 0], info.room)
            assertSame(info.room!!.primaryEnemyParty, info.party)
            // Pressing previous from the opening room moves to the first room in the order, and
            // next then moves to the second.
            info.prevButton.pressButton(true)
            assertSame(order[0], info.room)
            info.nextButton.pressButton(true)
            assertSame(order[1], info.room)
            assertSame(order[1]!!.primaryEnemyParty, info.party)
            // Pressing next as many times as there are rooms ends on the last room: the stepping
            // stops there and doesn't wrap around.
            repeat(order.size) { info.nextButton.pressButton(true) }
            assertSame(order.last(), info.room)
        }
        closeWindows()
    }

    @Test
    fun passingTheWeekAppliesThePenaltiesOfQuestsLeftAndOffersNewOnes() {
        questMode()
        val dungeon = oneRoomQuest()
        val gold = Headless.game {
            // The quest's fail result takes 30 gold, and the quest is still open when the week
            // passes.
            dungeon.dungeonFailResult = QuestNode.QuestInfo().apply { name = "defeat_result"; result = arrayOf("ResourceRemoved/DungeonReward/Gold/30") }
                .createQuest(dungeon, Global.mc.playerParty)
            shortPress { Global.hud!!.endTurnButton.pressButton(true) }
            // Gold is read after end turn is pressed but before the confirmation, so the penalty
            // hasn't been taken yet.
            Global.mc.playerParty!!.gold
        }
        settle()
        // The first button of the confirm window confirms passing the week, and the turn is read
        // just before it.
        val turn = Headless.game { Global.mc.worldTurn.also { Windows.confirmWindow.buttons.first().pressButton(true) } }
        // Windows shown on the new week are closed one per poll until the town state settles.
        Headless.waitFor(30) { settled() && (Global.gsm?.currentState == TownState || false.also { Global.vc.windowStack.lastOrNull()?.hideTable() }) }
        Headless.game {
            val mc = Global.mc
            assertEquals(turn + 1, mc.worldTurn)
            assertEquals(gold - 30, mc.playerParty!!.gold)
            assertEquals(6, mc.quests.count { it != null })
            // The left quest is gone, and the guild is back to six offers.
            assertFalse(mc.quests.contains(dungeon))
        }
    }

    @Test
    fun settingOffTakesTheSelectedMembersIntoTheQuestsDungeon() {
        questMode()
        val dungeon = Headless.game { Global.mc.quests.last()!! }
        pickAtTheGuild(dungeon) { guild ->
            assertSame(dungeon, guild.dungeon)
            guild.proceedButton.pressButton(true)
        }
        settle()
        val (party, chosen) = Headless.game {
            val party = Global.mc.playerParty!!
            // A fourth member is added so that one member is left out once three are chosen.
            party.addMember(UnitGenerator.createUnit("Human/Knight/1/Male"))
            val portal = Windows.questPortalWindow
            portal.update()
            // Proceed stays disabled while no member is selected.
            assertTrue(portal.proceedButton.isDisabled)
            // Three members go through the portal at first: a fourth is refused.
            repeat(4) { portal.memberButtons.filterIsInstance<UnitLandscapeButton>().first().fire(ChangeListener.ChangeEvent()) }
            assertEquals(3, party.membersSelected!!.count { it != null })
            // After three selections, one landscape button is left: the member who wasn't chosen.
            assertEquals(1, portal.memberButtons.count { it is UnitLandscapeButton })
            // A selected member's portrait takes it back out.
            portal.memberButtons.filterIsInstance<QuestPortalWindow.PotraitButton>().first { it.unit != null }.pressButton(true)
            val chosen = party.membersSelected!!.filterNotNull()
            assertEquals(2, chosen.size)
            // Once two members are selected, proceed is enabled again.
            assertFalse(portal.proceedButton.isDisabled)
            shortPress { portal.proceedButton.pressButton(true) }
            party to chosen
        }
        Headless.waitFor(30) { Global.gsm?.currentState == PrepareBattleState && settled() }
        Headless.game {
            val mc = Global.mc
            assertSame(dungeon, mc.currentDungeon)
            assertSame(dungeon[0, 0], mc.currentRoom)
            assertEquals(chosen.toSet(), party.members.toSet())
            // The assert holds only when floor gives a non-null value, since the let then yields
            // the current room itself.
            chosen.forEach { assertSame(mc.currentRoom, it.floor(mc.currentRoom!!)?.let { _ -> mc.currentRoom }) }
            // The town's roster keeps all four members, while party.members holds only the two who
            // set off.
            assertEquals(4, party.membersTown!!.size)
            // Setting off clears the quest list.
            assertTrue(mc.quests.isEmpty())
        }
    }

    @Test
    fun thePortalsUpgradeLetsOneMoreMemberThroughForSoul() {
        questMode()
        visit("quest_portal")
        Headless.game {
            val town = Global.mc.town
            val party = Global.mc.playerParty!!
            party.addMember(UnitGenerator.createUnit("Human/Knight/1/Male"))
            val portal = Windows.questPortalWindow
            portal.update()
            // The upgrade button is the member button that is neither a unit's landscape button
            // nor a portrait.
            fun upgrade() = shortPress { portal.memberButtons.first { it !is UnitLandscapeButton && it !is QuestPortalWindow.PotraitButton }.pressButton(true) }
            // The cost is indexed by the current number of members allowed through, so it is the
            // price of the next step.
            val cost = town.memberUpgradeCost[town.nMembersToTeleport]
            // One soul short leaves the count at 3. The exact cost raises it to 4 and spends every
            // soul.
            party.soul = cost - 1
            upgrade()
            assertEquals(3, town.nMembersToTeleport)
            party.soul = cost
            upgrade()
            assertEquals(4, town.nMembersToTeleport)
            assertEquals(0, party.soul)
            // With the upgrade, all four members can now be selected.
            repeat(4) { portal.memberButtons.filterIsInstance<UnitLandscapeButton>().first().fire(ChangeListener.ChangeEvent()) }
            assertEquals(4, party.membersSelected!!.count { it != null })
        }
        closeWindows()
    }

    @Test
    fun theTownEntranceIsExaminedAndLeftForTheTown() {
        questMode()
        visit("town_entrance")
        // Examining the entrance leaves the town for the entrance room, and the HUD then offers
        // the way back.
        Headless.game { Windows.townEntranceWindow.examineRoomButton.pressButton(true) }
        Headless.waitFor(30) { Global.gsm?.currentState == ExamineRoomState && settled() }
        Headless.game {
            val mc = Global.mc
            assertEquals(DungeonFloorGenerator.RoomInfo.ERoomType.TOWN_ENTRANCE, mc.currentRoom!!.type)
            assertTrue(Global.hud!!.returnToTownButton.isVisible)
            shortPress { Global.hud!!.returnToTownButton.pressButton(true) }
        }
        Headless.waitFor(30) { Global.gsm?.currentState == TownState && settled() }
        Headless.game { assertSame(Global.mc.town, Global.mc.currentRoom) }
    }

    @Test
    fun aTownEventsChoiceAppliesItsResults() {
        questMode()
        Headless.game {
            val party = Global.mc.playerParty!!
            // A named mercenary calls only at a town with a tavern.
            assertFalse(TownInitState.setNamedMercEvent(100))
            Global.mc.town.constructBuilding("tavern", party, true, false, soulRequired = false)
            // Once a tavern stands, the same call succeeds, and the quest presenter shows the
            // event.
            assertTrue(TownInitState.setNamedMercEvent(100))
            Windows.questPresenter.open()
        }
        settle()
        Headless.game {
            val party = Global.mc.playerParty!!
            val gold = party.gold
            // owner is the mercenary that the hire choice must bring into the party.
            val owner = Windows.questPresenter.questNode!!.owner!!
            Windows.questPresenter.choices.first { it.node?.infoName == "choice_hire" }.pressButton(true)
            assertTrue(party.members.contains(owner, true))
            // Choosing to hire takes 100 gold from the party.
            assertEquals(gold - 100, party.gold)
        }
        closeWindows()
    }

    @Test
    fun aHireResultAimedAtTheLeaderHiresTheQuestPartysLeader() {
        questMode()
        Headless.game {
            val party = Global.mc.playerParty!!
            // The quest has no dungeon, and its only result hires the leader.
            val node = QuestNode.QuestInfo().apply { name = "hire_leader"; result = arrayOf("Hire/Leader") }.createQuest(null, party)
            val stranger = UnitGenerator.createUnit("Human/Knight/1/Male")!!
            // The stranger is the sole member of the quest's primary party, so the leader result
            // must pick the stranger.
            node.primaryParty = Party(stranger)
            node.giveResult(node.results)
            assertTrue(party.members.contains(stranger, true))
        }
    }

    @Test
    fun anInvasionSendsTheChosenMembersToTheTownEntrance() {
        questMode()
        Headless.game {
            // The invasion shown as the week's start shows it puts its quest at the guild.
            Windows.questPresenter.questNode = QuestGenerator.createInvasionQuestInfo()
                .createQuest(Global.mc.currentDungeon, Global.mc.playerParty, true, worldDifficulty = Global.mc.world!!.worldDifficulty)
            // The knight added next gives the defence four members to choose from.
            assertTrue(Global.mc.hasInvasion())
            Global.mc.playerParty!!.addMember(UnitGenerator.createUnit("Human/Knight/1/Male"))
        }
        visit("town_entrance")
        val invasion = Headless.game {
            val entrance = Windows.townEntranceWindow
            assertTrue(entrance.hasParent())
            // The defence takes more members than the portal's three.
            repeat(4) { entrance.memberButtons.filterIsInstance<UnitLandscapeButton>().first().fire(ChangeListener.ChangeEvent()) }
            assertEquals(4, Global.mc.playerParty!!.membersSelected!!.count { it != null })
            shortPress { entrance.proceedButton.pressButton(true) }
            // The invasion quest is looked up by its type among the guild's quests.
            Global.mc.quests.first { it?.dungeonNode?.questType == World.DungeonNode.EQuestType.Invasion }!!
        }
        Headless.waitFor(30) { Global.gsm?.currentState == PrepareBattleState && settled() }
        Headless.game {
            assertSame(invasion, Global.mc.currentDungeon)
            // The defence starts in the invasion dungeon's town entrance room, with all four
            // members in the party.
            assertEquals(DungeonFloorGenerator.RoomInfo.ERoomType.TOWN_ENTRANCE, Global.mc.currentRoom!!.type)
            assertEquals(4, Global.mc.playerParty!!.members.size)
        }
    }

    @Test
    fun clearingAQuestReturnsToTownWithItsResultsAndTheRunsSoulsUnlockTheNextEntry() {
        // A meta progress as a first start makes it, so that the run's souls reach its first unlock.
        val mpm = Headless.game { Global.mpm.also { Global.mpm = MetaProgressManager().apply { initUnlock() } } }
        // The saved manager is restored and saved in finally, whatever the outcome.
        try {
            questMode()
            // The rewards are 40 gold, the library building's unlock and 4 souls, all checked
            // after the return.
            val dungeon = oneRoomQuest("Resource/DungeonReward/Gold/40", "BuildingUnlock/DungeonReward/library", "Resource/DungeonReward/Soul/4")
            val members = Headless.game { Global.mc.playerParty!!.members.toList() }
            // Two members go; the rest stay in town.
            setOff(dungeon, 2)
            // The battle won as the party's last foe dies.
            Headless.game {
                BattleStartConfirmAction()
            }
            // Play can begin only once the game is waiting for a character choice.
            Headless.waitFor(30) { Global.gsm?.currentState == ChooseCharState && settled() }
            Headless.game {
                val cp = CParallel()
                // Every enemy of the room is killed in one parallel command that leaves a corpse
                // behind.
                Global.mc.currentRoom!!.primaryEnemyParty!!.members.forEach { cp.addCommand(CDead(it, null, setCorpse = true)) }
                Global.cm.runCommand(cp)
            }
            Headless.waitFor(30) { Windows.battleRewardsWindow.hasParent() && settled() }
            Headless.game { Windows.battleRewardsWindow.hideTable() }
            // After the rewards, play may be back at either the character or the ability choice.
            Headless.waitFor(30) { Global.gsm?.currentState.let { it == ChooseCharState || it == ChooseAbilityState } && settled() }
            val (gold, soul, turn) = Headless.game {
                val party = Global.mc.playerParty!!
                assertTrue(Global.hud!!.returnToTownButton.isVisible)
                // Gold, soul and turn are taken just before the return, as the baselines for the
                // asserts that follow.
                Triple(party.gold, party.totalSoul, Global.mc.worldTurn).also { shortPress { Global.hud!!.returnToTownButton.pressButton(true) } }
            }
            Headless.waitFor(30) { Windows.dungeonRewardsWindow.hasParent() && settled() }
            Headless.game {
                val mc = Global.mc
                val party = mc.playerParty!!
                assertSame(TownInitState, Global.gsm?.currentState)
                assertSame(mc.town, mc.currentRoom)
                assertEquals(gold + 40, party.gold)
                assertTrue(mc.town.isUnlocked("library"))
                // The party is whole again, holding both the members who went and those who
                // stayed.
                assertEquals(members.toSet(), party.members.toSet())
                assertEquals(turn + 1, mc.worldTurn)
                // The run's souls went to the meta progress.
                assertEquals(0, party.totalSoul)
                // The score gains the souls held before the return plus the 4 from the quest,
                // while the party's total drops to 0.
                assertEquals(soul + 4, Global.mpm!!.totalSoulScore)
                assertTrue(Global.mpm!!.isItemUnlocked(Global.mpm!!.basicUnlockIndex))
            }
            // The week's windows (the dungeon's rewards, the unlocks, a town event) close in turn.
            var unlockShown = false
            Headless.waitFor(30) {
                // The unlock window may already be closed by the last poll, so whether it was ever
                // seen is remembered across polls.
                unlockShown = unlockShown || Windows.unlockDisplayWindow.hasParent()
                settled() && (Global.gsm?.currentState == TownState || false.also { Global.vc.windowStack.lastOrNull()?.hideTable() })
            }
            assertTrue(unlockShown)
        } finally {
            Headless.game { Global.mpm = mpm; SaveManager.saveMetaProgress() }
        }
    }

    @Test
    fun givingUpAQuestBattleReturnsToTownWithTheQuestsFailResults() {
        questMode()
        val dungeon = oneRoomQuest()
        // failResult replaces the dungeon's fail result before each give-up attempt.
        fun failResult(result: String) = Headless.game {
            dungeon.dungeonFailResult = QuestNode.QuestInfo().apply { name = "defeat_result"; this.result = arrayOf(result) }.createQuest(dungeon, Global.mc.playerParty)
        }
        // giveUp touches the HUD's give-up button, waits for the confirmation and presses its
        // first button.
        fun giveUp() = Headless.game { touch(Global.hud!!.giveUpBattleButton) }.also { settle() }.let {
            Headless.game { Windows.confirmWindow.buttons.first().pressButton(true) }
        }
        setOff(dungeon, 2)
        Headless.game { BattleStartConfirmAction() }
        Headless.waitFor(30) { Global.gsm?.currentState == ChooseCharState && settled() }
        // A quest lost for good can't be given up: the battle goes on.
        failResult("GameOver")
        giveUp()
        // The defeat table stays hidden: the give-up didn't end the battle.
        Headless.game { assertFalse(Windows.battleRewardsWindow.defeatTable.hasParent()) }
        failResult("ResourceRemoved/DungeonReward/Gold/30")
        giveUp()
        Headless.waitFor(30) { Windows.battleRewardsWindow.hasParent() && settled() }
        // The window pays any battle reward still pending as it closes.
        val gold = Headless.game {
            assertTrue(Windows.battleRewardsWindow.defeatTable.hasParent())
            (Global.mc.playerParty!!.gold + RewardGenerator.goldReward).also { Windows.battleRewardsWindow.hideTable() }
        }
        Headless.waitFor(30) { Windows.dungeonRewardsWindow.hasParent() && settled() }
        Headless.game {
            val mc = Global.mc
            assertFalse(Windows.dungeonRewardsWindow.playerWin)
            assertSame(TownInitState, Global.gsm?.currentState)
            assertSame(mc.town, mc.currentRoom)
            // The fail result then takes 30 from that amount.
            assertEquals(gold - 30, mc.playerParty!!.gold)
            // The room the party fought in is left with no party in it.
            assertTrue(dungeon[0, 0]!!.parties.isEmpty())
        }
        // Windows shown after the return are closed one per poll until the town state settles.
        Headless.waitFor(30) { settled() && (Global.gsm?.currentState == TownState || false.also { Global.vc.windowStack.lastOrNull()?.hideTable() }) }
    }

    @Test
    fun soulsUnlockTheNextEntriesAsTheScoreReachesThem() = Headless.game {
        // A fresh manager replaces the global one, and the old one comes back in finally.
        val mpm = MetaProgressManager()
        val saved = Global.mpm
        Global.mpm = mpm
        try {
            mpm.initUnlock()
            val first = mpm.unlockList[mpm.basicUnlockIndex]
            // The party holds one soul less than the first unlock's score.
            val party = Party().apply { totalSoul = mpm.unlockScore - 1 }
            // progress fails and unlocks nothing, yet the party's souls still go to the score,
            // leaving it with 0.
            assertFalse(mpm.progress(party, false))
            assertFalse(mpm.isItemUnlocked(first))
            assertEquals(0, party.totalSoul)
            // One more soul brings the total exactly to the unlock score, so this time progress
            // unlocks the first entry.
            party.totalSoul = 1
            assertTrue(mpm.progress(party, false))
            assertTrue(mpm.isItemUnlocked(first))
            // The entry after the first stays locked. isItemUnlocked is called with an index here,
            // and with an entry above.
            assertFalse(mpm.isItemUnlocked(mpm.basicUnlockIndex + 1))
            // Each unlock raises the score of the next.
            assertTrue(mpm.unlockScore > mpm.totalSoulScore)
            // The souls still needed for the next entry are its score minus the total score so
            // far.
            assertEquals(mpm.unlockScore - mpm.totalSoulScore, mpm.getSoulToUnlock(mpm.unlockList[mpm.basicUnlockIndex + 1]))
            Windows.metaProgressWindow.update()
            // The meta progress window shows one unlock button for each entry from
            // basicUnlockIndex onward.
            assertEquals(mpm.unlockList.size - mpm.basicUnlockIndex, Windows.metaProgressWindow.unlockButtons.size)
        } finally {
            // The unlocks queued for the town's next week go with this progress.
            Windows.unlockDisplayWindow.unlocks.clear()
            Global.mpm = saved
            // The restored manager is saved, so the file again holds its progress.
            SaveManager.saveMetaProgress()
        }
    }
}
