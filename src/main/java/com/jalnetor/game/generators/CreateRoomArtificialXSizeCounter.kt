/*
 * Yields the shared xSize and then adds one to it, post-increment.
 */
package com.jalnetor.game.generators

import kotlin.jvm.internal.Ref

internal class CreateRoomArtificialXSizeCounter(private val xSize : Ref.IntRef) : () -> Int {
	override fun invoke() : Int = xSize.element++
}
