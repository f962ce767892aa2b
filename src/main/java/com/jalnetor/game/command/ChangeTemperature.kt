/*
 * Changes a room's temperature through WeatherManager and animates it when the room is on screen.
 * applyModelChange stores the prior temperature and climate, then lets WeatherManager apply the
 * change, gradually for the current room and instantly otherwise. Its result decides in
 * applyMotion whether the view transition runs, with this command passed along, or the command
 * finishes at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.WeatherManager
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Room.EClimate
import com.jalnetor.game.model.Room.ETemperature

class ChangeTemperature(temperatureToChange: ETemperature, room: Room) : Command() {
	override var name: String = "TemperatureChange"
	var applied: Boolean = false
	var temperatureToChange: ETemperature
	lateinit var temperatureBefore: ETemperature
	lateinit var climateBefore: EClimate
	override var hasMotion: Boolean = true
	var room: Room

	init {
		this.temperatureToChange = temperatureToChange
		this.room = room
	}

	override fun reset() {

	}

	override fun applyModelChange(mc: ModelController, cm: CommandManager) {
		super.applyModelChange(mc, cm)

		temperatureBefore = room.temperature
		climateBefore = room.climate
		
		applied = if (room == Global.mc.currentRoom) {
					WeatherManager.changeTemperature(room, temperatureToChange)
				} else {
					WeatherManager.changeTemperatureInstantly(room, temperatureToChange)
				}
		
		// The tip depends only on the temperature really differing, not on what WeatherManager
		// returned.
		if (temperatureBefore != temperatureToChange) {
			if (!TutorialManager.isRunning)
				InGameTipManager.onClimateChanged(temperatureToChange.name)
		}
	}

	override fun applyMotion(cm: CommandManager) {
		super.applyMotion(cm)

		if (applied && room == Global.mc.currentRoom) {
			WeatherManager.changeTemperatureView(room, temperatureToChange, this)
		} else {
			onCommandDone()
		}
	}

	override fun endMotion() {
		super.endMotion()
	}
}
