/*
 * Returns the current xSize, then increments the shared value by one.
 */
package com.jalnetor.game.generators

import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature12(private val xSize: Ref.IntRef) :
    Function0<Int> {
    override fun invoke(): Int {
        return xSize.element++
    }
}
