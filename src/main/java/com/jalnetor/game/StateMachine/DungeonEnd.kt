/*
 * Named game state that overrides only stateName and inherits every other GameState behaviour.
 */
package com.jalnetor.game.StateMachine

object DungeonEnd : GameState() {
    override var stateName: String = "Dungeon End"
}
