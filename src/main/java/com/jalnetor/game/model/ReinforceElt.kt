package com.jalnetor.game.model

/**
 * A reinforcement queued on a room for [owner]: either a party name to create on arrival or a
 * ready [party]. It arrives when [turnLeft] reaches zero.
 */
class ReinforceElt(val owner: Party, val name: String?, val party: Party?) {
    var turnLeft: Int = 0
}
