/*
 * Maps a FloorModel to its modelHeight.hStep, converted to Double.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.FloorModel

private object RoomGeneratorCreateRoomNatureRealMaxHeight1 :
    Function1<FloorModel, Double> {
    override fun invoke(model: FloorModel): Double {
        return model.modelHeight.hStep.toDouble()
    }
}
