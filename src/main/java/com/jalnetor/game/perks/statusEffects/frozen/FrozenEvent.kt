/*
 * Freezing effect with the same tint, view pause and restrictions as Frozen, but with status type
 * None and no fire check of its own. onAttached tints the model blue and pauses its actor view.
 * For units it also blocks avoiding, blocking and acting, and createViews repeats the pause.
 * undoAttach and onDettached each lift those three restrictions, unpause the view and restore the
 * white tint, but only for units.
 */
package com.jalnetor.game.perks.statusEffects.frozen

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.ActorView

class FrozenEvent  : Perk()
{
    var apBefore = 0;
    var maxAPBefore = 0;
    override var name = "FrozenEvent";
    override var iconName = "frozen"
    override var removeAfterBattle = true
    override var perkType = EPerkType.StatusEffect;
    override var statusEffectType = EStatusEffectType.None;

    init {
        this.duration = -1;
    }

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

            if(attached is UnitModel)
            {
                attached.restrict(UnitModel.ERestrictType.CannotAvoid);
                attached.restrict(UnitModel.ERestrictType.CannotBlock);
                attached.restrict(UnitModel.ERestrictType.CannotAct);
            }

            (attached.view as? ActorView)?.pause = true;
        }
    }

    /**
     * Reverses onAttached for a unit first, then lets the base class undo the attach.
     */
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

    /**
     * Unlike undoAttach, the base detach runs first here, and the restrictions are lifted
     * afterwards through modelAttached.
     */
    override fun onDettached(attached: Model?)
    {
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
