/*
 * A pit floor tile at the room's lowest height that stores its pit type and uses no tile names.
 */
package com.jalnetor.game.model

class PitModel(xx: Int, yy: Int, room: Room, pitType: FloorModel.EPitType) :
    FloorModel(xx, yy, 0.0f, 0.5f, EFloorType.Pit, room, ETileSetType.Ground, room.minHeight) {
    init {
        this.pitType = pitType
    }

    override fun setTileNames() {
        this.tileNames.clear()
    }
}
