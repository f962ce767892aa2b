/*
 * Sets up a bridge along x, the same steps as the y-axis version with xSize and ySize swapped.
 * When xSize exceeds 8 it sets hasBridgeX, grows xSize by one, hands doAmong three alternatives
 * for bridgeStart and bridgeEnd, then places a band of bridgeThickness cells across y. It returns
 * false once set up, and true with nothing changed when xSize is 8 or less.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doAmong
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature3(
    private val xSize: Ref.IntRef,
    private val hasBridgeX: Ref.BooleanRef,
    private val bridgeXXStart: Ref.IntRef,
    private val ySize: Ref.IntRef,
    private val bridgeThickness: Ref.IntRef,
    private val bridgeXXEnd: Ref.IntRef,
    private val bridgeStart: Ref.IntRef,
    private val bridgeSize: Ref.IntRef,
    private val bridgeEnd: Ref.IntRef
) :
    Function0<Boolean> {
    override fun invoke(): Boolean {
        if (xSize.element > 8) {
            hasBridgeX.element = true
            // This grows xSize before the alternatives read it, so xSize 9 is halved as 10.
            xSize.element++
            doAmong(
                {
                    // The centred span does not set bridgeThickness, so the band below keeps the
                    // value it already held.
                    bridgeStart.element =
                        xSize.element / 2 - bridgeSize.element / 2 + Randomizer.static.nextIntFromTo(
                            -1,
                            0
                        )
                    bridgeEnd.element = bridgeStart.element + bridgeSize.element - 1
                },
                {
                    bridgeThickness.element = Randomizer.static.nextIntFromTo(4, 6)
                    bridgeStart.element = 0
                    // With xSize 10 the halves are 0..4 and 6..9, so index xSize/2 belongs to
                    // neither.
                    bridgeEnd.element = xSize.element / 2 - 1
                },
                {
                    bridgeThickness.element = Randomizer.static.nextIntFromTo(4, 6)
                    bridgeStart.element = xSize.element / 2 + 1
                    bridgeEnd.element = xSize.element - 1
                }
            )
            // The bound ySize - bridgeThickness keeps the band end, start + thickness - 1, at or
            // below ySize - 1.
            bridgeXXStart.element =
                Randomizer.static.nextIntFromTo(0, ySize.element - bridgeThickness.element)
            bridgeXXEnd.element = bridgeXXStart.element + bridgeThickness.element - 1
        } else {
            return true
        }
        return false
    }
}
