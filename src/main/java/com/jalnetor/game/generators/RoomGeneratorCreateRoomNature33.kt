/*
 * Picks bridgeThickness from nextIntFromTo(4, 6) and sets the span to the upper half of x, xSize/2
 * + 1 to xSize - 1. With xSize 10 this gives 6..9 and skips index 5.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature33(
    private val bridgeThickness: Ref.IntRef,
    private val bridgeStart: Ref.IntRef,
    private val xSize: Ref.IntRef,
    private val bridgeEnd: Ref.IntRef
) :
    Function0<Unit> {
    override fun invoke() {
        bridgeThickness.element = Randomizer.static.nextIntFromTo(4, 6)
        bridgeStart.element = xSize.element / 2 + 1
        bridgeEnd.element = xSize.element - 1
    }
}
