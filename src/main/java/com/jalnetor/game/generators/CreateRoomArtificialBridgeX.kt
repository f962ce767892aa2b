/*
 * Plans an X-direction bridge in a room by writing its layout into the shared refs: it sets
 * hasBridgeX, grows xSize by one, and centres a span of bridgeSize around the middle. It then
 * places one strip across Y, or two strips of thickness 2 when the room is deep enough and a coin
 * flip allows.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import kotlin.jvm.internal.Ref

// Returns true when the room is not wide enough for a bridge along X.
internal class CreateRoomArtificialBridgeX(private val xSize : Ref.IntRef,private val hasBridgeX : Ref.BooleanRef,private val bridgeStart : Ref.IntRef,private val bridgeSize : Ref.IntRef,private val bridgeEnd : Ref.IntRef,private val ySize : Ref.IntRef,private val bridgeThickness : Ref.IntRef,private val twoBridges : Ref.BooleanRef,private val bridgeXXStart : Ref.IntRef,private val bridgeXXEnd : Ref.IntRef,private val bridgeXXStart2 : Ref.IntRef,private val bridgeXXEnd2 : Ref.IntRef) : () -> Boolean {
	override fun invoke() : Boolean {
		if (xSize.element <= 8) return true
		else {
			hasBridgeX.element = true
			// xSize grows before the span is computed, so the centre uses the enlarged width.
			++xSize.element
			// Example: xSize 10 becomes 11 and bridgeSize 3 gives 5 - 1 + offset, so with offset 0
			// the span is 4..6.
			bridgeStart.element = xSize.element / 2 - bridgeSize.element / 2 + Randomizer.static.nextIntFromTo(-1,0)
			bridgeEnd.element = bridgeStart.element + bridgeSize.element - 1
			if (ySize.element > 7 && Randomizer.static.isInRatio(0.5f)) {
				bridgeThickness.element = 2
				twoBridges.element = true
				// With ySize 10 the first strip starts in nextIntFromTo(1, 3) and the second in
				// nextIntFromTo(6, 7), one per half.
				bridgeXXStart.element = Randomizer.static.nextIntFromTo(1,ySize.element / 2 - bridgeThickness.element)
				bridgeXXEnd.element = bridgeXXStart.element + bridgeThickness.element - 1
				bridgeXXStart2.element = Randomizer.static.nextIntFromTo(ySize.element / 2 + 1,ySize.element - 1 - bridgeThickness.element)
				bridgeXXEnd2.element = bridgeXXStart2.element + bridgeThickness.element - 1
				return false
			} else {
				// Here bridgeThickness keeps the caller's value, as it is not reset.
				bridgeXXStart.element = Randomizer.static.nextIntFromTo(1,ySize.element - 1 - bridgeThickness.element)
				bridgeXXEnd.element = bridgeXXStart.element + bridgeThickness.element - 1
				return false
			}
		}
	}
}
