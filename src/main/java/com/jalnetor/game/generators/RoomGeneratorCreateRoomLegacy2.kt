/*
 * A callback that assigns floors to each RoomElt it receives, using the room held in the ref at
 * call time and the fixed dungeonTheme.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.model.Room
import kotlin.jvm.internal.Ref

private  class RoomGeneratorCreateRoomLegacy2(
    private val room: Ref.ObjectRef<Room>,
    private val dungeonTheme: DungeonFloorGenerator.Theme
) :
    Function1<RoomGenerator.RoomElt, Unit> {
    override fun invoke(elt: RoomGenerator.RoomElt) {
        elt.assignFloors(room.element, dungeonTheme)
    }
}
