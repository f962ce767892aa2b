/*
 * Entangles a UnitModel with a duration of 2. On attach, it blocks Move abilities of the PhyAndMag
 * kind and forbids being pushed. undoAttach and detach remove those two restrictions again before
 * calling the base. It is tagged as an Entangled status effect, is removed after battle, and
 * carries one visual effect description parsed from a text block.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class EntangleGoo : Perk() {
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
     * Removes exactly what onAttached added, so an undone attach leaves the unit able to move and
     * to be pushed again.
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
    /**
     * Reads modelAttached and clears both restrictions before the base detach runs.
     */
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
    var cannotPushedBefore = false
    override var perkType: Perk.EPerkType = Perk.EPerkType.StatusEffect
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.Entangled
    override var name = "EntangleGoo"
    override var iconName = "entangled"
    override var effectInfos: Array<SubCommandInfo>? = parseInfos(
        """
                [
                    {  args:{
                            effectName:goo_top
                            offsetZ:1f
                            onFloor:false
                            onTop:true
                            durationRatio:-1f
                            }
                    }
                    /*{  args:{
                            effectName:goo_bottom
                            offsetZ:-1f
                            onFloor:true
                            onTop:false
                            durationRatio:-1f
                            }
                    }*/
                    
                ]
                    """
    )
    init {

        duration = 2
    }
}
