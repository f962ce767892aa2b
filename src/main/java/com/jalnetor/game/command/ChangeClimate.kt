/*
 * Switches a room's climate between none, rain and snow and shows the matching weather.
 * applyModelChange records the prior climate and resolves the requested name to a target. Only
 * when that target differs does it update the room, lay snow or puddle terrain and raise a tip
 * outside the tutorial. applyMotion animates the shared rain view only for the current room,
 * handing itself to the transition or finishing at once when instant, and endMotion puts the view
 * straight into the final state.
 */
package com.jalnetor.game.command

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Room.EClimate
import com.jalnetor.game.model.Room.ETemperature
import com.jalnetor.game.view.RoomView

class ChangeClimate(climateName: String, room: Room) : Command() {
	var climateName: String
	override var name: String = "ClimateChange"
	var applied: Boolean = false
	var climateToChange: EClimate = EClimate.None
	lateinit var climateBefore: EClimate
	override var hasMotion: Boolean = true
	var room: Room
	var instant: Boolean = false
	@field:VersionFieldSerializer.Since(260125)
	var changeBaseClimate: Boolean = false

	init {
		this.climateName = climateName
		this.room = room
	}

	override fun reset() {

	}

	override fun applyModelChange(mc: ModelController, cm: CommandManager) {
		super.applyModelChange(mc, cm)
		climateBefore = room.climate
		val temperature = room.temperature
		
		// An unknown name keeps the prior climate, so nothing is applied; "pour" follows the
		// temperature, e.g. a Cold room gets Snow and any other gets Rain.
		climateToChange = when (climateName) {
			"none" ->  EClimate.None
			"rain" ->  EClimate.Rain
			"snow" ->  EClimate.Snow
			"pour" ->  if (temperature == ETemperature.Cold) EClimate.Snow else EClimate.Rain
			else -> climateBefore
		}
		// The base climate is written even when the current climate stays the same.
		if (changeBaseClimate) room.baseClimate = climateToChange

		if (climateBefore != climateToChange) {
			room.climate = climateToChange
			applied = true
			
			when(climateToChange) {
				EClimate.Snow -> {
					// Terrain changes without animation for rooms not on screen or when instant is
					// set.
					room.setTerrain(CSetTerrain.ETerrain.Snow, (Global.mc.currentRoom != room || instant), true, true)
				}
				EClimate.Rain -> {
					room.setTerrain(CSetTerrain.ETerrain.WaterPuddle, (Global.mc.currentRoom != room || instant), true, true)
				}
				else -> {}
			}
			
			if (!TutorialManager.isRunning) {
				InGameTipManager.onClimateChanged(climateToChange.name)
			}
		}
	}

	override fun applyMotion(cm: CommandManager) {
		super.applyMotion(cm)

		if (applied && room == Global.mc.currentRoom) {
			when (climateToChange) {
				EClimate.None ->
					if (instant) {
						RoomView.rain.stopPouringInstantly(room)
						onCommandDone()
					} else
						RoomView.rain.stopPouring(this)

				EClimate.Rain ->
					if (climateBefore == EClimate.Snow)
						// Snow to rain uses its own transition instead of clearing the snow flag
						// and starting a fresh pour.
						RoomView.rain.snowToRain(this)
					else {
						RoomView.rain.snow = false
						if (instant){
							RoomView.rain.startRainInstantly(room)
							onCommandDone()
						} else
							RoomView.rain.startPour(this)
					}

				EClimate.Snow ->
					if (climateBefore == EClimate.Rain)
						RoomView.rain.rainToSnow(this)
					else {
						RoomView.rain.snow = true
						if (instant){
							RoomView.rain.startSnowInstantly(room)
							onCommandDone()
						} else
							RoomView.rain.startPour(this)
					}

				else -> {}
			}
		} else {
			// Reached when nothing changed or the room is off screen, so the command ends without
			// motion.
			onCommandDone()
		}
	}

	override fun endMotion() {
		super.endMotion()

		if (applied) {
			when (climateToChange) {
				EClimate.None -> RoomView.rain.stopPouringInstantly(room)
				EClimate.Rain -> RoomView.rain.startRainInstantly(room)
				EClimate.Snow -> RoomView.rain.startSnowInstantly(room)

				else -> {}
			}
		}
	}
}
