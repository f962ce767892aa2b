/*
 * Roots a unit for two turns, like EntangleVine. On attach it restricts Move abilities and
 * pushing, then shows two web effects through Global.cm.runCommands. Removal by undoAttach or
 * onDettached lifts both restrictions before calling the base class; the shown code issues no
 * matching command to hide the effects.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class EntangleWeb : Perk() {
    init {
        duration = 2
    }

    override var name: String = "EntangleWeb"
    override var iconName: String = "entangled"
    override var removeAfterBattle: Boolean = true
    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Entangled
    override var removeOnFire: Boolean = true
    var cannotBlockBefore = false

    override fun onAttached(model: Model) {
        super.onAttached(model)
        val attachedModel = this.modelAttached
        // The null check covers only the effects. A non-unit model still gets both webs but no
        // restrictions.
        if (attachedModel != null) {
            if (attachedModel is UnitModel) {
                attachedModel.restrictAbilityType(EPhyMagType.PhyAndMag, EAbilityType.Move)
                attachedModel.restrict(UnitModel.ERestrictType.CannotBePushed)
            }
            // Web in front of the unit and another on the floor below it
            Global.cm.runCommands(
                CShowEffect(
                    "spider_web_front",
                    attachedModel,
                    this,
                    Vector3(0f, 0f, 1f),
                    -1f,
                    false
                ),
                CShowEffect(
                    "spider_web",
                    attachedModel.floor()!!,
                    this,
                    Vector3(0f, 0f, -1f),
                    -1f,
                    true
                )
            )
        }
    }

    /**
     * Restrictions are lifted before super.undoAttach so that modelAttached is read in the same
     * state onAttached used.
     */
    override fun undoAttach() {
        val attachedModel = this.modelAttached
        if (attachedModel is UnitModel) {
            attachedModel.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move)
            attachedModel.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
        }
        super.undoAttach()
    }

    /**
     * Same cleanup as undoAttach; the attached parameter is only forwarded to the base class.
     */
    override fun onDettached(attached: Model?) {
        val attachedModel = this.modelAttached
        if (attachedModel is UnitModel) {
            attachedModel.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move)
            attachedModel.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
        }
        super.onDettached(attached)
    }
}
