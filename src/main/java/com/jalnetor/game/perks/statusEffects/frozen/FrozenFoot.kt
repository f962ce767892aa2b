/*
 * Frozen-type status effect that roots a unit and is removed by a real fire hit. It blocks every
 * move ability, physical or magical, and marks the unit as unpushable. onAttached applies both
 * restrictions to units and starts an ice effect on any model through Global.cm.runDerivedCommand.
 * undoAttach and onDettached both lift the two restrictions, and onDettached also calls matchView
 * on the model.
 */
package com.jalnetor.game.perks.statusEffects.frozen

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class FrozenFoot : Perk()
{
    var apBefore = 0;
    var maxAPBefore = 0;
    override var name = "FrozenFoot"
    override var removeAfterBattle = true
    override var iconName = "frozen_foot"
    override var perkType = EPerkType.StatusEffect;
    override var statusEffectType = EStatusEffectType.Frozen;

    override fun onAttached(model: Model)
    {
        super.onAttached(model);

        (model as? UnitModel)?.let { unit ->

            unit.restrictAbilityType(EPhyMagType.PhyAndMag, EAbilityType.Move);
            unit.restrict(UnitModel.ERestrictType.CannotBePushed);
        }

        // The ice_lump effect is placed at an offset of 8 on the z axis, is drawn at 70% alpha,
        // and is started whether or not the model is a unit.
        Global.cm.runDerivedCommand(CShowEffect("ice_lump",model, this, Vector3(0f, 0f, 8f),durationRatio = -1f, false).apply {
            this.effectColor = Color(1f,1f,1f,.7f)
        });
    }

    override fun beforeHit(caster: Model?, floor: FloorModel, info : StatChangeInfo, forInform: Boolean)
    {
        super.beforeHit(caster, floor, info, forInform);

        // A call with forInform set returns early, so only a real fire hit removes the perk.
        if(forInform) return;

        if(info.dmgType == EDmgType.Fire)
        {
            this.modelAttached?.removePerk(this);
        }

    }

    override fun undoAttach()
    {
        (modelAttached as? UnitModel)?.let { unit ->

            unit.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move);
            unit.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
        }

        super.undoAttach();
    }

    override fun onDettached(attached: Model?) {

        (modelAttached)?.let { m ->

            if(m is UnitModel)
            {
                m.removeRestriction(EPhyMagType.PhyAndMag, EAbilityType.Move);
                m.removeRestriction(UnitModel.ERestrictType.CannotBePushed)
            }

            // matchView runs for any attached model, after a unit's restrictions are lifted and
            // before the base detach.
            m.matchView();
        }

        super.onDettached(attached);
    }
}
