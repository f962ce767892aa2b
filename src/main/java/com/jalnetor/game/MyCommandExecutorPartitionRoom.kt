/*
 * Builds the AI room graph for the given room, with the flag set to true.
 */
package com.jalnetor.game

import com.jalnetor.game.ai.AIController
import com.jalnetor.game.model.Room

suspend fun partitionRoom(r: Room) {
    AIController.createRoomGraph(r, true)
}
