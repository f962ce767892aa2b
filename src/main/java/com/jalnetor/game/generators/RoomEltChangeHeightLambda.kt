/*
 * Shifts a floor's height by heightStep within the room, then tags the FloorModel returned by
 * changeHeight as a reserved route.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room

internal class RoomEltChangeHeightLambda(private val heightStep : Int,private val room : Room) : (FloorModel) -> Unit {
	override fun invoke(it : FloorModel) {
		it.changeHeight(heightStep,room,true).reservedType = FloorModel.EReservedType.ERoute
	}
}
