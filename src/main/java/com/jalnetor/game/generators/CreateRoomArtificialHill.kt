/*
 * Builds a hill in the part of the room before the bridge, from row 0 to bridgeStart - 2, and
 * records in watchtowerCreated whether createHill reported success.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Room
import kotlin.jvm.internal.Ref

internal class CreateRoomArtificialHill(private val firstPartSize : Ref.IntRef,private val room : Ref.ObjectRef<Room>,private val xSize : Ref.IntRef,private val bridgeStart : Ref.IntRef,private val ySize : Ref.IntRef,private val higher : Ref.BooleanRef,private val watchtowerCreated : Ref.BooleanRef,private val bridgeSize : Ref.IntRef) : () -> Boolean {
	override fun invoke() : Boolean {
		// A first part under four cells gets no hill and returns true.
		if (firstPartSize.element < 4) return true
		else {
			if (RoomGenerator.createHill(room.element,0,0,xSize.element - 1,bridgeStart.element - 2,4,xSize.element,ySize.element,higher.element)) watchtowerCreated.element = true
			// This is true when bridgeSize is 0 or the 0.5 coin flip succeeds.
			return !(bridgeSize.element != 0 && !Randomizer.static.isInRatio(0.5f))
		}
	}
}
