/*
 * Calls RoomGenerator.createHill on the shared room only when secondPartSize is at least 4,
 * passing bridgeEnd+2 first and 0 second, so bridgeEnd 5 gives 7. This is the reverse of the order
 * that passes 0 first. When that call returns true it sets watchtowerCreated. Every ref is read
 * when invoke runs.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.model.Room
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomArtificial9(
    private val secondPartSize: Ref.IntRef,
    private val room: Ref.ObjectRef<Room>,
    private val ySize: Ref.IntRef,
    private val bridgeEnd: Ref.IntRef,
    private val xSize: Ref.IntRef,
    private val higher: Ref.BooleanRef,
    private val watchtowerCreated: Ref.BooleanRef,
    private val bridgeSize: Ref.IntRef
) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        if (secondPartSize.element >= 4) {
            if (RoomGenerator.createHill(
                    room.element,
                    bridgeEnd.element + 2,
                    0,
                    xSize.element - 1,
                    ySize.element - 1,
                    4,
                    xSize.element,
                    ySize.element,
                    higher.element
                )
            ) {
                watchtowerCreated.element = true
            }
            // Returns false only after a hill attempt with a nonzero bridgeSize and
            // isInRatio(0.5f) false; a part under 4 always yields true.
            if (bridgeSize.element != 0 && !Randomizer.static.isInRatio(0.5f)) {
                return false
            }
        }
        return true
    }
}
