/*
 * Picks bridgeThickness from nextIntFromTo(4, 6) and sets the span to the lower half of x, 0 to
 * xSize/2 - 1. With xSize 10 this gives 0..4.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature32(
    private val bridgeThickness: Ref.IntRef,
    private val bridgeStart: Ref.IntRef,
    private val bridgeEnd: Ref.IntRef,
    private val xSize: Ref.IntRef
) :
    Function0<Unit> {
    override fun invoke() {
        bridgeThickness.element = Randomizer.static.nextIntFromTo(4, 6)
        bridgeStart.element = 0
        bridgeEnd.element = xSize.element / 2 - 1
    }
}
