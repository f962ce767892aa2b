/*
 * Drives the game's windows end to end by tapping their actors and checks what they show and what
 * they change in units, parties, saves, achievements and rankings. The windows are opened from the
 * HUD, the main menu, town buildings and battle rewards. Work that reads or changes game state
 * runs in blocks passed to Headless.game, whose results come back to the caller. After each tap
 * that opens a window or queues commands, settle() waits before the next block asserts. Windows,
 * Global.vc.windowStack and the managers in Global are shared by every test, so closeWindows runs
 * after each one and hides what that test left open.
 */
package com.jalnetor.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.CrawlPediaWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.RankingWindow
import com.jalnetor.game.UI.windows.SettingsWindow
import com.jalnetor.game.UI.windows.SkirmishWindow
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.WorldMapTable
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.RoomInitState
import com.jalnetor.game.abilities.SchoolOfAbility
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.command.CDead
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.generators.DungeonFloorGenerator.RoomInfo.ERoomType
import com.jalnetor.game.generators.RewardGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.model.UnitModel.UnitClass
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import com.jalnetor.game.provider_apis.Achievements
import com.jalnetor.game.managers.GameSessionManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.GameOverScreen
import com.jalnetor.game.screens.GameScreen
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The windows that a player opens on items, units and records, from the HUD, the menu and the town. */
class WindowsTest {
    private fun tap(a: Actor) = ConsoleTest.tap(a)
    /**
     * Returns once no window is still being added, the command manager isn't running and its queue
     * is empty, passing 30 as the bound to Headless.waitFor; checks made right after a tap would
     * otherwise see a window that isn't on the stack yet.
     */
    private fun settle() = Headless.waitFor(30) { !BaseWindow.windowBeingAdded && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() }
    /**
     * Reads the stack in a Headless.game block and hands back the result, for checks made outside
     * such a block.
     */
    private fun onStack(w: BaseWindow) = Headless.game { Global.vc.windowStack.contains(w) }

    /** Back on the menu, taps its button. */
    private fun fromTheMenu(button: (MenuScreen) -> Actor) {
        // menu() is called first so the button is taken from the MenuScreen that is showing.
        val menu = menu()
        Headless.game { tap(button(menu)) }
        settle()
    }

    /**
     * A running GameScreen is left through goToMainMenu. Any other screen, such as the game-over
     * screen, is replaced by a new MenuScreen, so the final cast holds in every case.
     */
    private fun menu() = Headless.game {
        (Global.game.screen as? GameScreen)?.goToMainMenu()
        if (Global.game.screen !is MenuScreen) Global.game.setScreen(MenuScreen())
        Global.game.screen as MenuScreen
    }

    /** The Data tab's buttons in their order: progression, achievements, ranking, saves, export, defaults. */
    private fun dataButton(i: Int) = Windows.settingsWindow.let { w ->
        w.setTab(SettingsWindow.ETab.Data)
        // filterIsInstance keeps only the tab table's direct TextButton children, so other
        // children such as labels don't shift the index. Here 1 clears achievements, 2 rankings
        // and 3 saves.
        w.tabTables[SettingsWindow.ETab.Data]!!.children.filterIsInstance<TextButton>()[i]
    }

    @After
    fun closeWindows() {
        // Iterates a copy, so the stack can change while windows are hidden. Reversed order hides
        // the topmost window first.
        Headless.game { Global.vc.windowStack.toList().asReversed().forEach { it.hideTable() } }
        settle()
    }

