/*
 * Models a shop building that stocks hireable units and lets the player buy them into the party.
 * updateBuilding clears the stock and named flags, computes mercLevel, creates units from asset
 * class names and builds their views. setUnit can later place a named unit and switch the building
 * icon. Sold or removed slots become null rather than being deleted, so slot indices stay aligned
 * with isNamed.
 */
package com.jalnetor.game.model.buildings

import ktx.collections.set
import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.building_windows.BuildingWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Height
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import kotlin.math.max

open class UnitShopModel : BuildingModel() {
	/**
	 * Slots may be null after a sale or removal. Only updateBuilding rebuilds the list.
	 */
	var itemToSells = ArrayList<UnitModel?>()
	// per sale slot: whether the slot holds a named unit
	var isNamed: BooleanArray? = BooleanArray(10)
	var mercLevel = 1
	override var destructible = true
	@Transient override var buildingPresenter: BuildingWindow? = Windows.unitShopPresenter
	open var unitsForLevel: Array<Dungeon.OddsPair>? = null
	var mercPrice = 0
	var mercSoulPrice = 0

	init {
		name = "noivce_tavern"
		unitType = EUnitType.DEVICE
		vuName = "summoning_square"
		animNames[EAnim.IDLE] = "summoning_square"
		haveBlobShadow = false
		modelHeight = Height(0f)
		outlineable = false
	}

	override fun createViews() {
		itemToSells.forEach {
			if (it != null)
				Global.vc.createView(it)
		}
	}


	override fun updateBuilding(party: Party?) {
		itemToSells.clear()
		removeUnits()
		if(this.iconType == PathComputer.EIconType.Named)
			this.iconType = null
		val modelView = view as? UnitView
		modelView?.setIcon()
		if (Global.gameMode == Environment.EGameMode.Quest) {
			// Only the difficulty term is scaled. For example, buildingLevel 5 and worldDifficulty
			// 3 give (5-3) + 3*2/3 = 4, and integer division turns difficulty 1 into 0.
			mercLevel = max(1, (buildingLevel - 3) + (Global.mc.world?.worldDifficulty ?: 1) * 2 / 3)
		} else {
			Global.mc.currentDungeon?.dungeonDifficulty
			// Outside quests the leader's level is used: buildingLevel 2 with leader level 1 gives
			// 0, which max raises to 1.
			mercLevel = max(1, (buildingLevel - 3) + (party?.leader?.get(EStat.LVL) ?: 1))
		}
		val units = Global.assets.getTownMercClassNamesForLevel(mercLevel, 4)
		var i = 0
		units?.forEach {
			val model = UnitModel.UnitTemplate.createUnit(it, max(1, mercLevel + Randomizer.static.nextInt(-1, 1)))
			if (model != null) {
				model.markDefaultWeaponsAndSkills()
				itemToSells.add(model)
				// i advances for every class name even when createUnit returns null, so it counts
				// names rather than added units.
				if(isNamed != null && i >= 0 && i < isNamed!!.size)
					isNamed!![i] = false
			}
			++i
		}
		createViews()
	}

	/**
	 * Only overwrites an existing slot and returns false for out-of-range indices. A named
	 * placement sets the Named icon, which the next updateBuilding clears.
	 */
	fun setUnit(index: Int, unit: UnitModel?, named: Boolean): Boolean {
		if (index >= 0 && index < itemToSells.size) {
			itemToSells[index] = unit
			if(this.isNamed != null && index >= 0 && index < this.isNamed!!.size) {
				this.isNamed!![index] = named
				if(named){
					this.iconType = PathComputer.EIconType.Named
					val modelView = view as? UnitView
					if(modelView != null) {
						modelView.setIcon()
						modelView.addUnitUI()
					}
				}
			}
			return true
		}
		return false
	}
	fun getUnit(index: Int): UnitModel? = itemToSells.getOrNull(index)

	/**
	 * removeUnit keeps the list size, so other indices stay valid after a purchase. Outside the
	 * town state, the hired unit is also placed on a random empty floor of the current room when
	 * one exists.
	 */
	fun setUnitToParty(index: Int) {
		val unitToBuy = itemToSells.getOrNull(index)
		if (unitToBuy != null) {
			unitToBuy.inventory?.newlyHired = true
			Global.mc.playerParty?.addMember(unitToBuy)
			removeUnit(index)
			useBuilding()
			if (Global.gsm?.currentState != TownState) {
				val floor = Global.mc.currentRoom?.rndEmptyFloor
				if (floor != null)
					Global.mc.currentRoom?.setUnit(unitToBuy, floor)
			}
			matchView()
		}
	}

	fun removeUnit(index: Int){
		this.isNamed?.let {
			if(index >= 0 && index < it.size)
				it[index] = false
		}
		if(index >= 0 && index < itemToSells.size)
			itemToSells[index] = null
	}
	fun removeUnits(){
		clearNamed()
		for (i in itemToSells.indices)
			removeUnit(i)
	}
	fun hasNamed() = isNamed != null && isNamed!!.any { it }
	fun isNamed(i: Int) = isNamed?.getOrNull(i) ?: false
	fun clearNamed(){
		this.isNamed?.let {
			for (i in 0 until it.size)
				it[i] = false
		}
	}

}
