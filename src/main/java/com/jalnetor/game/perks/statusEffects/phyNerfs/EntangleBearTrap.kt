/*
 * Roots a UnitModel. On attach, it blocks Move abilities of the PhyAndMag kind and adds
 * CannotBePushed. undoAttach and detach lift the same two restrictions before the base call runs.
 * Duration is set to 2, and the perk is removed after battle.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class EntangleBearTrap : Perk() {
    override fun onAttached(model: Model) {
        super.onAttached(model)
        modelAttached?.let {
            if (it is UnitModel) {
                it.restrictAbilityType(EPhyMagType.PhyAndMag, EAbilityType.Move)
                it.restrict(UnitModel.ERestrictType.CannotBePushed)
            }
        }
    }

    /**
     * Mirrors onAttached step for step, so a rolled-back attach leaves no restriction behind; a
     * model that is not a UnitModel is skipped, just as on attach.
     */
    override fun undoAttach() {
        modelAttached?.let {
            if (it is UnitModel) {
                it.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move)
                it.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
            }
        }
        super.undoAttach()
    }
    override fun onDettached(attached: Model?) {
        modelAttached?.let {
            if (it is UnitModel) {
                it.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move)
                it.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
            }
        }
        super.onDettached(attached)
    }
    override var removeAfterBattle = true
    var cannotBlockBefore = false
    override var perkType: Perk.EPerkType = Perk.EPerkType.StatusEffect
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.Nerf
    override var name = "EntangleBearTrap"
    override var iconName = "entangled"

    init {

        // Only the duration is set here; the restrictions themselves are added in onAttached.
        duration = 2
    }
}
