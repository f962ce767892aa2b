/*
 * Raises a floor within the room, then tags the FloorModel returned by raiseHeight as a reserved
 * route.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room

internal class RoomEltRaiseFloorsLambda(private val room : Room) : (FloorModel) -> Unit {
	override fun invoke(it : FloorModel) {
		it.raiseHeight(room,true).reservedType = FloorModel.EReservedType.ERoute
	}
}