    @Test
    fun anItemFromTheHudsInventoryIsEquippedFromItsInfoWindowForItsStat() {
        BattleTest.battle()
        val unit = Headless.game {
            val unit = Global.mc.playerParty!!.members.first()
            // Takes off the body armor first, so the leather armor can be found in the inventory
            // slots and equipped into an empty GEAR_BODY slot.
            unit.inventory!!.unEquip(slotPos = EInventorySlots.GEAR_BODY)
            // Selected so that the HUD's inventory button opens on this unit.
            Global.mc.selectedModel = unit
            tap(Global.hud!!.inventoryButton)
            unit
        }
        settle()
        // DEF is read with the armor off, so the +2 checked later is the armor's own bonus: a DEF
        // of 3 without it must read 5 once it is on.
        val def = Headless.game { unit[EStat.DEF] }
        Headless.game {
            val w = Windows.playerInformationWindow
            assertTrue(Global.vc.windowStack.contains(w))
            // Slot and item may each be null, hence the safe calls. Only the slot whose item is
            // named leather_armor is tapped.
            tap(w.slots.first { it.slot?.itemModel?.name == "leather_armor" })
        }
        settle()
        Headless.game {
            assertTrue(Global.vc.windowStack.contains(Windows.itemInfoWindow))
            // The item info window opened by the slot tap equips the item into its slot.
            tap(Windows.itemInfoWindow.equipButton)
        }
        settle()
        Headless.game {
            assertEquals("leather_armor", unit.inventory!!.getSlot(EInventorySlots.GEAR_BODY)?.itemModel?.name)
            assertEquals(def + 2, unit[EStat.DEF])
            // The hide armor box hides the unit's armor and shows it again.
            val check = Windows.playerInformationWindow.hideArmorCheck
            tap(check)
            assertTrue(unit.hideArmor)
            tap(check)
            assertFalse(unit.hideArmor)
        }
    }

    @Test
    fun theInGameLogOpensFromTheHudWithTheLogsLines() {
        GameTest.skirmish()
        Headless.game { tap(Global.hud!!.logWindowButton) }
        settle()
        Headless.game {
            assertTrue(Global.vc.windowStack.contains(Windows.inGameLogWindow))
            assertTrue(LogManager.logBuffer.isNotEmpty())
            // The window's text must contain the time-colored string of the buffer's last line, so
            // it shows the log up to its newest entry.
            assertTrue(Windows.inGameLogWindow.infoLabel.text.contains(LogManager.logBuffer.last().timeColorStr))
            tap(Windows.inGameLogWindow.acceptButton)
        }
        settle()
        // Checked after settle, outside a game block, since the accept tap's hiding is only
        // finished once settle returns.
        assertFalse(onStack(Windows.inGameLogWindow))
    }

    @Test
    fun theCrashLogButtonShowsTheNewestErrorLogAndStepsToOlderOnes() {
        // Named after the latest of the logs that the game writes (ct_err_log_<date>.txt).
        val dir = Headless.game { Gdx.files.local("err_logs") }
        // Year 9999 sorts after the date of any log the game writes, so these two are the newest.
        // The suffix orders them, making _2 the newest.
        dir.child("ct_err_log_9999-12-31_1.txt").writeString("older", false)
        dir.child("ct_err_log_9999-12-31_2.txt").writeString("newer", false)
        try {
            fromTheMenu { it.crashLogButton }
            Headless.game {
                val w = Windows.errorLogWindow
                assertTrue(Global.vc.windowStack.contains(w))
                assertEquals("newer", w.infoLabel.text.toString())
                tap(w.nextButton)
                assertEquals("older", w.infoLabel.text.toString())
                // A second next still shows "older": the button stops at the last log in the
                // folder instead of wrapping round to the newest.
                tap(w.nextButton)
                assertEquals("older", w.infoLabel.text.toString())
                tap(w.prevButton)
                assertEquals("newer", w.infoLabel.text.toString())
            }
        } finally {
            // Deleted in finally, so that a failed assertion doesn't leave these files to be shown
            // as the newest logs later.
            dir.child("ct_err_log_9999-12-31_1.txt").delete()
            dir.child("ct_err_log_9999-12-31_2.txt").delete()
        }
    }

    /** Presses a button of the settings' Data tab and accepts its confirmation, as a plain press does with long press off. */
    private fun clearFromTheSettings(i: Int) {
        Headless.open { Windows.settingsWindow }
        TownTest.shortPress { Headless.game { tap(dataButton(i)) } }
        settle()
        // The confirmation's first button is the one that goes ahead with the clear.
        Headless.game { Windows.confirmWindow.buttons.first().pressButton(true) }
        settle()
        // Closes the settings and confirm windows, so later taps don't land on them.
        closeWindows()
    }

