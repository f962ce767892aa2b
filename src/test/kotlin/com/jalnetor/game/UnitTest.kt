/*
 * Checks units made by UnitGenerator from template strings, and their stats read through the EStat
 * index operator. It also covers perks that change stats or replace one another, and items bought,
 * equipped and sold through Slot. Each test runs its body inside Headless.game. All but the first
 * two set up a skirmish first and take a unit from the player's party. The test that changes a
 * shared template and difficulty value puts both back in a finally.
 */
package com.jalnetor.game

import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EMoveType
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.UnitInventory.EInventorySlots
import com.jalnetor.game.perks.statusEffects.OnWater
import com.jalnetor.game.perks.statusEffects.frozen.FrostBite
import com.jalnetor.game.perks.statusEffects.frozen.Frozen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatChangeComputer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Units made from their templates, levelling, perks, and items bought, equipped and sold. */
class UnitTest {
    @Test
    fun aUnitFromItsTemplateStartsWholeAndLevelsUpWithExperience() = Headless.game {
        // The string's second part gives the class and its third the level, as the Knight at 1 and
        // at 4 show.
        val unit = UnitGenerator.createUnit("Human/Knight/1/Male")!!
        assertEquals("Knight", unit.className)
        assertEquals(1, unit[EStat.LVL])
        assertTrue(unit[EStat.HP] > 0)
        assertEquals(unit[EStat.MAXHP], unit[EStat.HP])
        val maxHp = unit[EStat.MAXHP]
        unit.levelUp()
        assertEquals(2, unit[EStat.LVL])
        // Max HP is only required not to fall on a level-up.
        assertTrue(unit[EStat.MAXHP] >= maxHp)
        assertEquals(4, UnitGenerator.createUnit("Human/Knight/4/Male")!![EStat.LVL])
    }

    @Test
    fun aFlatPhysicalHitsMaximumIsTheTopOfItsRange() = Headless.game {
        val unit = UnitGenerator.createUnit("Human/Knight/1/Male")!!
        // A flat hit of 1 to 1000, as an ability's info gives it; the maximum its preview shows.
        for (type in listOf(EDmgType.PhysicalMelee, EDmgType.PhysicalRanged)) {
            val info = StatChangeInfo().apply { dmgType = type; amount = 1; amountMax = 1000 }
            // The expected maximum is amountMax, 1000, for both physical types, and the type's
            // name labels a failure.
            assertEquals(type.name, 1000, StatChangeComputer.getMaxAmount(null, unit, info))
        }
    }

    @Test
    fun aPerkChangesItsStatWhileAttached() = GameTest.skirmish().let { Headless.game {
        val unit = Global.mc.playerParty!!.members.first()
        val int = unit[EStat.INT]
        val perk = PerkGenerator.createPerk("AdditionalKnowledge")!!
        // The perk adds 1 to INT while attached, and removing it restores the old value.
        assertTrue(unit.addPerk(perk, false))
        assertEquals(int + 1, unit[EStat.INT])
        unit.removePerk(perk, false)
        assertEquals(int, unit[EStat.INT])
    } }

    @Test
    fun aSecondFrostBiteFreezesTheUnit() = GameTest.skirmish().let { Headless.game {
        val unit = Global.mc.playerParty!!.members.first()
        // This addPerk takes -1 as an Int. The second FrostBite turns into Frozen and no FrostBite
        // is left.
        assertTrue(unit.addPerk(FrostBite(), -1))
        assertTrue(unit.addPerk(FrostBite(), -1))
        assertTrue(unit.perks!!.any { it is Frozen })
        assertTrue(unit.perks!!.none { it is FrostBite })
    } }

