/*
 * Status-effect nerf that plays a dark sound and a hit effect when attached to a unit, and places
 * a Charmed restriction on it only when the caster is a unit that does not regard it as an ally.
 * Detaching lifts that restriction before the base detach logic runs. The perk lasts three turns
 * unless another duration is given, and it is removed after battle.
 */
package com.jalnetor.game.perks.statusEffects.magNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Charmed(duration: Int = 3): Perk() {
    /**
     * The constructor argument is copied into the inherited duration field, so `Charmed(5)` lasts
     * five turns instead of the default three.
     */
    init{
        this.duration = duration
    }
    override var name     = "Charmed"
    override var iconName = "charm"
    override var removeAfterBattle = true
    override var perkType: EPerkType = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    override fun onAttached(model: Model) {
        super.onAttached(model)
        (model as? UnitModel)?.let { model ->
            SoundManager.playSoundRandomPitch("dark_magic.wav")
            Global.cm.runCommands(
                    CShowEffect("dark_hit", model, null,
                            Vector3(0f, 0f, 15f), 0f).apply { setLight(80f, "P") })
            // only units the caster does not regard as allies get charmed
            if(caster is UnitModel &&
              (caster as? UnitModel)?.thinkAsAlly(model) == false){
                model.restrict(UnitModel.ERestrictType.Charmed)
            }
        }
    }

    /**
     * The restriction is removed before the base detach runs, and this method has no ally check,
     * so removal also runs for units that were never restricted.
     */
    override fun onDettached(attached: Model?) {
        (modelAttached as? UnitModel)?.let {
            it.removeRestriction(UnitModel.ERestrictType.Charmed)
        }
        super.onDettached(attached)
    }
}