    @Test
    fun aGameGivenUpUnlocksItsAchievementAndRanksThePartyAndTheSettingsClearBoth() {
        menu()
        // Clears the achievements first, so the count checked later holds only the one that this
        // run earns.
        clearFromTheSettings(1)
        Headless.game { assertTrue(Global.ac!!.achievements.isEmpty()) }
        BattleTest.battle()
        // As the defeat window's give-up choice ends the game.
        Headless.game { GameSessionManager.giveUpGame() }
        Headless.waitFor(30) { Global.game.screen is GameOverScreen }
        val first = Achievements.ACHIEVEMENT.ACH_GAMEOVER_1
        Headless.game {
            assertTrue(Global.ac!!.isAchieved(first))
            // Read back through SaveManager as well, which shows that the unlock reached the save
            // and is not only held in Global.ac.
            assertTrue(SaveManager.loadAchievements(false)!!.isAchieved(first))
            assertEquals(1, Global.ac!!.achievements.size)
        }
        fromTheMenu { it.achievementButton }
        Headless.game {
            val w = Windows.achievementViewWindow
            assertTrue(Global.vc.windowStack.contains(w))
            // The count label ends in "earned/total" after its last space: with N achievements
            // defined it must read "1/N".
            assertEquals("1/${Achievements.ACHIEVEMENT.entries.size}", w.countLabel.text.toString().substringAfterLast(' '))
            tap(w.acceptButton)
        }
        settle()
        fromTheMenu { it.rankingsButton }
        Headless.game {
            val w = Windows.rankingWindow
            assertTrue(Global.vc.windowStack.contains(w))
            // Steps through the ranking types with nextButton until Recent, whatever type the
            // window opened on.
            while (w.rankingType != RankingWindow.RankingType.Recent) tap(w.nextButton)
            // The first ranking button's entry must list members of the party that was given up.
            val entry = w.rankingButtons.first().elt!!
            assertTrue(entry.members.isNotEmpty())
            tap(w.rankingButtons.first())
        }
        settle()
        Headless.game { assertTrue(Global.vc.windowStack.contains(Windows.rankingUnitsWindow)) }
        closeWindows()
        // Data button 2 clears the rankings. Reloading them from the save afterwards shows that
        // the clear reached the saved copy too.
        clearFromTheSettings(2)
        Headless.game {
            assertTrue(Global.rankings!!.recentElts.isEmpty())
            SaveManager.loadOrCreateRankingsIfNotExist()
            assertTrue(Global.rankings!!.recentElts.isEmpty())
        }
        clearFromTheSettings(1)
        // Clearing the achievements again also empties the saved copy, so the unlock is gone when
        // it is loaded back.
        Headless.game { assertFalse(SaveManager.loadAchievements(false)!!.isAchieved(first)) }
    }

    @Test
    fun aMemberKilledInBattleLiesInTheGraveyardAfterTheDungeonsEnd() {
        BattleTest.battle()
        val dead = Headless.game {
            val party = Global.mc.playerParty!!
            // A second member keeps the party alive after the last one dies.
            assertTrue(party.members.size > 1)
            party.members.last().also { Global.cm.runCommand(CDead(it, null, setCorpse = false)) }
        }
        BattleTest.idle()
        // Every enemy dies in one parallel command, so the battle ends with the player's party
        // standing.
        Headless.game { Global.cm.runCommand(CParallel().apply { BattleTest.enemies().members.forEach { addCommand(CDead(it, null, setCorpse = true)) } }) }
        // Waits until the state machine has left ChooseCharState and every command has run.
        Headless.waitFor(30) { Global.gsm?.currentState != ChooseCharState && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() }
        Headless.game {
            // The dead member is no longer in the party by the time the dungeon's end is recorded.
            assertFalse(Global.mc.playerParty!!.members.contains(dead, true))
            // As the party's return from its dungeon records its dead.
            Global.mc.playerParty!!.onDungeonEnd()
            // A fresh graveyard building, activated with no unit, opens the graveyard window.
            UnitGenerator.createBuilding("graveyard")!!.onActivated(null)
        }
        settle()
        Headless.game {
            val w = Windows.graveYardWindow
            assertTrue(Global.vc.windowStack.contains(w))
            // Lists exactly the one member killed in this run, with a death reason shown.
            assertEquals(listOf(dead), w.membersButtons.map { it.unit })
            assertTrue(w.membersButtons.single().deathReasonLabel.text.isNotEmpty())
        }
    }