    @Test
    fun aUnitThatTakesFlightOnWaterLosesTheWaterMovePenalty() = GameTest.skirmish().let { Headless.game {
        // A walker with MOVE above 1 is needed so the water penalty can show as a drop; first
        // throws if the party has none.
        val unit = Global.mc.playerParty!!.members.first { it.moveType == EMoveType.Walk && it[EStat.MOVE] > 1 }
        val move = unit[EStat.MOVE]
        assertTrue(unit.addPerk(OnWater(), false))
        assertTrue(unit[EStat.MOVE] < move)
        // Taking flight brings MOVE back to its value before the water perk.
        assertTrue(unit.addPerk(PerkGenerator.createPerk("Fly")!!, false))
        assertEquals(move, unit[EStat.MOVE])
    } }

    @Test
    fun anItemIsBoughtEquippedForItsStatAndSold() = GameTest.skirmish().let { Headless.game {
        val party = Global.mc.playerParty!!
        val unit = party.members.first()
        // The body slot is emptied first so DEF is read without armor.
        unit.inventory!!.unEquip(slotPos = EInventorySlots.GEAR_BODY)
        val def = unit[EStat.DEF]
        val shop = UnitGenerator.createBuilding("armor_shop")!!
        val slot = Slot(shop, EInventorySlots.SHOP, UnitGenerator.createItem("leather_armor"))
        val item = slot.itemModel!!
        // One gold short is refused. With 5 over, the buy leaves exactly 5: a price of 30 gives 35
        // gold, then 5.
        party.gold = item.price - 1
        assertFalse(slot.buyItem(party))
        party.gold = item.price + 5
        assertTrue(slot.buyItem(party))
        assertEquals(5, party.gold)
        val bought = party.inventory.getSlot(item)!!
        assertTrue(unit.inventory!!.equip(bought))
        // Leather armor adds 2 DEF while equipped and none once unequipped.
        assertEquals(def + 2, unit[EStat.DEF])
        val back = unit.inventory!!.unEquip(slotPos = EInventorySlots.GEAR_BODY)!!
        assertEquals(def, unit[EStat.DEF])
        val sellPrice = back.sellPrice
        assertTrue(sellPrice > 0 && back.sellItem())
        // The sale adds its positive sell price to the 5 left from the buy.
        assertEquals(5 + sellPrice, party.gold)
    } }

    @Test
    fun theUnitTooltipsPerkPagesNameTheRacePerkInWords() = GameTest.skirmish().let { Headless.game {
        val unit = Global.mc.playerParty!!.members.first { it.raceName == "Human" }
        TooltipManager.setTooltip(unit.floor())
        // shiftPerkInfo, which the info key calls, turns the perk pages one by one.
        val names = List(unit.perks!!.count { it.display }) {
            TooltipManager.screenTooltip.perkNameLabel.text.toString().also { TooltipManager.shiftPerkInfo() }
        }
        assertTrue(names.toString(), names.any { it.startsWith("Race Human") })
        // No name may show a raw race_, class_ or category_ key.
        assertTrue(names.toString(), names.none { it.startsWith("race_") || it.startsWith("class_") || it.startsWith("category_") })
    } }

    @Test
    fun aTemplatesPerceptionIsCappedWhereTheDifficultyLetsFoesUseNoTraps() = GameTest.skirmish().let { Headless.game {
        // A perception that a template sets, as a mod's may; the shipped templates leave it to the difficulty.
        val template = Global.assets.getUnitTemplate("Zombie")!!
        // The current level is kept so the finally can restore it.
        val level = Difficulty.amount(Difficulty.EDifficultyElt.EnemyTrapUseLevel)
        template.perception = EPerception.Predict
        Difficulty.set(Difficulty.EDifficultyElt.EnemyTrapUseLevel, 0)
        try {
            // With EnemyTrapUseLevel at 0, a template's Predict perception comes out as
            // NoPerception.
            assertEquals(EPerception.NoPerception, UnitGenerator.createUnit("Zombie")!!.perception)
        } finally {
            // The template goes back to no perception of its own, as the shipped ones have.
            template.perception = null
            Difficulty.set(Difficulty.EDifficultyElt.EnemyTrapUseLevel, level)
        }
    } }
}
