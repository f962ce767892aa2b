/*
 * Returns the current ySize, then increments the shared value by one.
 */
package com.jalnetor.game.generators

import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomNature11(private val ySize: Ref.IntRef) :
    Function0<Int> {
    override fun invoke(): Int {
        return ySize.element++
    }
}