    @Test
    fun aBlacksmithDecomposesAnItemIntoACoreThatTheMergeWindowMergesIntoAnotherAndUsesUp() {
        GameTest.skirmish()
        // Counts the perk items of the item's first equip perk when that perk is a CustomPerk, and
        // gives 0 otherwise. A plain short sword counts 0, and adding 2 STR gives the second sword
        // a count above 0.
        fun properties(item: ItemModel?) = (item?.equipPerks?.getOrNull(0) as? CustomPerk)?.perkItems?.size ?: 0
        // Matches by identity, since both swords share the name short_sword.
        fun presenter(item: ItemModel) = Windows.itemUpgradeWindow.slotPresenters.first { it.slot?.itemModel === item }
        val (unit, weapon, magic) = Headless.game {
            val unit = Global.mc.playerParty!!.members.first()
            val weapon = UnitGenerator.createItem("short_sword")!!
            val magic = UnitGenerator.createItem("short_sword")!!.apply { addStat(EStat.STR, 2) }
            assertTrue(weapon.isUpgradable && properties(weapon) == 0 && properties(magic) > 0)
            // Each set must succeed, so both swords are in the party inventory before the
            // blacksmith opens.
            assertTrue(unit.party!!.inventory.set(weapon) && unit.party!!.inventory.set(magic))
            Global.mc.selectedModel = unit
            // Activating a blacksmith for the unit opens the item upgrade window on its party's
            // items.
            UnitGenerator.createBuilding("blacksmith")!!.onActivated(unit)
            Triple(unit, weapon, magic)
        }
        settle()
        val w = Windows.itemUpgradeWindow
        Headless.game {
            assertTrue(Global.vc.windowStack.contains(w))
            tap(presenter(magic))
            // The sword with properties is the one decomposed, so its properties go into the core.
            tap(w.decomposeButton)
        }
        settle()
        Headless.game { Windows.confirmWindow.buttons.first().pressButton(true) }
        settle()
        val core = Headless.game {
            val party = unit.party!!.inventory
            // The decomposed sword is gone. single() fails unless exactly one core is left among
            // the slots.
            assertTrue(party.getSlot(magic) == null)
            val core = party.slots!!.mapNotNull { it?.itemModel }.single { it is ItemModel.CoreModel }
            tap(presenter(weapon))
            // The plain sword is selected first and the core second, then merge opens the merge
            // window on them.
            tap(presenter(core))
            tap(w.mergeButton)
            core
        }
        settle()
        Headless.game {
            val merge = Windows.itemMergeWindow
            assertTrue(Global.vc.windowStack.contains(merge))
            // An item without properties takes a core for sure.
            assertEquals(1f, weapon.attachOdds)
            // A short press merges at once instead of waiting on a long press.
            TownTest.shortPress { tap(merge.mergeButton) }
            // The core passed its perk items to the plain sword, so both counts now match. The
            // core itself is used up, and the merge window closes.
            assertEquals(properties(magic), properties(weapon))
            assertTrue(unit.party!!.inventory.getSlot(core) == null)
            assertFalse(Global.vc.windowStack.contains(merge))
        }
    }

