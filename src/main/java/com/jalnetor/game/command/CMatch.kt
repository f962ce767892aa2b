/*
 * Calls match() on the model's view during the model-change phase; hasMotion is false, and a model
 * without a view is skipped.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model

class CMatch(var model: Model) : Command() {
    override var name: String = "Match"
    override val hasMotion: Boolean = false
    override fun  reset() {

    }
    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc,cm)
        model?.view?.match()
    }
}
