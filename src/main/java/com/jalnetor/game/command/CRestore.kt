/*
 * Restores a unit to its original state during the model change, then finishes its motion
 * immediately.
 */
package com.jalnetor.game.command

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitModel

class CRestore(unit: UnitModel) : Command() {
    override fun reset() {
    }

    override var name = "CRestore"
    override val hasMotion = true
    var unit: UnitModel? = unit
    /**
     * Passed to restoreOriginal; the version marker lets Kryo's VersionFieldSerializer read data
     * saved without this field.
     */
    @VersionFieldSerializer.Since(260909)
    var setRelativeHP: Boolean = false

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        unit?.restoreOriginal(setRelativeHP)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        onCommandDone()
    }

}
