/*
 * Blocks a unit from magical actions for a default two turns by adding a Magical phy/mag
 * restriction when attached, together with a dark hit effect and sound. The restriction is lifted
 * in both undoAttach and onDettached, each time before the base method, so a rolled-back attach
 * and a normal removal both clear it. The perk is removed after battle.
 */
package com.jalnetor.game.perks.statusEffects.magNerfs

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EPhyMagType
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.Perk

class Silence: Perk() {
    init{
        duration = 2
    }
    var cannotBlockBefore = false
    override var name     = "Silence"
    override var iconName = "silence"
    override var removeAfterBattle     = true
    override var perkType:         EPerkType         = EPerkType.StatusEffect
    override var statusEffectType: EStatusEffectType = EStatusEffectType.Nerf

    override fun onAttached(model: Model) {
        super.onAttached(model)
        (modelAttached as? UnitModel)?.let { unit ->
            Global.cm.runCommands(
                CShowEffect("dark_hit", unit, null,
                    Vector3(0f, 0f, 15f), 0f).apply { setLight(80f, "P") }
            )
            SoundManager.playSoundRandomPitch("dark_magic.wav")
            // This restriction is what makes the perk silence the unit. Both removal paths below
            // must undo exactly this type.
            unit.restrictPhyMagType(EPhyMagType.Magical)
        }
    }

    /**
     * Undoes the restriction for an attach that is being rolled back, since onDettached may not be
     * the path taken in that case.
     */
    override fun undoAttach() {
        (modelAttached as? UnitModel)?.also{
            it.removePhyMagRestriction(EPhyMagType.Magical)
        }
        super.undoAttach()
    }

    override fun onDettached(attached: Model?) {
        (modelAttached as? UnitModel)?.also{
            it.removePhyMagRestriction(EPhyMagType.Magical)
        }
        super.onDettached(attached)
    }
}
