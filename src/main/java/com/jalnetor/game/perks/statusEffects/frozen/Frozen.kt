/*
 * Status effect that freezes a unit and is removed early by a real fire hit. While it is attached,
 * the model is tinted blue and its actor view is paused, and a unit also cannot avoid, block or
 * act. onAttached applies the tint, the restrictions and the pause, and createViews repeats the
 * pause. undoAttach and onDettached each lift the same three restrictions, unpause the view and
 * reset a unit's tint to white, so either path leaves the unit unrestricted.
 */
package com.jalnetor.game.perks.statusEffects.frozen

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.ActorView

class Frozen : Perk()
{
    var apBefore = 0;
    var maxAPBefore = 0;
    override var name = "Frozen";
    override var iconName = "frozen"
    override var removeAfterBattle = true
    override var perkType = EPerkType.StatusEffect;
    override var statusEffectType = EStatusEffectType.Frozen;

    init {
        this.duration = 2;
    }

    /**
     * Pauses the view again whenever views are built, so an actor view present at that moment is
     * frozen as well.
     */
    override fun createViews()
    {
        super.createViews();

        modelAttached?.let { m ->
            (m.view as? ActorView)?.pause = true;
        }
    }

    override fun onAttached(model: Model)
    {
        super.onAttached(model);

        modelAttached?.let { attached ->

            attached.color = Color(0f,.5f,1f,1f)

            // Only units get the three restrictions; any other model just gets the tint and the
            // paused view.
            if(attached is UnitModel)
            {
                attached.restrict(UnitModel.ERestrictType.CannotAvoid);
                attached.restrict(UnitModel.ERestrictType.CannotBlock);
                attached.restrict(UnitModel.ERestrictType.CannotAct);
            }



            (attached.view as? ActorView)?.pause = true;
        }
    }

    override fun beforeHit(caster: Model?, floor: FloorModel, info : StatChangeInfo, forInform: Boolean)
    {
        super.beforeHit(caster, floor, info, forInform);

        // A call with forInform set returns here, so only a real fire hit removes the perk.
        if(forInform) return;

        if(info.dmgType == EDmgType.Fire)
        {
            this.modelAttached?.removePerk(this);
        }
    }

    override fun undoAttach()
    {
        (modelAttached as? UnitModel)?.let { unit ->

            unit.color = Color(1f,1f,1f,1f)
            unit.removeRestriction(UnitModel.ERestrictType.CannotBlock);
            unit.removeRestriction(UnitModel.ERestrictType.CannotAvoid);
            unit.removeRestriction(UnitModel.ERestrictType.CannotAct);

            (unit.view as? ActorView)?.pause = false;
        }

        super.undoAttach();
    }

    override fun onDettached(attached: Model?) {

        super.onDettached(attached);

        (modelAttached as? UnitModel)?.let { unit ->


            unit.color = Color(1f,1f,1f,1f)
            unit.removeRestriction(UnitModel.ERestrictType.CannotBlock);
            unit.removeRestriction(UnitModel.ERestrictType.CannotAvoid);
            unit.removeRestriction(UnitModel.ERestrictType.CannotAct);

            (unit.view as? ActorView)?.pause = false;
        }
    }

}
