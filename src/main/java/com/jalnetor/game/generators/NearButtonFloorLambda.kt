/*
 * True only when the floor exists and its device is named "trap_button"; a null model or device
 * gives false.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel

internal object NearButtonFloorLambda : (FloorModel?) -> Boolean {
	override fun invoke(model : FloorModel?) : Boolean {
		return model?.deviceOnFloor?.name == "trap_button"
	}
}
