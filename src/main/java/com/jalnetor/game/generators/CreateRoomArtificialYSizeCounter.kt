/*
 * Yields the shared ySize and then adds one to it, post-increment.
 */
package com.jalnetor.game.generators

import kotlin.jvm.internal.Ref

internal class CreateRoomArtificialYSizeCounter(private val ySize : Ref.IntRef) : () -> Int {
	override fun invoke() : Int = ySize.element++
}
