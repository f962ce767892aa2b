/*
 * A device unit that holds one item in its own slot and moves it onto the floor slot of its tile
 * in the current room when activated or killed.
 */
package com.jalnetor.game.model

import com.jalnetor.game.Global
import com.jalnetor.game.command.CItem
import com.jalnetor.game.command.CRemove
import com.jalnetor.game.command.CWait
import com.jalnetor.game.model.items.ItemModel

import ktx.collections.set

class TresureChest(item: ItemModel) : UnitModel() {

	var slot = Slot()

	init {
		animNames[EAnim.IDLE] = "treasure_chest_closed"
		animNames[EAnim.ATTACK] = "treasure_chest_open"
		animNames[EAnim.DEAD] = "empty"
		this.unitType = EUnitType.DEVICE
		name = "chest_box"
		slot.itemModel = item
	}

	/**
	 * Opening plays the open animation, waits 0.2 s, removes the chest and drops the item; without
	 * a current room or tile nothing happens.
	 */
	override fun onActivated(activator: UnitModel?) {
		super.onActivated(activator)
		val room = Global.mc.currentRoom
		val floorSlot = room?.get(this)?.itemSlot
		if(floorSlot!=null) {
			currAnim = EAnim.ATTACK
			matchView()
			Global.cm
					.runCommands(
							CWait(.2f),
							CRemove(this),
							CItem(CItem.EItemCommand.SET, this, slot, floorSlot).apply { isDropped = true }
					)
		}
	}

	/**
	 * Death moves the item to the floor with no acting unit and no animation or removal.
	 */
	override fun onDead(runDeadAbility: Boolean, model: Model?) {
		super.onDead(runDeadAbility, model)
		val room = Global.mc.currentRoom
		val floorSlot = room?.get(this)?.itemSlot
		if(floorSlot!=null) {
			Global.cm
					.runCommands(
							CItem(CItem.EItemCommand.SET, null, slot, floorSlot)
					)
		}
	}


}