    @Test
    fun theCrawlPediasClassTreeOpensAClassesInfoAndItsArsenalShowsTheItemChosen() {
        tap(menu().gameInfoButton)
        settle()
        val pedia = Windows.crawlPediaWindow
        Headless.game {
            // Set to the class view, where the class map button leads to the class tree.
            pedia.setWindowType(CrawlPediaWindow.UIType.EClass)
            tap(pedia.classMapButton)
        }
        settle()
        Headless.game {
            val map = Windows.classMapWindow
            assertTrue(Global.vc.windowStack.contains(map))
            tap(map.classButtonsMap["Knight"]!!)
        }
        settle()
        Headless.game {
            val info = Windows.classInfoWindow
            assertTrue(Global.vc.windowStack.contains(info))
            assertEquals("Knight", info.nameToInfo)
            assertEquals("Knight", info.classInfoTable.unitClass?.name)
            // Hides every window except the pedia, newest first, so the pedia can switch to the
            // equipment view.
            Global.vc.windowStack.toList().asReversed().filter { it !== pedia }.forEach { it.hideTable() }
        }
        settle()
        Headless.game {
            pedia.setWindowType(CrawlPediaWindow.UIType.EEquip)
            val button = pedia.itemButtons[1]
            // Fires a ChangeEvent straight at the second item button, as a ChangeListener on it
            // would receive from a click.
            button.fire(ChangeListener.ChangeEvent())
            // The button's name starts with the lowercased name in the equipment table, so the
            // table shows the item that was chosen.
            assertTrue(button.name.startsWith(pedia.equipInfoTable.nameLabel.label.text.toString().lowercase()))
        }
    }

    @Test
    fun aCreatedSkirmishPartyGivesBackAStartItemsGoldAndBuysALeaderSchoolThatItCanSellBack() {
        menu()
        Headless.open { Windows.skirmishWindow }
        Headless.game {
            // The select box's options follow the order of PartySelectType, so Create's ordinal
            // selects "create a party".
            Windows.skirmishWindow.partyTypeSelectBox.selectedIndex = SkirmishWindow.PartySelectType.Create.ordinal
            tap(Windows.skirmishWindow.startButton)
        }
        settle()
        val w = Windows.skirmishPartyCompositionWindow
        val party = Headless.game {
            assertTrue(Global.vc.windowStack.contains(w))
            val party = w.party!!
            val gold = party.gold
            // A start item gives back the half of its price that the start item list charges.
            assertEquals("healing_potion", party.inventory.slots!![0]!!.itemModel!!.name)
            tap(w.itemSlots[0])
            assertEquals(null, party.inventory.slots!![0]!!.itemModel)
            // Tapping the first slot empties it and adds the refund to the gold read just before.
            assertEquals(gold + 50, party.gold)
            tap(w.addSkillButton)
            party
        }
        settle()
        val info = Windows.leaderSkillInfoWindow
        // Taps the first TextButton among the info window's buttons that lies inside the given
        // table. One helper thus reaches the add button of both the school table and the skill
        // table.
        fun add(table: Actor) = tap(info.buttons.filterIsInstance<TextButton>().first { it.isDescendantOf(table) })
        // A school of knowledge, bought for 50 and sold back from its button.
        val gold = Headless.game {
            assertTrue(Global.vc.windowStack.contains(info))
            add(info.schoolTable)
            party.gold
        }
        settle()
        Headless.game {
            val schools = Windows.leaderSkillSelectionWindow
            assertTrue(Global.vc.windowStack.contains(schools))
            tap(schools.buttons.first()!!)
            // The first school offered is ELT_MAG_LVL. It costs 50, and the selection window
            // closes after the purchase.
            assertEquals(listOf("ELT_MAG_LVL"), party.leaderSchools)
            assertEquals(gold - 50, party.gold)
            assertFalse(Global.vc.windowStack.contains(schools))
            // The SkillInfoButton in the school table sells the school back, which returns the 50
            // gold.
            tap(info.buttons.first { it is SkillInfoButton && it.isDescendantOf(info.schoolTable) })
            assertTrue(party.leaderSchools!!.isEmpty())
            assertEquals(gold, party.gold)
            add(info.skillTable)
        }
        settle()
        // A skill of a school that the leader doesn't know is shown with its price, and no buy button.
        val all = Windows.allSkillSelectionWindow
        Headless.game {
            assertTrue(Global.vc.windowStack.contains(all))
            // The first Elemental Magic skill of school level 1 is picked, and the leader's stat
            // for that school must be 0.
            val button = all.skillButtons.first { it.skillInfo!!.school == SchoolOfAbility.ElementalMagic && it.skillInfo!!.schoolLevel == 1 }
            assertEquals(0, party.leader!![SchoolOfAbility.ElementalMagic.stat])
            tap(button)
        }
        settle()
        Headless.game {
            val buy = Windows.skillInfoBuyWindow
            assertTrue(Global.vc.windowStack.contains(buy))
            // The price comes from bookPrices at the skill's school level: level 1 reads
            // bookPrices[1].
            assertEquals(all.bookPrices[1], buy.goldPrice)
            assertFalse(buy.buyButton.isVisible)
        }
    }

