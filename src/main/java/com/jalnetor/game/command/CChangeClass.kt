/*
 * Switches a unit's race or class by name, then refreshes the unit's view. The model change
 * applies to Humanoid units only, and the name is looked up first among races and then among
 * classes. The view refresh in applyMotion ends the command whether or not anything changed.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.UnitModel

class CChangeClass(unit: UnitModel, raceName: String?) : Command() {
    override var name = "ChangeClass"
    var unit: UnitModel? = null
    var raceName: String? = null

    init {
        this.unit = unit
        this.raceName = raceName

    }

    override fun reset() {
        super.reset()
        unit = null
        raceName = null
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        val unit = this.unit
        // Non-humanoid units and a null unit are skipped, leaving the model untouched.
        if (unit != null && unit.isInCategory(EUnitCategory.Humanoid)) {
            // a race name takes precedence; otherwise the name is looked up as a class
            val ur= Global.assets.unitRaceMap[raceName]
            if (ur != null) {
               ur.changeRace(unit)
            } else {
                // The same name string is reused as the class key, so one name can select either
                // kind.
                val cr= Global.assets.unitClassMap[raceName]
                if (cr != null) {
                    cr.changeClass(unit)
                }
            }
        }
    }

    override val hasMotion: Boolean = true

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        // The view is matched after the model change, so a new race or class becomes visible.
        unit?.matchView();
        onCommandDone()
    }

}
