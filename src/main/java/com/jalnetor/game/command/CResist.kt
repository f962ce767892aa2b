/*
 * Shows a "RESISTED" message over a unit's view as a motion-only command; the model change does
 * nothing beyond the base class.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

class CResist(model: UnitModel, caster: Model?) : Command() {
    override fun reset() {
    }

    override var name = "Resist"
    override val hasMotion = true
    lateinit var model: UnitModel
    var caster: Model? = caster
    lateinit var modelDir: ModelDir
    lateinit var modelDirBefore: ModelDir
    init {
        this.model = model
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        // Completion is reported whether or not the unit has a view, and a view that is not a
        // UnitView gets no message.
        val uv = model.view
        if (uv != null) {
            (uv as? UnitView)?.showMessage("RESISTED")

            onCommandDone()
        } else onCommandDone()

    }
}
