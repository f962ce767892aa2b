/*
 * Sets a centred span along x: bridgeStart is xSize/2 - bridgeSize/2 plus nextIntFromTo(-1, 0),
 * and bridgeEnd keeps it bridgeSize long. With xSize 10, size 3 and no shift this gives 4..6.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature31(
    private val bridgeStart: Ref.IntRef,
    private val xSize: Ref.IntRef,
    private val bridgeSize: Ref.IntRef,
    private val bridgeEnd: Ref.IntRef
) :
    Function0<Unit> {
    override fun invoke() {
        bridgeStart.element =
            xSize.element / 2 - bridgeSize.element / 2 + Randomizer.static.nextIntFromTo(-1, 0)
        bridgeEnd.element = bridgeStart.element + bridgeSize.element - 1
    }
}
