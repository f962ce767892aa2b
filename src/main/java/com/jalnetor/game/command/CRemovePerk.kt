/*
 * Removes perks in the model phase. A directly given Perk is detached. Otherwise the model's perks
 * are removed by perkName, by the positive and negative magic flags and by statusEffectType. Undo
 * restores only a directly given perk, through the model it is attached to.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.Perk

class CRemovePerk(): Command(){
    override var name = "Turn Init"
    override val hasMotion = false;
    var perk : Perk? = null;
    var model: Model? = null;
    var perkName: String? = null
    var removePosiMagic: Boolean = false
    var removeNegaMagic: Boolean = false
    var statusEffectType: Perk.EStatusEffectType? = null

    constructor(perk:Perk?):this(){
        this.perk = perk
    }

    constructor(model:Model):this(){
        this.model=model
    }

    override fun applyModelChange(mc: ModelController, cm:CommandManager) {
        super.applyModelChange(mc, cm)
        // perk takes priority over model; when both are null nothing is removed.
        if (perk != null) {
            perk?.dettach()
        } else {
            model?.removePerks(this.perkName, removePosiMagic, removeNegaMagic, statusEffectType);
        }
    }

    override fun undo(): Boolean {
        super.undo();
        perk?.let {
            it.modelAttached?.undoRemovePerk(it)
        };
        // Returns false whether or not a perk was restored.
        return false;
    }

    override fun reset() {

    }
}
