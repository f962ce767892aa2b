/*
 * Entangles a UnitModel and hurts it each turn. On attach, it blocks Move abilities of the
 * PhyAndMag kind and forbids pushing. undoAttach and detach lift both restrictions before the base
 * call. At every turn start, a CStatChange carrying dmgInfo is queued on the global command
 * manager. Duration is 2, it counts as an Entangled status effect, and it is removed after battle.
 */
package com.jalnetor.game.perks.statusEffects.phyNerfs

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.abilities.SubCommandInfo
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class EntangleHand : Perk() {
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
     * Mirrors onAttached, so a rolled-back attach leaves no restriction on the unit.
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
    override var perkType: Perk.EPerkType = Perk.EPerkType.StatusEffect
    override var statusEffectType: Perk.EStatusEffectType = Perk.EStatusEffectType.Entangled

    override var name = "EntangleHand"
    override var iconName = "entangled"

    override fun turnInitAction() {
        super.turnInitAction()
        modelAttached?.let {
            // The unit is both source and target, so it damages itself; the command is only added
            // to commandQueue here, not run in this call.
            Global.cm.commandQueue.add(CStatChange(it, it, dmgInfo))
        }
    }

    override var effectInfos: Array<SubCommandInfo>? = parseInfos(
        """
                [
                    {  args:{
                            effectName:hand
                            offsetZ:1f
                            onFloor:false
                            onTop:true
                            durationRatio:-1f
                            }
                    }


                ]
                    """
    )
    /**
     * A Damaging change of Dark type for 3 with accuracy 100, marked derived; the same object is
     * passed each turn, so edits to it affect every later tick.
     */
    var dmgInfo = StatChangeInfo().apply {
        statChangeType = EStatChangeType.Damaging
        dmgType = EDmgType.Dark
        accuracy = 100
        amount = 3
        derived = true

    }

    init {
        duration = 2
    }
}
