/*
 * Holds a block of CommandInfo entries and two flags; removeAfter is Kryo-versioned.
 */
package com.jalnetor.game.abilities

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer

class CommandInfoBlock {
    lateinit var commandInfos: Array<CommandInfo>

    @VersionFieldSerializer.Since(260220)
    var removeAfter: Boolean = false
    var runOnlyWhenPrevHit: Boolean = false
}
