/*
 * Status effect of the Frozen kind that lowers a unit's maximum AP by one, tints it blue, and ends
 * when the unit takes a fire hit. The init block enrolls the AP modifier under the key "APDec".
 * onAttached activates that modifier on MAXAP and clamps the current AP. beforeHit removes the
 * perk on a real fire hit. onDettached restores the white tint before the base detach runs.
 */
package com.jalnetor.game.perks.statusEffects.frozen

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.StatModifier

class FrostBite : Perk()
{
    override var name = "FrostBite";
    override var iconName = "frost_bite"
    override var removeAfterBattle = true
    override var statusEffectType = EStatusEffectType.Frozen
    override var perkType = EPerkType.StatusEffect;

    init
    {
        this.duration = this.duration;
        enrollMod("APDec", -1, StatModifier.EModType.Add)
    }

    override fun onAttached(model: Model)
    {
        super.onAttached(model);

        modelAttached?.let { attached ->

            if(attached !is UnitModel) return@let
            attached.color = Color(0f,.5f,1f,1f)
            activateMod(attached, "APDec", EStat.MAXAP)

            // Lowering MAXAP can leave AP above the new cap: a unit with MAXAP 4 and AP 4 ends up
            // with MAXAP 3, so AP is cut to 3 here.
            if(attached.get(EStat.AP) > attached.get(EStat.MAXAP))
            {
                attached.setAP(attached.get(EStat.MAXAP));
            }
        }
    }

    override fun beforeHit(caster: Model?, floor: FloorModel, info : StatChangeInfo, forInform: Boolean)
    {
        super.beforeHit(caster, floor, info, forInform);

        if(forInform) return;

        if(info.dmgType == EDmgType.Fire)
        {
            this.modelAttached?.removePerk(this);
        }
    }

    override fun onDettached(attached: Model?)
    {
        modelAttached?.color = Color(1f,1f,1f,1f)

        super.onDettached(attached);
    }
}
