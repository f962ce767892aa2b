/*
 * Plays battle abilities headlessly the way player input would, by setting the selected unit and
 * state, pressing skill keys and clicking floor tiles through the state machine, then waiting for
 * the command manager to drain. Each test starts a battle or skirmish through BattleTest or
 * GameTest and acts inside a Headless.game block. It then calls settle, nextTurn or
 * Headless.waitFor, and checks results in a fresh Headless.game block. Values a block returns,
 * such as HP lists or a starting tile, carry its measurements into the later block. Assertions on
 * unit state only hold after the queued commands have run, so the waits must come first.
 */
package com.jalnetor.game

import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.PlayerActingState
import com.jalnetor.game.StateMachine.PrepareBattleState
import com.jalnetor.game.UI.EndTurnAIConfirmAction
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.CardOrganizationButtonAction
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.PushSkill
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.command.CCreateUnit
import com.jalnetor.game.command.CRunAbility
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.VFXActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * What a unit does in battle beyond a plain attack, as the player does it: a unit selected, a skill
 * key pressed and a tile clicked, an item or a card used, and turns handed over.
 */
class AbilityTest {
    /**
     * Re-read in each block instead of being kept across waits, so it always names the party's
     * current first member.
     */
    private fun me() = Global.mc.playerParty!!.members.first()
    /**
     * Throws NoSuchElementException when no member has that class name, so the tests that ask for
     * Priest, Knight or Archer need the battle party to include one.
     */
    private fun member(cls: String) = Global.mc.playerParty!!.members.first { it.unitClass?.name == cls }
    private fun foe() = BattleTest.enemies().members.first()
    private fun room() = Global.mc.currentRoom!!
    /**
     * The tile offset from the unit's floor by dx on xx and dy on yy; a unit standing at (3, 3)
     * gives room()[3, 5] for at(u, 0, 2). Fails on the !! when the unit has no floor or the room
     * yields no tile there.
     */
    private fun at(u: UnitModel, dx: Int, dy: Int) = u.floor()!!.let { room()[it.pos.xx + dx, it.pos.yy + dy]!! }

    /** The unit selected as a click on it selects it. */
    private fun select(u: UnitModel) {
        Global.mc.selectedModel = u
        Global.gsm!!.currentState = ChooseAbilityState
    }

    /** The key of the skill slot that holds the ability, pressed. */
    private fun press(u: UnitModel, ability: Ability) {
        // Finds the slot index whose ability matches by name, not by identity, among indexes 0 to
        // 15, and throws if none does. Slot 0 is sent as SKILL1, slot 3 as SKILL4.
        val i = (0 until 16).first { u.inventory!!.indexToAbilitySlot(it)?.name == ability.name }
        Global.gsm!!.onInputReceived(GameInput.valueOf("SKILL${i + 1}"))
    }

    /** A click on the floor: the cursor over it, then the button released there. */
    private fun click(f: FloorModel) {
        // The cursor, touchedPos and a cleared clickProcessed are all set before SELECT is
        // released, so the release acts on this floor whatever the previous click left behind.
        Global.vc.setFloorOnCursor(f.view as FloorView)
        Global.mc.touchedPos.xx = f.pos.xx
        Global.mc.touchedPos.yy = f.pos.yy
        Global.vc.clickProcessed = false
        Global.gsm!!.onButtonUp(GameInput.SELECT)
    }

    /** Waits until the action has run and the player chooses again. */
    private fun settle() = Headless.waitFor(30) {
        // Waits up to 30 for the command manager to be idle with an empty queue and the state
        // machine to have left PlayerActingState.
        !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() && Global.gsm?.currentState != PlayerActingState
    }

    /** Ends the player's turn and waits until the enemy has played and the player's next turn starts. */
    private fun nextTurn() {
        // At the fastest motion speed that the settings offer, restored afterwards.
        val (turn, speed) = Headless.game {
            // Saves the current motion speed, sets 5 and applies it with setFFModifier before the
            // turn is ended. The old speed and the turn counter go out as a pair for the wait and
            // the restore.
            val speed = Settings.setting!!.motionSpeed
            Settings.setting!!.motionSpeed = 5
            Settings.setting!!.setFFModifier()
            EndTurnAIConfirmAction()
            Global.mc.env.turnAfterBattle to speed
        }
        // Waits up to 60 until the turn counter has passed the saved value and the player party is
        // current again in ChooseCharState with no commands pending.
        Headless.waitFor(60) {
            Global.mc.env.turnAfterBattle > turn && Global.mc.currentParty == Global.mc.playerParty &&
                Global.gsm?.currentState == ChooseCharState && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty()
        }
        // Puts back the saved speed and calls setFFModifier again so the restored speed takes
        // effect.
        Headless.game { Settings.setting!!.motionSpeed = speed; Settings.setting!!.setFFModifier() }
    }

