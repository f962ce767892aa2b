/*
 * Offers hireable units for sale. The level constructor fills itemToSells with units built from
 * the class names the asset store returns for that level. createViews makes a view for each unit
 * still listed, and onActivated points the dungeon unit shop presenter at this instance and opens
 * it. Hiring through setUnit moves a unit into the player party and leaves a null in its slot, so
 * indices stay stable for the presenter and getUnit can return null for entries already sold.
 */
package com.jalnetor.game.model.shops_dungeon

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

open class DungeonUnitShopModel() : Model() {

    var mercPrice : Int = 0
    var itemToSells = ArrayList<UnitModel?>()
    /**
     * Four level bands of class paths: index 0 caps at level 5, index 1 ends with a cap of 6 after
     * its second assignment, index 2 starts at level 5 and index 3 (the else branch) at level 12.
     */
    open var unitsForLevel : Array<Dungeon.OddsPair> = Array(4, { index ->
            when (index) {
                0 -> {
                    Dungeon.OddsPair().apply {
                        maxLevel = 5
                        contents = arrayOf(
                            "Human/NoviceWarrior",
                            "Human/NoviceArcher",
                            "Human/Apprentice"
                        )
                    }
                }
                1 -> {
                    Dungeon.OddsPair().apply {
                        maxLevel = 3
                        maxLevel = 6
                        contents = arrayOf(
                            "Human/Thief",
                            "Human/Druid",
                            "Human/Spearman",
                            "Human/Acolyte",
                            "Human/Apprentice"
                        )
                    }
                }
                2 -> {
                    Dungeon.OddsPair().apply {
                        minLevel = 5
                        contents = arrayOf(
                            "Human/Knight",
                            "Human/Fighter",
                            "Human/Archer",
                            "Human/ElementalMage",
                            "Human/Summoner",
                            "Human/Necromancer",
                            "Human/Priest"
                        )
                    }
                }
                else -> {
                    Dungeon.OddsPair().apply {
                        minLevel = 12
                        contents = arrayOf(
                            "Human/Paladin",
                            "Human/Berserker",
                            "Human/Warlock",
                            "Human/Demonologist",
                            "Human/DarkWarrior",
                            "Humna/Lancer"
                        )
                    }
                }
            }
        })

    var mercLevel = 1

    init {
        name = "dungeon_unit_shop"
    }

    constructor(level: Int) : this() {

        val classes = Global.assets.getTownMercClassNamesForLevel(level, 4)
        // A null lookup result leaves the stock empty, and names that fail to produce a unit are
        // skipped, so the list can end up shorter than the returned names.
        classes?.forEach {
            val unit = UnitModel.UnitTemplate.createUnit(it, level)
            if (unit != null) itemToSells.add(unit)
        }
    }

    override fun createViews() {
        itemToSells.forEach { if (it != null) Global.vc.createView(it) }
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException, and a slot that was already
     * hired returns null.
     */
    fun getUnit(i: Int) : UnitModel? {
        val model = itemToSells[i]
        return model
    }

    /**
     * Marks the unit's inventory newlyHired and adds the unit to the player party. Outside the
     * town state it is also placed on a random empty floor tile of the current room; with no room
     * or no free tile it joins the party without being placed.
     */
    fun setUnit(i: Int) {
        val model = itemToSells[i]
        if (model != null) {
            model.inventory?.apply { newlyHired = true }
            Global.mc.playerParty?.addMember(model)
            // Nulling the entry instead of removing it keeps later indices pointing at the same
            // units, and a repeat call with this index does nothing.
            itemToSells[i] = null

            // add to dungeon if not in town
            if (Global.gsm?.currentState != TownState) {
                val randomTile = Global.mc.currentRoom?.rndEmptyFloor
                if (randomTile != null) Global.mc.currentRoom?.setUnit(model, randomTile)
            }

        }

    }

    /**
     * The shop is handed to the presenter before it opens, then the mercs title and tavern
     * description are set.
     */
    override fun onActivated(activator: UnitModel?) {
        super.onActivated(activator)
        Windows.dungeonUnitShopPresenter.dungeonUnitShop = this
        Windows.dungeonUnitShopPresenter.open()
        Windows.dungeonUnitShopPresenter.nameLabel.setText(I18NManager.getObjName("mercs"))
        Windows.dungeonUnitShopPresenter.descLabel.setText(I18NManager.getObjDesc("tavern"))
    }

}