    @Test
    fun theRewardsCompareButtonShowsEachItemOfferedAndItsArrowsWrapRound() {
        BattleTest.battle()
        // As a final boss room's battle ends: its rewards to choose from, in the rewards window.
        val items = Headless.game {
            // The room is marked as a final boss room before createFinalBossRewards runs. The
            // items offered are then read from abyssalRewardChoices, skipping choices that hold no
            // item.
            Global.mc.currentRoom!!.type = ERoomType.FINAL_BOSS
            RewardGenerator.createFinalBossRewards(1)
            Windows.battleRewardsWindow.playerWin = true
            RewardGenerator.abyssalRewardChoices!!.mapNotNull { it.itemSlot?.itemModel }
        }
        // The window opens once its victory banner has moved up.
        Headless.open { Windows.battleRewardsWindow }
        // Waits, with 10 passed as the bound, until the rewards window is the last window and no
        // window is still being added.
        Headless.waitFor(10) { Global.vc.lastWindow == Windows.battleRewardsWindow && !BaseWindow.windowBeingAdded }
        Headless.game { tap(Windows.battleRewardsWindow.inventoryButton) }
        settle()
        Headless.game {
            val w = Windows.itemCompareWindow
            val selector = w.rewardSelector
            fun shown() = selector.itemInfoTable.nameLabel.label.text.toString()
            assertTrue(Global.vc.windowStack.contains(w))
            assertEquals(items.first().nameToShow, shown())
            // Prev from the first item wraps to the last one. Next then wraps back to the first.
            tap(selector.prevButton)
            assertEquals(items.last().nameToShow, shown())
            tap(selector.nextButton)
            assertEquals(items.first().nameToShow, shown())
        }
    }

    @Test
    fun theSettingsClearTheSavedGames() {
        BattleTest.battle()
        val index = Headless.game {
            RoomInitState.saveTemp()
            // A save must exist at Global.saveIndex once saveTemp has run. Its index is kept for
            // the checks after the clear.
            assertTrue(SaveManager.saveExists(Global.saveIndex))
            Global.saveIndex
        }
        menu()
        // Data button 3 clears the saved games.
        clearFromTheSettings(3)
        Headless.game {
            assertFalse(SaveManager.saveExists(index))
            // With no save at that index, loadAndContinue reports false.
            assertFalse(GameSessionManager.loadAndContinue(index))
        }
    }