    /**
     * Adds a newly created item and returns the first slot holding an item of that name. If an
     * earlier copy already sat in the inventory, that earlier slot is the one returned.
     */
    private fun item(name: String): Slot = Global.mc.playerParty!!.inventory.let { inv ->
        inv.set(UnitGenerator.createItem(name))
        inv.slots!!.first { it?.itemModel?.name == name }!!
    }

    /**
     * Counts slots holding the named item, not how many items each slot holds.
     */
    private fun count(name: String) = Global.mc.playerParty!!.inventory.slots!!.count { it?.itemModel?.name == name }

    @Test
    fun aMoveTakesTheUnitToAClickedTileWithinItsMoveAndNoFurther() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            select(me)
            val nodes = ChooseAbilityState.walkTargetData!!.rangeList!!
            // A free node exactly one step beyond MOVE, which the click below must refuse.
            val far = nodes.first { it.distance == me[EStat.MOVE] + 1 && it.model.content == null }.model.floor()!!
            click(far)
            // The refused click leaves the state unchanged. The click two tiles ahead then moves
            // the unit.
            assertSame(ChooseAbilityState, Global.gsm!!.currentState)
            click(at(me, 0, 2))
        }
        settle()
        Headless.game {
            val me = me()
            assertEquals(me.floor()!!.coord, at(me, 0, 0).coord)
            // One AP spent for the move.
            assertEquals(me[EStat.MAXAP] - 1, me.getAP())
        }
    }

    @Test
    fun theUndoButtonTakesAMoveBackWithItsAp() {
        BattleTest.battle()
        val from = Headless.game {
            select(me())
            // The starting floor is captured before the move click so it can be compared by
            // identity after the undo.
            me().floor()!!.also { click(at(me(), 0, 2)) }
        }
        settle()
        Headless.game {
            assertTrue(Global.hud!!.undoButton.isVisible)
            Global.hud!!.undoButton.pressButton(true)
        }
        settle()
        Headless.game {
            // The very same floor object as before the move, and AP back at MAXAP.
            assertSame(from, me().floor())
            assertEquals(me()[EStat.MAXAP], me().getAP())
        }
    }

    @Test
    fun anEnemyBlocksTheWayWhereAnAllyLetsTheUnitPass() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            // Selects again before each read, after the units have been rearranged, and returns
            // the path distance to the tile two ahead.
            fun distanceBehind(): Int {
                select(me)
                return ChooseAbilityState.walkTargetData!!.rangeList!!.first { it.model.coord == at(me, 0, 2).coord }.distance
            }
            room().setUnit(foe(), at(me, 0, 1))
            // With a foe on the tile in between, the straight two-step path is blocked.
            assertTrue(distanceBehind() > 2)
            room().setUnit(foe(), at(me, 0, 3))
            // The foe is moved out of the way to three ahead and an ally fills the tile in
            // between, so the straight path of 2 counts again.
            room().setUnit(Global.mc.playerParty!!.members[1], at(me, 0, 1))
            assertEquals(2, distanceBehind())
        }
    }

    @Test
    fun aTwinSummonIsTheSameUnitAtTheSameLevelAsTheFirst() {
        BattleTest.battle()
        fun summons() = Global.mc.playerParty!!.members.filter { it.summoner === me() }
        Headless.game {
            me().addPerk(PerkGenerator.createPerk("IdenticalTwins")!!)
            // A fixed seed for Randomizer.static makes the pick among the four classes repeatable.
            Randomizer.static.setSeed(47)
        }
        repeat(4) {
            Headless.game {
                // A summon of one of four units at the caster's level plus one, as a summon skill's stat change makes it.
                val info = StatChangeInfo().apply {
                    statChangeType = EStatChangeType.Summon
                    amount = 1
                    arg = "Human/Male/Knight|Human/Male/Archer|Human/Male/Priest|Human/Male/Thief"
                    args = OrderedMap<String, String>().apply { put("summoned", "true") }
                }
                // Amount 1 together with levelToCaster gives the caster's level plus one, which
                // the level assertion below checks.
                Global.cm.runCommands(CCreateUnit(null, at(me(), 0, 1), me(), info).apply { levelToCaster = true })
            }
            settle()
            Headless.game {
                val (first, twin) = summons().takeLast(2)
                // Each summon adds two units, the summon and its twin: after the third round (it =
                // 2) six summons are expected.
                assertEquals(2 * (it + 1), summons().size)
                assertEquals(first.unitClass!!.name, twin.unitClass!!.name)
                assertEquals(me()[EStat.LVL] + 1, twin[EStat.LVL])
            }
        }
    }

    @Test
    fun aMoveClimbsStepsWithinItsJumpButNoHigherCliff() {
        BattleTest.battle()
        val up = Headless.game {
            val me = me()
            // Heights 1 and then 2 on the two tiles ahead form steps the unit can climb one at a
            // time.
            val step = at(me, 0, 1).apply { changeHeightAndUpdateView(1, room(), false) }
            val up = at(me, 0, 2).apply { changeHeightAndUpdateView(2, room(), false) }
            // Two steps above its neighbour, more than a JUMP of 2 climbs.
            val cliff = at(me, 1, 1).apply { changeHeightAndUpdateView(5, room(), false) }
            select(me)
            val nodes = ChooseAbilityState.walkTargetData!!.rangeList!!
            assertTrue(nodes.none { it.model.coord == cliff.coord && it.isTarget })
            assertTrue(nodes.any { it.model.coord == step.coord && it.isTarget })
            click(up)
            up
        }
        settle()
        Headless.game {
            assertEquals(up.coord, me().floor()!!.coord)
            // The unit stands on the raised tile with its bottom exactly at the tile's top height,
            // a tolerance of 0.
            assertEquals(up.topHeight.h, me().bottomHeight.h, 0f)
        }
    }

    @Test
    fun aWeaponsCritRisesWhenTheAttackerStandsHigher() {
        BattleTest.battle()
        Headless.game {
            // A melee weapon hit with a flat crit of 20, as a weapon skill's info gives it.
            val info = StatChangeInfo().apply {
                dmgType = EDmgType.PhysicalMelee
                amountType = AbilityInfoStatChangeInfo.EAmountType.MainWeapon
                critPercent = 0
                crit = 20
            }
            // The same info is used before and after, so only the height of me()'s floor, raised
            // by 2 in between, differs between the two results.
            val crit = StatChangeComputer.getCrit(foe(), me(), info)
            me().floor()!!.changeHeightAndUpdateView(2, room(), false)
            assertTrue(StatChangeComputer.getCrit(foe(), me(), info) > crit)
        }
    }

    @Test
    fun aHealSpendsManaAndRestoresHpUpToTheMaximum() {
        BattleTest.battle()
        Headless.game {
            val priest = member("Priest")
            val knight = member("Knight")
            // The priest's class names heal among the skills it learns.
            assertTrue(priest.learnableAbilities.any { it.content == "heal" })
            priest.learnSkill("heal", showInfo = false)
            val heal = priest.abilities.first { it.name == "heal" }
            // Two HP short of full, so a heal larger than 2 must stop at MAXHP.
            knight.setHP(knight[EStat.MAXHP] - 2)
            select(priest)
            press(priest, heal)
            // The heal key leads to target choosing, not straight to acting.
            assertSame(ChooseTargetState, Global.gsm!!.currentState)
            click(knight.floor()!!)
        }
        settle()
        Headless.game {
            val priest = member("Priest")
            val knight = member("Knight")
            assertEquals(knight[EStat.MAXHP], knight[EStat.HP])
            // The heal took all of the party's mana, which is why the second press below is
            // refused.
            assertEquals(0, Global.mc.playerParty!!.mana)
            // Without mana the key leaves the priest choosing.
            select(priest)
            press(priest, priest.abilities.first { it.name == "heal" })
            assertSame(ChooseAbilityState, Global.gsm!!.currentState)
        }
    }

    @Test
    fun aGreedyUnitIsPaidAtTheBattleStartOrFallsSilent() {
        // The lambda sets the party up before the battle starts, so whatever the battle start does
        // with Greedy units sees a party with gold 70.
        BattleTest.battle {
            val party = Global.mc.playerParty!!
            // The trait as a hired mercenary carries it, on the first member and on the priest.
            listOf(party.members.first(), member("Priest")).forEach { it.addPerk(PerkGenerator.createPerk("Greedy")!!.apply { perkType = Perk.EPerkType.Trait }, false) }
            member("Priest").learnSkill("heal", showInfo = false)
            party.gold = 70
        }
        Headless.game {
            val priest = member("Priest")
            // Gold goes from 70 to 20. The first member is not silenced, while the priest's heal
            // is unavailable, so the first was paid and the priest fell silent.
            assertEquals(20, Global.mc.playerParty!!.gold)
            assertFalse(me().hasPerk("Silence"))
            assertFalse(priest.abilities.first { it.name == "heal" }.isAvailable(priest))
        }
    }

    @Test
    fun aSplashHitsTheUnitsInItsAreaAndNoOthers() {
        BattleTest.battle()
        val hp = Headless.game {
            // Set out in the free middle of the room: two beside the first, one three tiles off.
            val units = Global.mc.playerParty!!.members
            // Units 1 and 2 sit one tile from unit 0 at (3, 3), and unit 3 sits at (3, 6), three
            // tiles away.
            listOf(3 to 3, 4 to 3, 3 to 4, 3 to 6).forEachIndexed { i, (x, y) -> room().setUnit(units[i], room()[x, y]!!) }
            // As a hazard or a fire mine sets it off, on the first unit's tile.
            Global.cm.runCommands(CRunAbility(Ability("explosion"), null, units[0].floor()!!, false))
            // HP before the explosion, taken in the same block that queues it.
            units.map { it[EStat.HP] }
        }
        settle()
        Headless.game {
            val after = Global.mc.playerParty!!.members.map { it[EStat.HP] }
            (0..2).forEach { assertTrue(after[it] < hp[it]) }
            assertEquals(hp[3], after[3])
        }
    }

    @Test
    fun aSkillCoolsDownAndANewTurnRefillsApAndCoolsItOnce() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            me.learnSkill("first_aid", showInfo = false)
            val aid = me.abilities.first { it.name == "first_aid" }
            val ally = Global.mc.playerParty!!.members[1]
            room().setUnit(ally, at(me, 0, 1))
            // HP 5 is low enough that the assertion below can see the aid raise it.
            ally.setHP(5)
            select(me)
            press(me, aid)
            click(ally.floor()!!)
        }
        settle()
        Headless.game {
            val me = me()
            val aid = me.abilities.first { it.name == "first_aid" }
            assertTrue(Global.mc.playerParty!!.members[1][EStat.HP] > 5)
            // Cooldown 2 right after use, so the second press leaves the unit choosing.
            assertEquals(2, aid.coolingTimeNeed)
            select(me)
            press(me, aid)
            assertSame(ChooseAbilityState, Global.gsm!!.currentState)
        }
        nextTurn()
        Headless.game {
            val me = me()
            assertEquals(me[EStat.MAXAP], me.getAP())
            // The new turn refilled AP to MAXAP and lowered the cooldown by exactly one, from 2 to
            // 1.
            assertEquals(1, me.abilities.first { it.name == "first_aid" }.coolingTimeNeed)
        }
    }

    @Test
    fun aThrownPoisonHurtsAndThenTicksEachTurnUntilItEnds() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            room().setUnit(foe(), at(me, 0, 1))
            val potion = item("poison_potion")
            select(me)
            // Throwing from the unit selected above must succeed, and the click then picks the foe
            // as the target.
            assertTrue(potion.throwNearItem(me))
            click(foe().floor()!!)
        }
        settle()
        // The potion is used up, and the foe's HP right after the throw is the first entry.
        val hp = arrayListOf(Headless.game { assertEquals(0, count("poison_potion")); foe()[EStat.HP] })
        while (Headless.game { foe().perks!!.any { it.name == "Poisoned" } }) {
            // Limits the loop to four turns: the check runs before each nextTurn and fails once
            // five readings exist.
            assertTrue(hp.size < 5)
            nextTurn()
            hp.add(Headless.game { foe()[EStat.HP] })
        }
        assertTrue(hp.first() < Headless.game { foe()[EStat.MAXHP] })
        // The throw hurt, and at least two later turns each lowered HP further.
        assertTrue(hp.size >= 3 && hp[1] < hp[0] && hp[2] < hp[1])
    }

    @Test
    fun aPotionHealsItsUserAndIsUsedUp() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            me.setHP(5)
            // Counted before the potion is added, so after using it the count returns to n.
            val n = count("healing_potion")
            val potion = item("healing_potion")
            assertTrue(potion.isUsable(me) && potion.use(me))
            n
        }.let { n ->
            settle()
            Headless.game {
                assertEquals(n, count("healing_potion"))
                assertTrue(me()[EStat.HP] > 5)
            }
        }
    }

    @Test
    fun pushMovesTheTargetOneTileAwayFromTheCaster() {
        BattleTest.battle()
        Headless.game {
            val me = me()
            room().setUnit(foe(), at(me, 0, 1))
            select(me)
            press(me, PushSkill)
            click(foe().floor()!!)
        }
        settle()
        // Measured from the caster's tile, which the push leaves in place, so the foe ends two
        // tiles ahead, one further than before.
        Headless.game { assertEquals(at(me(), 0, 2).coord, foe().floor()!!.coord) }
    }

    @Test
    fun anArcherShootsItsOneArrowOfTheTurn() {
        BattleTest.battle()
        Headless.game {
            val archer = member("Archer")
            // Three tiles ahead on the same column.
            room().setUnit(foe(), at(archer, 0, 3))
            select(archer)
            press(archer, archer.basicAttackSkill!!)
            assertSame(ChooseTargetState, Global.gsm!!.currentState)
            click(foe().floor()!!)
        }
        settle()
        Headless.game {
            val archer = member("Archer")
            assertEquals(archer[EStat.MAXAP] - 1, archer.getAP())
            // A single shot spends one AP and the turn's only arrow, after which the basic attack
            // is unavailable.
            assertEquals(0, archer.getArrows())
            assertFalse(archer.basicAttackSkill!!.isAvailable(archer))
        }
    }

    @Test
    fun aCardBeyondTheSlotsIsSwappedIntoASlotFromTheCardWindows() {
        GameTest.skirmish()
        val (spare, held) = Headless.game {
            val party = Global.mc.playerParty!!
            listOf("heal", "rain", "hot", "cold", "move_object").forEach { party.addCard(it) }
            // Of the five cards added, exactly one is left out of the slots, and single() throws
            // otherwise.
            val spare = party.cards!!.single()
            check(CardOrganizationButtonAction())
            // The card held in slot 0 before the swap.
            spare to party.cardSlots!![0].card
        }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        // The first presenter opens the selection window, which has to finish opening before its
        // only button is pressed.
        Headless.game { Windows.cardOrganizationWindow.cardPresenters[0].pressButton(true) }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        Headless.game {
            Windows.cardSelectionWindow.cardButtons.single().pressButton(true)
            val party = Global.mc.playerParty!!
            assertSame(spare, party.cardSlots!![0].card)
            // The swap is complete: the spare now sits in slot 0 and the former holder is the only
            // loose card.
            assertEquals(listOf(held), party.cards)
            Windows.cardOrganizationWindow.hideTable()
        }
    }

    @Test
    fun aCardChosenInItsWindowIsAppliedOnceBeforeTheBattle() {
        GameTest.skirmish()
        Headless.game {
            val party = Global.mc.playerParty!!
            party.addCard("heal")
            party.members.forEach { it.setHP(1) }
            // As the card button opens it.
            Windows.cardUseWindow.party = party
            check(Windows.cardUseWindow.open())
        }
        Headless.waitFor(30) { !BaseWindow.windowBeingAdded }
        Headless.game {
            val w = Windows.cardUseWindow
            w.cardButtons[0].pressButton(true)
            w.useButton.pressButton(true)
            // Using the card does not yet start the battle; MENU_PROCEED moves on to
            // PrepareBattleState, where the card takes effect.
            assertNotSame(PrepareBattleState, Global.gsm!!.currentState)
            Global.gsm!!.onInputReceived(GameInput.MENU_PROCEED)
        }
        Headless.waitFor(30) { Global.gsm?.currentState == PrepareBattleState && !Global.cm.cmRunning && Global.cm.commandQueue.isEmpty() }
        Headless.game {
            val party = Global.mc.playerParty!!
            // Every member is above the HP of 1 set earlier, and both the party and the slot are
            // marked as used.
            party.members.forEach { assertTrue(it[EStat.HP] > 1) }
            assertFalse(party.cardUsable)
            assertFalse(party.cardSlots!![0].usable)
        }
    }

    @Test
    fun aLastingEffectWithNoLightLeavesTheRoomWhenRemoved() = GameTest.skirmish().let { Headless.game {
        // aura0 loops ("continuous"), and a bare VFXModel sets no light.
        val effect = VFXActor(Global.assets.getVU("aura0")!!)
        room().view!!.addActor(effect)
        // Started before removal, so remove is tested on a running, looping effect.
        effect.start()
        effect.remove()
        assertNull(effect.parent)
    } }
}
