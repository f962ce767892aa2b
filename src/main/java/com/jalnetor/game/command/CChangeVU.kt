/*
 * Replaces the view unit shown for one body part of a unit's view. The name may be a literal key
 * or one of the special names, which resolve to the temp slot's item, the equipped item, or an
 * empty slot. All work happens in applyMotion.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

class CChangeVU(model: UnitModel, bodyParts: UnitInventory.BODY_PARTS, vuName: String): Command() {
    override var name = "ANIM"
    var model: UnitModel? = null
    var part: UnitInventory.BODY_PARTS? = null
    var restore=true
    var vuName:String? = null;
    init {
        this.model = model
        this.part = bodyParts
        this.vuName = vuName;
    }

    /**
     * The model change does nothing beyond the base class, so the swap happens only in
     * applyMotion.
     */
    override val hasMotion: Boolean = true

    override fun reset() {
        super.reset()
        this.model = null
        this.part = null
        this.restore=true;
        this.vuName = null;
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // The command is marked done before the null checks, so it finishes even when model or
        // part is missing.
        onCommandDone()
        val model= model ?: return
        val part=this.part ?: return

        // special names resolve to the view unit of the temp slot's item or of the equipped item
        if (vuName == "#UnitSlot" ) {
                // The resolved name overwrites vuName, so this command no longer holds the special
                // name afterwards.
                vuName =Global.cm.tempSlot?.itemModel?.vuName ?: ""
        } else if (vuName == "#Restore") {
            // Restore uses the item in the inventory slot that corresponds to this body part.
            vuName =model.inventory?.get(part.toInventorySlot())?.vuName ?: ""
        }
        val view = model.view
        if (view is UnitView) {
            if (vuName == "#Empty") {
                view.viewUnits[part.v]=null
            } else {
                // A name missing from the map also stores null, which clears the part like
                // "#Empty".
                view.viewUnits[part.v] = Global.assets.viewUnitsMap[vuName];
            }
            // The model is reported as changed only when its view is a UnitView.
            cm.modelsChanged.add(model)
        }
    }
}
