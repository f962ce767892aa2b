/*
 * Plans a Y-direction bridge only when the room is taller than it is wide and more than 8 tall. It
 * sets hasBridgeY, grows ySize by one, and centres a span of bridgeSize on the new height. It then
 * places one strip across X, or two strips of thickness 2 in opposite halves when xSize exceeds 7
 * and a coin flip allows.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import kotlin.jvm.internal.Ref

// Returns true when the room is not tall enough for a bridge along Y.
internal class CreateRoomArtificialBridgeY(private val ySize : Ref.IntRef,private val xSize : Ref.IntRef,private val hasBridgeY : Ref.BooleanRef,private val bridgeStart : Ref.IntRef,private val bridgeSize : Ref.IntRef,private val bridgeEnd : Ref.IntRef,private val bridgeThickness : Ref.IntRef,private val twoBridges : Ref.BooleanRef,private val bridgeXXStart : Ref.IntRef,private val bridgeXXEnd : Ref.IntRef,private val bridgeXXStart2 : Ref.IntRef,private val bridgeXXEnd2 : Ref.IntRef) : () -> Boolean {
	override fun invoke() : Boolean {
		// A square room fails the first test, so it gets no Y bridge here.
		if (ySize.element <= xSize.element || ySize.element <= 8) return true
		else {
			hasBridgeY.element = true
			++ySize.element
			// Example: ySize 12 becomes 13 and bridgeSize 4 gives 6 - 2 + offset, so with offset 0
			// the span is 4..7.
			bridgeStart.element = ySize.element / 2 - bridgeSize.element / 2 + Randomizer.static.nextIntFromTo(-1,0)
			bridgeEnd.element = bridgeStart.element + bridgeSize.element - 1
			if (xSize.element > 7 && Randomizer.static.isInRatio(0.5f)) {
				bridgeThickness.element = 2
				twoBridges.element = true
				// With xSize 10 the first strip starts in nextIntFromTo(1, 3) and the second in
				// nextIntFromTo(6, 7).
				bridgeXXStart.element = Randomizer.static.nextIntFromTo(1,xSize.element / 2 - bridgeThickness.element)
				bridgeXXEnd.element = bridgeXXStart.element + bridgeThickness.element - 1
				bridgeXXStart2.element = Randomizer.static.nextIntFromTo(xSize.element / 2 + 1,xSize.element - 1 - bridgeThickness.element)
				bridgeXXEnd2.element = bridgeXXStart2.element + bridgeThickness.element - 1
				return false
			} else {
				// Here bridgeThickness keeps the caller's value, as it is not reset.
				bridgeXXStart.element = Randomizer.static.nextIntFromTo(1,xSize.element - 1 - bridgeThickness.element)
				bridgeXXEnd.element = bridgeXXStart.element + bridgeThickness.element - 1
				return false
			}
		}
	}
}
