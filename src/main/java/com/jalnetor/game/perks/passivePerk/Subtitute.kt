/*
 * A trait that brings its unit back. On death it schedules a CRestore for the unit, and at battle
 * end it calls restoreOriginal; both pass setRelativeHP.
 */
package com.jalnetor.game.perks.passivePerk

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.command.CRestore
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Subtitute: Perk() {
    override var name = "Subtitute"
    override var removeAfterBattle = false
    override var perkType = EPerkType.Trait
    /**
     * Kryo's VersionFieldSerializer reads this field only from data written at or after the given
     * version, so older saves keep false.
     */
    @VersionFieldSerializer.Since(260905)
    var setRelativeHP = false
    override fun onDead() {
        val source = modelAttached as? UnitModel
        if (source != null)
            Global.cm.runAfter(CRestore(source).also { it.setRelativeHP = setRelativeHP })
    }

    override fun onBattleEnd(win: Boolean) {
        super.onBattleEnd(win)
        val source = modelAttached as? UnitModel
        source?.restoreOriginal(setRelativeHP)
    }
}
