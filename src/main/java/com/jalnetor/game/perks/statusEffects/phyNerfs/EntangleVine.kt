/*
 * A status effect that roots a unit. On attach it blocks the unit's Move abilities of both
 * physical and magical kind and marks the unit as unable to be pushed. undoAttach and onDettached
 * each lift exactly those two restrictions and then call the base class. The vine visuals are
 * declared as data in effectInfos and not issued as commands, unlike EntangleWeb.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class EntangleVine : Perk() {
    init {
        // Fixed at 2 in the base Perk's duration field; unlike Panicked, there is no constructor
        // argument to vary it.
        duration = 2
    }

    override var name: String = "EntangleVine"
    override var iconName: String = "entangled"
    override var removeAfterBattle: Boolean = true
    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Entangled
    override var removeOnFire: Boolean = true
    var cannotBlockBefore = false
    var cannotPushedBefore = false

    // Vine effect shown in front of the unit plus one on the floor behind it
    override var effectInfos: Array<SubCommandInfo>? = parseInfos(
        """
                [
                    {  args:{
                            effectName:entangle_front
                            offsetZ:1f
                            onFloor:false
                            onTop:true
                            durationRatio:-1f
                            }
                    }
                    {  args:{
                            effectName:entangle_back
                            offsetZ:-1f
                            onFloor:true
                            onTop:false
                            durationRatio:-1f
                            }
                    }
                    
                ]
                    """
    )

    /**
     * Reads modelAttached after the base call, not the model argument; if that is not a UnitModel,
     * nothing is restricted.
     */
    override fun onAttached(model: Model) {
        super.onAttached(model)
        val attachedModel = this.modelAttached
        if (attachedModel is UnitModel) {
            attachedModel.restrictAbilityType(EPhyMagType.PhyAndMag, EAbilityType.Move)
            attachedModel.restrict(UnitModel.ERestrictType.CannotBePushed)
        }
    }

    /**
     * Undoes onAttached's two restrictions in the reverse order of onAttached, where the base call
     * comes first; here the base call comes last.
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
     * The cleanup is identical to undoAttach and also reads modelAttached, not the attached
     * parameter.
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
