package com.jalnetor.game.model

/**
 * Only type is kept as a property and can be reassigned later.
 */
class Party(var type: PartyType, name: String) : Model() {

}