    @Test
    fun theHudsUnitWindowShowsTheUnitsStatusClassesAndPartyInItsTabs() {
        BattleTest.battle()
        val unit = Headless.game {
            val unit = Global.mc.playerParty!!.members.first()
            Global.mc.selectedModel = unit
            tap(Global.hud!!.inventoryButton)
            unit
        }
        settle()
        Headless.game {
            val w = Windows.playerInformationWindow
            // The status tab embeds the unit info window's left table, opened on this same unit,
            // inside the window's left inner table.
            tap(w.statButton)
            assertEquals(PlayerInformationWindow.UIType.EStatus, w.uiType)
            assertSame(unit, Windows.unitInfoWindow.unit)
            assertTrue(Windows.unitInfoWindow.leftTable.isDescendantOf(w.leftInnerTable))
            // The simple view lists the unit's stats in place of its full info, and back.
            tap(w.simpleStatCheck)
            assertTrue(w.simpleStatTable.isDescendantOf(w.leftInnerTable))
            tap(w.simpleStatCheck)
            assertTrue(Windows.unitInfoWindow.leftTable.isDescendantOf(w.leftInnerTable))
            tap(w.classButton)
            // Shows one class button for each class in the unit's history, and one member button
            // for each member of its party.
            assertEquals(unit.classHistory!!.size, w.classButtons.size)
            assertEquals(unit.className, w.classInfoTable.unitClass?.name)
            tap(w.partyButton)
            assertEquals(unit.party!!.members.size, w.memberButtons.size)
        }
    }

    @Test
    fun aNamedCharactersClassInfoShowsItsPortrait() {
        Headless.game {
            val info = Windows.classInfoWindow
            // Setting nameToInfo alone must place the portrait table inside the class info table
            // for this named character.
            info.nameToInfo = "Gideon"
            assertTrue(info.classInfoTable.potraitTable.isDescendantOf(info.classInfoTable))
        }
    }

    @Test
    fun aClassesBaseAbilitiesWrapAfterFiveAndThoseAfterAnAmongGroupShowBelowIt() {
        Headless.game {
            val table = Windows.classInfoWindow.classInfoTable
            // A class as a mod's unit_classes.json gives it.
            fun classWith(abilities: String) = Global.assets.json.fromJson(UnitClass::class.java, """{"name":"Tester","abilities":[$abilities]}""")
            val b = table.abilityButtons
            // Six abilities: buttons 0 to 4 share one parent, and the sixth gets another, so a row
            // holds five.
            table.setInfo(unitClass = classWith(""""~mainhand_melee_attack","~offhand_melee_attack","~spear_attack","~unarmed_attack","~shoot_arrow","~push""""))
            assertSame(b[0].parent, b[4].parent)
            assertNotSame(b[0].parent, b[5].parent)
            table.setInfo(unitClass = classWith(""""#Among push leap","~unarmed_attack""""))
            // The button after the Among group has b[0]'s grandparent as its parent. It sits in
            // the outer table below that group, not in b[0]'s row.
            assertSame(b[0].parent.parent, b[2].parent)
        }
    }

    @Test
    fun aConditionalDebuffsInfoShowsItsIndexAccuracyAndDuration() {
        Headless.game {
            // A skill as a mod's skill list gives it: a debuff whose perk hangs on a condition.
            val skill = Global.assets.json.fromJson(SkillInfo::class.java,
                """{"name":"hex","statChangeInfos":[{"statChangeType":"Debuff","accuracy":80,"duration":3,"conditionalArgs":{"Else":"Taunted"}}]}""")
            Windows.skillInfoWindow.setAndOpen(null, skill)
            // Collects the text of every Label in the window's actor tree.
            val texts = Headless.all(Windows.skillInfoWindow).filterIsInstance<Label>().map { it.text.toString() }
            // "# 1 :" numbers the first stat change, and ": 80" and ": 3" are its accuracy and
            // duration from the JSON.
            assertTrue(texts.any { it.startsWith("# 1 :") && it.contains(": 80") && it.contains(": 3") })
        }
        // Settles after the window opens, so that closeWindows finds it on the stack.
        settle()
    }

    @Test
    fun theWorldMapDrawnWithNoAreaToShowDrawsNothing() {
        Headless.game {
            val (w, h) = WorldMapTable.width to WorldMapTable.height
            WorldMapTable.setSize(0f, 0f)
            // The size is restored in finally, even if draw throws, because WorldMapTable is
            // shared. The test passes when drawing at zero width and height returns without an
            // exception.
            try { WorldMapTable.draw(Global.ui_stage.batch, 1f) } finally { WorldMapTable.setSize(w, h) }
        }
    }
}
